package com.cysavik.c2wsdk.utils;

import android.util.Log;

/**
 * Log del SDK. Reenvia a android.util.Log; un mensaje null (por ejemplo e.getMessage())
 * se escribe como "null" en lugar de lanzar una excepcion.
 */
public class C2WLog {

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

}
