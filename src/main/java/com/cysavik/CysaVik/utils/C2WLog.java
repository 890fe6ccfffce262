package com.cysavik.CysaVik.utils;

import android.util.Log;

/**
 * Log de la app: el del SDK (d, e, i) mas v y w, con la misma proteccion ante mensajes null.
 */
public class C2WLog extends com.cysavik.c2wsdk.utils.C2WLog {

	public static void v(String tag, String msg) {
		// String.valueOf turns a null message into "null" instead of passing null to Log.
		Log.v(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

}
