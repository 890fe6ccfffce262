package com.cysavik.CysaVik.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Identificador de esta instalacion: un UUID aleatorio que se genera la primera vez y se guarda
 * en un fichero privado de la app, de modo que no cambia hasta que se desinstala.
 */
public class Installation {

	private static final String FICHERO = "INSTALLATION";
	private static String sID = null;

	/**
	 * Synchronized so two first callers cannot both create the file. The id is then cached for the
	 * life of the process.
	 */
	public static synchronized String id(Context context) {
		if (sID == null) {
			File f = new File(context.getFilesDir(), FICHERO);
			try {
				// The file is written only once, so the same id comes back after the app restarts.
				if (!f.exists()) {
					FileOutputStream out = new FileOutputStream(f);
					try {
						out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
					} finally {
						out.close();
					}
				}
				RandomAccessFile in = new RandomAccessFile(f, "r");
				try {
					// The whole file is read; a UUID string is 36 bytes, so the int cast is fine.
					byte[] bytes = new byte[(int) in.length()];
					in.readFully(bytes);
					sID = new String(bytes, "UTF-8");
				} finally {
					in.close();
				}
			} catch (Exception e) {
				// Failures are rethrown unchecked, and sID stays null so the next call tries
				// again.
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

}
