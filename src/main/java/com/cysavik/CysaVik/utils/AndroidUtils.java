package com.cysavik.CysaVik.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cysavik.CysaVik.ChadApplication;

import java.io.File;

/**
 * Utilidades de pantalla y bitmaps de la app; las medidas de pantalla vienen del SDK.
 */
public class AndroidUtils extends com.cysavik.c2wsdk.utils.AndroidUtils {

	/** Bitmap del recurso drawable resId de la app. */
	public static Bitmap getBitmap(int resId) {
		// decodeResource returns null for drawables that are not bitmaps, such as XML drawables.
		return BitmapFactory.decodeResource(ChadApplication.INSTANCE.getResources(), resId);
	}

	/** Saca de la cache de imagenes el avatar guardado en file, para que se vuelva a leer. */
	public static void removeContactBitmap(File file) {
		ImageUtils.removeImageFile(file.getAbsolutePath());
	}

}
