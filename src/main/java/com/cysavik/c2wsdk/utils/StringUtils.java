package com.cysavik.c2wsdk.utils;

import android.util.Base64;

public class StringUtils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Base64 (sin saltos de linea) de los bytes ISO-8859-1 del texto; null da "".
	 */
	public static String formatNullStringBase64(String s) {
		if (s == null) return "";
		try {
			// Characters outside ISO-8859-1 are encoded as '?'.
			return Base64.encodeToString(s.getBytes("ISO-8859-1"), Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Deja lista la URL de un tracker externo antes del GET: sin espacios a los lados y con
	 * esquema (http:// si no trae ninguno).
	 */
	public static String checkPopulateExternalTracker(String url) {
		if (url == null) return null;
		url = url.trim();
		if (url.length() > 0 && url.indexOf("://") < 0) {
			url = "http://" + url;
		}
		return url;
	}

	/** Hexadecimal en mayusculas, dos caracteres por byte. */
	public static String bytesToHex(byte[] bytes) {
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF removes the sign, so byte -1 gives "FF" rather than a negative
			// index.
			int v = bytes[i] & 0xFF;
			out[i * 2] = HEX[v >>> 4];
			out[i * 2 + 1] = HEX[v & 0x0F];
		}
		return new String(out);
	}

}
