package com.cysavik.CysaVik.utils;

/**
 * Descodificador Base64 (alfabeto estandar, RFC 4648). Es la pareja de
 * StringUtils.formatNullStringBase64, que codifica los bytes ISO-8859-1 del texto.
 */
public class Base64Coder {

	/**
	 * Standard alphabet only: '-' and '_' are outside it and throw.
	 */
	private static final String ALFABETO = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/**
	 * Descodifica el Base64 y lee los bytes como ISO-8859-1. Se ignoran los espacios y saltos de
	 * linea; un caracter fuera del alfabeto lanza IllegalArgumentException.
	 */
	public static String decodeStringISO(String s) {
		try {
			return new String(decode(s), "ISO-8859-1");
		} catch (java.io.UnsupportedEncodingException e) {
			// Every Java platform must support ISO-8859-1, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	private static byte[] decode(String s) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int buffer = 0;
		int bits = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Decoding stops at the first '=', so nothing after the padding is read.
			if (c == '=') break;
			if (Character.isWhitespace(c)) continue;
			int v = ALFABETO.indexOf(c);
			if (v < 0) throw new IllegalArgumentException("Caracter no valido en Base64: " + c);
			// Only the low 14 bits of buffer are ever read, so older bits shifted out of the int
			// do no harm.
			buffer = (buffer << 6) | v;
			bits += 6;
			// Each character adds 6 bits, and a byte is written once 8 are held. Three characters
			// carry 18 bits, which gives two bytes, and the 2 bits left over are dropped.
			if (bits >= 8) {
				bits -= 8;
				out.write((buffer >> bits) & 0xFF);
			}
		}
		return out.toByteArray();
	}

}
