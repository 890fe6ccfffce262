package com.cysavik.c2wsdk.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FileUtils {

	/** Borra el fichero o la carpeta con todo su contenido. */
	public static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory == null || !fileOrDirectory.exists()) return;
		// Children go first because File.delete fails on a non-empty directory.
		if (fileOrDirectory.isDirectory()) {
			File[] hijos = fileOrDirectory.listFiles();
			// listFiles gives null when the directory cannot be read; the directory delete then
			// fails without notice.
			if (hijos != null) {
				for (File hijo : hijos) deleteRecursive(hijo);
			}
		}
		fileOrDirectory.delete();
	}

	/** Ruta del fichero fileName en la carpeta folder del almacenamiento externo. */
	public static String getFilePath(Context ctx, String folder, String fileName) {
		return new File(new File(Environment.getExternalStorageDirectory(), folder), fileName).getAbsolutePath();
	}

	/** Stream (FileInputStream) del fichero, o null si no se puede abrir. */
	public static InputStream getFileStream(Context ctx, String folder, String fileName) {
		try {
			return new FileInputStream(getFilePath(ctx, folder, fileName));
		} catch (Exception e) {
			C2WLog.e("FileUtils", "getFileStream: " + e.toString());
			return null;
		}
	}

}
