/*
 * Every call reads the system display metrics again and rounds to the nearest integer. For
 * example, 10 dp at density 1.5 gives 15 px, and 10 px gives 7 dp.
 */
package com.cysavik.c2wsdk.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Medidas de pantalla sin Context: usa las metricas del sistema.
 */
public class AndroidUtils {

	private static DisplayMetrics metrics() {
		return Resources.getSystem().getDisplayMetrics();
	}

	public static int dpToPx(int dp) {
		return Math.round(dp * metrics().density);
	}

	public static int pxToDp(int px) {
		return Math.round(px / metrics().density);
	}

	public static int getScreenWidth() {
		return metrics().widthPixels;
	}

	public static int getScreenHeight() {
		return metrics().heightPixels;
	}

}
