package com.cysavik.CysaVik.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.webkit.MimeTypeMap;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.constants.AppConstants;
import com.cysavik.CysaVik.manager.ConnectorManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * El menu de adjuntar de AttachUtilsT con lo que le falta a los fragments: el resultado de la
 * galeria, rutas reales de Uris, copias de ficheros a las carpetas de la app y las miniaturas de
 * mapa de los mensajes de ubicacion (tipo "5", texto "latitud,longitud").
 */
public class AttachUtils extends AttachUtilsT {

	private static final String TAG = "CysaVik-AttachUtils";
	/**
	 * This matches "lat,lon" or "lat;lon", with optional sign, decimals and spaces, anywhere in
	 * the text. For example, "40.4, -3.7" gives 40.4 and -3.7.
	 */
	private static final Pattern LOCALIZACION = Pattern.compile("(-?\\d+(?:\\.\\d+)?)\\s*[,;]\\s*(-?\\d+(?:\\.\\d+)?)");

	/** Si las imagenes elegidas en este menu se comprimen al guardarlas con saveFile. */
	private static boolean comprimir = true;

	public static void showPickMenu(Fragment frag, String title, String imagePath, boolean reScale, boolean compress) {
		// comprimir is static and keeps the value of the last call here. The four-argument
		// overload leaves it unchanged, so it also governs later saveFile calls.
		comprimir = compress;
		showPickMenu(frag, title, imagePath, reScale);
	}

	/**
	 * Como AttachUtilsT.onActivityResult, y ademas la imagen o video elegido en la galeria
	 * devuelve su ruta.
	 */
	public static String onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or empty gallery result returns null; other request codes go to
		// AttachUtilsT.
		if (requestCode == REQ_CODE_PICK_IMAGE) {
			if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
				return getGreatPath(data.getData());
			}
			return null;
		}
		return AttachUtilsT.onActivityResult(requestCode, resultCode, data);
	}

	public static String getMimeType(String fileUrl) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
		// Returns null when the extension is missing or unknown.
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	/**
	 * Ruta de fichero de la Uri: la de una Uri file (o sin esquema), la columna DATA de una Uri
	 * content, o si no la tiene, una copia en la cache. Null si no se puede.
	 */
	public static String getGreatPath(Uri uri) {
		if (uri == null) return null;
		String scheme = uri.getScheme();
		// A Uri without a scheme is taken as a plain path.
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) return uri.getPath();
		// Schemes other than file and content return null.
		if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) return null;

		ContentResolver resolver = ChadApplication.INSTANCE.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(0);
				// If DATA is missing, null or points to a file that no longer exists, the content
				// is copied to the cache instead.
				if (path != null && new File(path).exists()) return path;
			}
		} catch (Exception e) {
			C2WLog.e(TAG, "getGreatPath: " + e.toString());
		} finally {
			if (cursor != null) cursor.close();
		}

		String ext = null;
		String type = resolver.getType(uri);
		if (type != null) ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
		// With no known MIME type, the extension is chosen by sniffing for GIF and otherwise
		// defaults to jpg.
		if (ext == null) ext = MediaController.isGif(uri) ? "gif" : "jpg";
		return MediaController.copyDocumentToCache(uri, ext);
	}

	/**
	 * Guarda una copia de srcPath como dir/name (con la extension ext si name no la lleva). Con
	 * compress, y si el ultimo showPickMenu no lo desactivo, la copia es la imagen comprimida
	 * (ScalingUtilities.decodeFileTL). Devuelve la ruta guardada, o null si falla.
	 */
	public static String saveFile(Fragment frag, String srcPath, File dir, String name, String ext, boolean compress) {
		if (srcPath == null || name == null) return null;
		try {
			if (!dir.exists()) dir.mkdirs();
			// Name "foto" with ext "jpg" gives "foto.jpg", and "foto.jpg" stays as it is. The
			// check is case-sensitive, so "foto.JPG" becomes "foto.JPG.jpg".
			if (ext != null && !name.endsWith("." + ext)) name = name + "." + ext;
			File destino = new File(dir, name);
			String origen = srcPath;
			// Compression needs both the argument and the flag from the last showPickMenu.
			if (compress && comprimir) {
				String comprimida = ScalingUtilities.decodeFileTL(srcPath);
				// If compression yields nothing, the original file is copied as it is.
				if (comprimida != null) origen = comprimida;
			}
			File fOrigen = new File(origen);
			// A file is never copied onto itself; its path is still returned.
			if (!fOrigen.getAbsolutePath().equals(destino.getAbsolutePath())) {
				FileUtils.copyFile(fOrigen, destino);
			}
			return destino.getAbsolutePath();
		} catch (Exception e) {
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e, TAG + " saveFile");
			return null;
		}
	}

	/**
	 * Escribe los bytes como dir/(name + suffix); con compress se guarda comprimida
	 * (ScalingUtilities.decodeFileTL). Devuelve la ruta, o null si falla.
	 */
	public static String saveFileBitmap(ByteArrayOutputStream bytes, File dir, String name, String suffix, boolean compress) {
		try {
			if (!dir.exists()) dir.mkdirs();
			File destino = new File(dir, name + (suffix != null ? suffix : ""));
			FileOutputStream out = new FileOutputStream(destino);
			try {
				bytes.writeTo(out);
			} finally {
				out.close();
			}
			// The compressed copy overwrites the bytes just written. If compression yields
			// nothing, the raw bytes stay.
			if (compress) {
				String comprimida = ScalingUtilities.decodeFileTL(destino.getAbsolutePath());
				if (comprimida != null) FileUtils.copyFile(new File(comprimida), destino);
			}
			return destino.getAbsolutePath();
		} catch (Exception e) {
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e, TAG + " saveFileBitmap");
			return null;
		}
	}

	/**
	 * Descarga el mapa de la ubicacion del mensaje y lo guarda como miniatura
	 * FILE_THUMB/(msg sin separadores de ruta).thumb.jpg. False si el texto no es una ubicacion o el mapa no se obtiene.
	 */
	public static boolean saveMapThumbFromLocation(String msg) {
		// An existing thumbnail counts as success, without parsing the text again.
		if (getThumbFile(msg).exists()) return true;
		double[] pos = parseLocation(msg);
		if (pos == null) return false;
		Bitmap bmp = DownloadUtils.getGoogleMapThumbnail(pos[0], pos[1], true);
		if (bmp == null) return false;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The bitmap is encoded as JPEG at quality 90.
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
		// No compression is applied here, because the bitmap was just encoded.
		return saveFileBitmap(bos, AppConstants.FILE_THUMB, nombreMiniatura(msg), ".thumb.jpg", false) != null;
	}

	/** Miniatura del mapa del mensaje: la guardada si existe, si no se descarga. */
	public static Bitmap getGoogleMapThumbnail(String msg) {
		File thumb = getThumbFile(msg);
		if (thumb.exists()) {
			Bitmap bmp = BitmapFactory.decodeFile(thumb.getAbsolutePath());
			// An unreadable saved file falls through to a download, and that download is not
			// saved.
			if (bmp != null) return bmp;
		}
		double[] pos = parseLocation(msg);
		if (pos == null) return null;
		return DownloadUtils.getGoogleMapThumbnail(pos[0], pos[1], true);
	}

	private static File getThumbFile(String msg) {
		return new File(AppConstants.FILE_THUMB, nombreMiniatura(msg) + ".thumb.jpg");
	}

	/** Nombre de la miniatura del mensaje, sin separadores de ruta. */
	private static String nombreMiniatura(String msg) {
		// A null message gives the name "null".
		return String.valueOf(msg).replace('/', '_').replace('\\', '_');
	}

	/** Latitud y longitud del texto "latitud,longitud", o null si no las lleva. */
	private static double[] parseLocation(String msg) {
		if (msg == null) return null;
		Matcher m = LOCALIZACION.matcher(msg);
		if (!m.find()) return null;
		// parseDouble cannot fail because the groups hold only signed decimal digits. The values
		// are not range-checked.
		return new double[] { Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)) };
	}

}
