package com.cysavik.CysaVik.constants;

import android.os.Environment;

import java.io.File;

/**
 * Folders, limits and stored parameters of the app.
 */
public class AppConstants {

	/* Carpetas de ficheros: the current ones under APP_FOLDER, the old hidden ones at the root */
	public static final String APP_FOLDER = "CysaVik";
	public static final String AVATAR_FOLDER = APP_FOLDER + File.separator + "Avatars";
	/**
	 * Resolved once when the class loads. Every File below is fixed from then on.
	 */
	private static final String ROOT = Environment.getExternalStorageDirectory() + File.separator;

	/**
	 * These folders are only named here. Nothing in this class creates them.
	 */
	public static final File FILE_IMAGE = new File(ROOT + APP_FOLDER + File.separator + "Images" + File.separator);
	public static final File FILE_VIDEO = new File(ROOT + APP_FOLDER + File.separator + "Videos" + File.separator);
	public static final File FILE_THUMB = new File(ROOT + APP_FOLDER + File.separator + "Thumbs" + File.separator);
	public static final File FILE_AUDIO = new File(ROOT + APP_FOLDER + File.separator + "Audios" + File.separator);
	public static final File FILE_AVATAR = new File(ROOT + AVATAR_FOLDER + File.separator);

	/**
	 * The old folders sit directly under the storage root, not under APP_FOLDER.
	 */
	public static final File FILE_IMAGE_OLD = new File(ROOT + ".CysaVik-Images" + File.separator);
	public static final File FILE_VIDEO_OLD = new File(ROOT + ".CysaVik-Videos" + File.separator);
	public static final File FILE_THUMB_OLD = new File(ROOT + ".CysaVik-Thumbs" + File.separator);
	public static final File FILE_AVATAR_OLD_DEPRECATED = new File(ROOT + ".CysaVik-Avatars" + File.separator);
	public static final File FILE_CAMPANA_OLD = new File(ROOT + ".CysaVik-Campaigns" + File.separator);

	/* Mensajes cargados por página de un chat, y con pulsación larga */
	public static final int MAX_NUM_MENSAJES = 20;
	/**
	 * A long press on the "more messages" row loads this many more instead of MAX_NUM_MENSAJES.
	 */
	public static final int MAX_NUM_MENSAJES_LONG = 100;

	/* Máximo de miembros de un grupo si el servidor no lo ha indicado */
	public static final int DEFAULT_NUM_GROUP_USERS = 50;

	/**
	 * Parameters of the parametros table: the ordinal is id_parametro and name() the nombre.
	 * Rows 1 to 4 and 9 are seeded by the database helper, so their slots hold the constants for
	 * those rows; do not reorder.
	 */
	public enum PARAMETRO {
		/**
		 * NONE fills ordinal 0, so VERSION_BD gets id_parametro 1.
		 */
		NONE,
		VERSION_BD,
		TXT_SHARE_APP,
		TXT_SHARE_BALANCE,
		MAX_MONTHLY_BALANCE,
		VERSION_CONFIG,
		TXT_SHARE_APP_NORMAL,
		TXT_SHARE_APP_SHORT,
		MAX_GROUP_COMPONENTS,
		ALERT_INFO,
		REQ_LOWER_INTERVAL,
		REQ_UPPER_INTERVAL,
		/**
		 * New parameters go at the end. An insertion earlier would shift the id of every later
		 * one.
		 */
		CAN_SLEEP_SERVER
	}

}
