package com.cysavik.CysaVik.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Ficheros de la app; deleteRecursive viene del SDK.
 */
public class FileUtils extends com.cysavik.c2wsdk.utils.FileUtils {

	/** Copia src en dst (lo sobrescribe), creando la carpeta de destino si hace falta. */
	public static void copyFile(File src, File dst) throws IOException {
		File parent = dst.getParentFile();
		// The result of mkdirs is ignored; a failure shows up as the exception from
		// FileOutputStream.
		if (parent != null && !parent.exists()) parent.mkdirs();
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				// The nested finally blocks close out before in, and each one closes even if the
				// other step fails.
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/** Copia el contenido de la carpeta src dentro de dst, subcarpetas incluidas. */
	public static void copyDirectory(File src, File dst) throws IOException {
		// A missing src is not a directory either, so it reaches copyFile and throws there.
		if (src.isDirectory()) {
			if (!dst.exists()) dst.mkdirs();
			String[] hijos = src.list();
			// list returns null on an I/O error, and that folder is then left created but empty.
			if (hijos != null) {
				for (String hijo : hijos) {
					copyDirectory(new File(src, hijo), new File(dst, hijo));
				}
			}
		} else {
			copyFile(src, dst);
		}
	}

	/** Avisa al escaner de medios de que el fichero ha cambiado (creado o borrado). */
	public static void scanFile(Context ctx, File file) {
		try {
			// The scan runs asynchronously, and any error here is only logged.
			MediaScannerConnection.scanFile(ctx, new String[] { file.getAbsolutePath() }, null, null);
		} catch (Exception e) {
			C2WLog.e("FileUtils", "scanFile: " + e.toString());
		}
	}

}
