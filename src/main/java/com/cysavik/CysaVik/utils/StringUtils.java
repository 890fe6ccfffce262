package com.cysavik.CysaVik.utils;

import java.util.Locale;

/**
 * Utilidades de texto de la app; formatNullStringBase64 viene del SDK.
 */
public class StringUtils extends com.cysavik.c2wsdk.utils.StringUtils {

	/**
	 * Telefono para mostrar: "+prefijo numero", por ejemplo ("34600111222", "34") da
	 * "+34 600111222". Un numero sin el prefijo delante se muestra entero tras el prefijo.
	 */
	public static String getFormattedPhoneNumber(String phone, String prefix) {
		if (phone == null) phone = "";
		// Whitespace and a leading '+' are removed first, so "+34 600111222" and "34600111222"
		// give the same result.
		phone = phone.replaceAll("\\s", "");
		if (phone.startsWith("+")) phone = phone.substring(1);
		if (prefix == null || prefix.length() == 0) return "+" + phone;
		// The length check keeps a number that equals the prefix whole: ("34", "34") gives "+34
		// 34".
		if (phone.startsWith(prefix) && phone.length() > prefix.length()) {
			phone = phone.substring(prefix.length());
		}
		return "+" + prefix + " " + phone;
	}

	/** true si el texto es un numero entero (solo digitos, con signo opcional). */
	public static boolean isInteger(String s) {
		// There is no length limit, so a value too large for an int still returns true.
		return s != null && s.matches("[-+]?\\d+");
	}

	/** Deja solo los caracteres de src que aparecen en allowed; null da "". */
	public static String toStringWithCharacters(String src, String allowed) {
		StringBuilder sb = new StringBuilder();
		if (src != null) {
			for (int i = 0; i < src.length(); i++) {
				char c = src.charAt(i);
				// allowed must not be null whenever src has characters.
				if (allowed.indexOf(c) >= 0) sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Milisegundos como "mm:ss", por ejemplo 75000 da "01:15". */
	public static String timeFormatted(int millis) {
		// Negative values count as 0. Minutes are not capped: 3600000 gives "60:00". Locale.US
		// keeps the digits ASCII.
		int segundos = Math.max(0, millis) / 1000;
		return String.format(Locale.US, "%02d:%02d", segundos / 60, segundos % 60);
	}

}
