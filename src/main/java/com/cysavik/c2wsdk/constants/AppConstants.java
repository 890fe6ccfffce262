/*
 * Fixed SDK settings: a version label, the hidden campaign download folder on external storage,
 * and cache size and time limits.
 */
package com.cysavik.c2wsdk.constants;

import android.os.Environment;

import java.io.File;

public class AppConstants {
	public static final String SDK_VERSION_NAME = "s.2.2";

	/*Carpeta donde se guardan los archivos descargados temporalmente*/
	public static final String CAMPANA_FOLDER = ".CysaVikSDK-Campaigns";
	/**
	 * Built once when the class loads, as the external storage root plus the folder name and a
	 * trailing separator.
	 */
	public static final File FILE_CAMPANA = new File(Environment.getExternalStorageDirectory()+File.separator+CAMPANA_FOLDER+File.separator);

	/**
	 * Evaluated in int arithmetic as 26,214,400, which fits without overflow.
	 */
	public static final long CACHE_SIZE = 25*1024*1024; //25 MB
	public static final long CACHE_TIME = -1702967296;
	
	public AppConstants()
	{
		super();
	}
	
}
