package com.cysavik.CysaVik.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.base.entity.PhotoSize;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Carga y reduce fotos para AttachUtilsT.generatePhotoSizes.
 */
public class FileLoader {

	/**
	 * Lee la imagen de path (o de uri si path es null) submuestreada para no pasar mucho de
	 * maxWidth x maxHeight. Null si no se puede leer.
	 */
	public static Bitmap loadBitmap(String path, Uri uri, float maxWidth, float maxHeight) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			decode(path, uri, opts);
			// Zero or negative bounds mean the source could not be read as an image.
			if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;
			// The sample is the largest power of two not above the factor. 4000x3000 into
			// 1000x1000 gives factor 4 and sample 4, decoded as 1000x750.
			float factor = Math.max(opts.outWidth / maxWidth, opts.outHeight / maxHeight);
			int sample = 1;
			while (sample * 2 <= factor) sample *= 2;
			// A new Options object turns inJustDecodeBounds off for the real decode.
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			return decode(path, uri, opts);
		} catch (Throwable e) {
			C2WLog.e("FileLoader", "loadBitmap: " + e.toString());
			return null;
		}
	}

	private static Bitmap decode(String path, Uri uri, BitmapFactory.Options opts) throws Exception {
		// path wins over uri. With both null the result is null.
		if (path != null) return BitmapFactory.decodeFile(path, opts);
		if (uri == null) return null;
		InputStream in = ChadApplication.INSTANCE.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			// The stream is closed even when decoding throws.
			in.close();
		}
	}

	/**
	 * Reduce el bitmap para caber en maxWidth x maxHeight (sin ampliarlo) y lo comprime en JPEG
	 * con la calidad dada. Con cache los bytes se guardan en el PhotoSize. Null si falla.
	 */
	public static PhotoSize scaleAndSaveImage(Bitmap bitmap, float maxWidth, float maxHeight, int quality, boolean cache) {
		if (bitmap == null) return null;
		try {
			// The scale is capped at 1 so images are never enlarged. 2000x1000 into 800x800 gives
			// 0.4, or 800x400.
			float escala = Math.min(1f, Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight()));
			// At least 1 px, so a very thin image does not round to a zero side, which
			// createScaledBitmap rejects.
			int w = Math.max(1, (int) (bitmap.getWidth() * escala));
			int h = Math.max(1, (int) (bitmap.getHeight() * escala));
			Bitmap escalado = Bitmap.createScaledBitmap(bitmap, w, h, true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			escalado.compress(Bitmap.CompressFormat.JPEG, quality, out);
			// createScaledBitmap may return the same bitmap. Only a new copy is recycled; the
			// caller's bitmap is left as is.
			if (escalado != bitmap) escalado.recycle();

			PhotoSize size = new PhotoSize();
			size.w = w;
			size.h = h;
			// The JPEG byte count is recorded even when the bytes themselves are not kept.
			size.size = out.size();
			if (cache) size.bytes = out.toByteArray();
			return size;
		} catch (Throwable e) {
			C2WLog.e("FileLoader", "scaleAndSaveImage: " + e.toString());
			return null;
		}
	}

}
