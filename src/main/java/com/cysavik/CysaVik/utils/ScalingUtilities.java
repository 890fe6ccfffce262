package com.cysavik.CysaVik.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cysavik.CysaVik.constants.AppConstants;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Copias reducidas de imagenes. Cada metodo escribe un JPEG en un fichero temporal fijo (que la
 * siguiente llamada sobrescribe) y devuelve su ruta, o null si la imagen no se puede leer.
 */
public class ScalingUtilities {

	/** Lado mayor de las imagenes comprimidas por decodeFileTL. */
	private static final int MAX_LADO_TL = 800;
	/**
	 * JPEG quality used for both outputs.
	 */
	private static final int CALIDAD = 80;

	/**
	 * Copia reducida para caber en dstWidth x dstHeight (0 = sin limite en ese lado), sin
	 * ampliar y manteniendo la proporcion. Se escribe en FILE_AVATAR/avatar_tmp.jpg.
	 */
	public static String decodeFile(String path, int dstWidth, int dstHeight) {
		// The file has a fixed name, so the caller must use it before the next call overwrites it.
		return escalar(path, dstWidth, dstHeight, new File(AppConstants.FILE_AVATAR, "avatar_tmp.jpg"));
	}

	/** Copia comprimida para enviar: lado mayor de 800 px como mucho, en la cache de la app. */
	public static String decodeFileTL(String path) {
		return escalar(path, MAX_LADO_TL, MAX_LADO_TL, new File(AndroidUtilities.getCacheDir(), "tl_tmp.jpg"));
	}

	private static String escalar(String path, int maxW, int maxH, File destino) {
		if (path == null) return null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			int origW = opts.outWidth;
			int origH = opts.outHeight;
			if (origW <= 0 || origH <= 0) return null;

			float escala = 1f;
			// A bound of 0 or less leaves that side free. The scale starts at 1, so the image is
			// never enlarged. 3000x2000 into 800x800 gives 0.2667, or 800x533.
			if (maxW > 0) escala = Math.min(escala, (float) maxW / origW);
			if (maxH > 0) escala = Math.min(escala, (float) maxH / origH);
			int w = Math.max(1, Math.round(origW * escala));
			int h = Math.max(1, Math.round(origH * escala));

			opts = new BitmapFactory.Options();
			opts.inSampleSize = 1;
			// The sample is doubled while the decoded image would still cover the target on both
			// sides. For 3000x2000 to 800x533 the sample is 2, giving 1500x1000; sample 4 would
			// give 750, which is below 800.
			while (origW / (opts.inSampleSize * 2) >= w && origH / (opts.inSampleSize * 2) >= h) {
				opts.inSampleSize *= 2;
			}
			Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
			if (bitmap == null) return null;
			// The final resize gives exactly w x h. The decoded bitmap is recycled only when a new
			// one replaced it.
			if (bitmap.getWidth() != w || bitmap.getHeight() != h) {
				Bitmap escalado = Bitmap.createScaledBitmap(bitmap, w, h, true);
				if (escalado != bitmap) bitmap.recycle();
				bitmap = escalado;
			}

			File dir = destino.getParentFile();
			if (dir != null && !dir.exists()) dir.mkdirs();
			FileOutputStream out = new FileOutputStream(destino);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, CALIDAD, out);
			} finally {
				// The stream is closed and the bitmap recycled even when compression throws.
				out.close();
				bitmap.recycle();
			}
			return destino.getAbsolutePath();
		} catch (Exception e) {
			C2WLog.e("ScalingUtilities", "escalar " + path + ": " + e.toString());
			return null;
		} catch (OutOfMemoryError e) {
			C2WLog.e("ScalingUtilities", "escalar " + path + ": " + e.toString());
			return null;
		}
	}

}
