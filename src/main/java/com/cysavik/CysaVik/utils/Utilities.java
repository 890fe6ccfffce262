package com.cysavik.CysaVik.utils;

import android.os.Environment;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.constants.AppConstants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utilities {

	/**
	 * Fichero nuevo para la foto de la camara: Pictures/CysaVik/IMG_yyyyMMdd_HHmmss.jpg. Null si
	 * la carpeta no se puede crear.
	 */
	public static File generatePicturePath() {
		try {
			File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), AppConstants.APP_FOLDER);
			// The exists check comes first because mkdirs returns false for a folder that already
			// exists.
			if (!dir.exists() && !dir.mkdirs()) return null;
			// Names have one-second resolution, so calls within the same second return the same
			// file.
			String fecha = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
			return new File(dir, "IMG_" + fecha + ".jpg");
		} catch (Exception e) {
			C2WLog.e("Utilities", "generatePicturePath: " + e.toString());
			return null;
		}
	}

	/** Anade la foto a la galeria (escaner de medios). Un path null no hace nada. */
	public static void addMediaToGallery(String path) {
		if (path == null) return;
		// This goes through FileUtils.scanFile, so scanner errors are only logged.
		FileUtils.scanFile(ChadApplication.INSTANCE, new File(path));
	}

}
