package com.cysavik.c2wsdk.utils;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.util.DisplayMetrics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AppUtils {

	private static final String TAG = "AppUtils";
	private static final String NOMEDIA = ".nomedia";

	/**
	 * Crea la carpeta si no existe y deja dentro un fichero .nomedia para que la galeria
	 * no muestre su contenido. Los fallos solo se registran.
	 */
	public static void hideMediaFolder(File folder) {
		try {
			if (!folder.exists()) folder.mkdirs();
			File nomedia = new File(folder, NOMEDIA);
			if (!nomedia.exists()) nomedia.createNewFile();
		} catch (Exception e) {
			C2WLog.e(TAG, "hideMediaFolder: " + e.toString());
		}
	}

	/**
	 * 1 si la pantalla es panoramica (16:9 o 16:10), 0 si es 4:3: decide que video y que web
	 * de la campana se usan.
	 */
	public static int getVideoType(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		// Orientation does not matter: the longer side is divided by the shorter one.
		float larga = Math.max(dm.widthPixels, dm.heightPixels);
		float corta = Math.min(dm.widthPixels, dm.heightPixels);
		// A zero dimension counts as widescreen instead of dividing by zero.
		if (corta <= 0) return 1;
		// 16:9 is 1.78 and 16:10 is 1.6, so both give 1; 4:3 is 1.33 and gives 0.
		return (larga / corta) >= 1.5f ? 1 : 0;
	}

	/** Suena el aviso (caja registradora) de la notificacion del sistema. */
	public static void playAlert(Context ctx) {
		try {
			Ringtone r = RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			if (r != null) r.play();
		} catch (Exception e) {
			C2WLog.e(TAG, "playAlert: " + e.toString());
		}
	}

	/**
	 * Descomprime zip en destDir. Las entradas que salgan de destDir se ignoran.
	 * Devuelve false si algo falla.
	 */
	public static boolean unzip(File zip, String destDir) {
		ZipInputStream zin = null;
		try {
			File dest = new File(destDir);
			// The trailing separator stops a sibling such as "/data/out2" passing the prefix test
			// for "/data/out".
			String destPath = dest.getCanonicalPath() + File.separator;
			zin = new ZipInputStream(new FileInputStream(zip));
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File f = new File(dest, entry.getName());
				// Entries resolving outside destDir, for example through "../", are skipped and
				// still count as success.
				if (!f.getCanonicalPath().startsWith(destPath)) continue;
				if (entry.isDirectory()) {
					f.mkdirs();
				} else {
					f.getParentFile().mkdirs();
					OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
					try {
						int n;
						while ((n = zin.read(buffer)) != -1) out.write(buffer, 0, n);
					} finally {
						out.close();
					}
				}
				zin.closeEntry();
			}
			return true;
		} catch (Exception e) {
			// Entries already extracted stay on disk when this returns false.
			C2WLog.e(TAG, "unzip: " + e.toString());
			return false;
		} finally {
			try {
				if (zin != null) zin.close();
			} catch (Exception e) {
			}
		}
	}

}
