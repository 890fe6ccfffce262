package com.cysavik.CysaVik.utils;

import android.os.Environment;

import com.cysavik.CysaVik.ChadApplication;

import java.io.File;

public class AndroidUtilities {

	/** Carpeta de cache de la app: la externa si hay almacenamiento montado, si no la interna. */
	public static File getCacheDir() {
		File dir = null;
		try {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				dir = ChadApplication.INSTANCE.getExternalCacheDir();
			}
		} catch (Exception e) {
			C2WLog.e("AndroidUtilities", "getCacheDir: " + e.toString());
		}
		// getExternalCacheDir can return null even when storage is mounted. The internal cache is
		// used then, and after an exception.
		if (dir == null) dir = ChadApplication.INSTANCE.getCacheDir();
		return dir;
	}

}
