package com.cysavik.c2wsdk.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads of campaign media into a folder of the external storage. donwloadFile returns OK (0)
 * or a negative code: ERROR_SERVER (-1), ERROR_FILE_NOT_FOUND (-3).
 */
public class DownloadUtils {

	private static final String TAG = "C2WSDK-DownloadUtils";
	private static final int ERROR_SERVER = -1;
	private static final int ERROR_FILE_NOT_FOUND = -3;
	private static final int OK = 0;

	/** Download attempts of a campaign allowed on a mobile network, then on Wi-Fi. */
	public static int MAX_RETRIES_3G = 3;
	public static int MAX_RETRIES_WIFI = 10;

	/**
	 * Downloads url into <external storage>/folderName/fileName, replacing the file if it is there.
	 * Nothing is left behind when the download fails.
	 */
	public static int donwloadFile(Context ctx, String url, String folderName, String fileName) {
		File folder = new File(Environment.getExternalStorageDirectory(), folderName);
		File file = new File(folder, fileName);
		HttpURLConnection con = null;
		FileOutputStream fos = null;
		// Stays OK only if the response is 200 and the whole body is written and closed.
		int result = OK;
		try {
			folder.mkdirs();
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(60000);
			con.setReadTimeout(60000);
			con.setUseCaches(false);
			con.setRequestProperty("Cache-Control", "no-cache");
			// Any status other than 200, redirects included, is reported as ERROR_FILE_NOT_FOUND.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				C2WLog.e(TAG, "File not found: " + url);
				result = ERROR_FILE_NOT_FOUND;
			} else {
				InputStream in = con.getInputStream();
				fos = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					fos.write(buffer, 0, read);
				}
				in.close();
			}
		} catch (Exception ex) {
			C2WLog.e(TAG, "Error downloading " + url + ": " + ex.getMessage());
			result = ERROR_SERVER;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					// A failed close can leave the file incomplete, so it counts as a server
					// error.
					result = ERROR_SERVER;
				}
			}
			if (con != null) {
				con.disconnect();
			}
		}
		// On any failure the partial or stale file is removed, so a later existence check never
		// sees a broken download.
		if (result != OK && file.isFile()) {
			file.delete();
		}
		return result;
	}
}
