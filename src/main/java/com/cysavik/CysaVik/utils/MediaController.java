/*
 * Reads content behind a content URI through the app's ContentResolver. One method checks whether
 * the first three bytes spell gif, ignoring case. The other copies the whole content into the app
 * cache directory under a name based on the current time. Both open a read-only file descriptor
 * and log any exception under the "tmessages" tag instead of throwing. In finally they close each
 * opened resource in its own try, so one failed close does not skip the others.
 */
package com.cysavik.CysaVik.utils;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.cysavik.CysaVik.ChadApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.Locale;

public class MediaController {

	public static boolean isGif(Uri uri) {
		ParcelFileDescriptor parcelFD = null;
		FileInputStream input = null;
		boolean res = false;
		try {
			parcelFD = ChadApplication.INSTANCE.getContentResolver().openFileDescriptor(uri, "r");
			input = new FileInputStream(parcelFD.getFileDescriptor());

			// Only content longer than three bytes is checked. Content of three bytes or fewer
			// returns false.
			if (input.getChannel().size() > 3) {
				byte[] header = new byte[3];
				input.read(header, 0, header.length);
				// Decodes the header with the platform default charset. equalsIgnoreCase makes
				// "GIF" match as well.
				String gif = new String(header);
				if (gif != null && gif.equalsIgnoreCase("gif")) {
					res = true;
				}
			}

		} catch (Exception e) {
			C2WLog.e("tmessages", "Exception: " + e.getMessage() + " " + e.toString());
		} finally {
			try {
				if (parcelFD != null) {
					parcelFD.close();
				}
			} catch (Exception e) {
				C2WLog.e("tmessages", "Exception: " + e.getMessage() + " " + e.toString());
			}
			try {
				if (input != null) {
					input.close();
				}
			} catch (Exception e) {
				C2WLog.e("tmessages", "Exception: " + e.getMessage() + " " + e.toString());
			}
		}

		return res;
	}

	public static String copyDocumentToCache(Uri uri, String ext) {
		ParcelFileDescriptor parcelFD = null;
		FileInputStream input = null;
		FileOutputStream output = null;
		try {
			long id = new Date().getTime();
			parcelFD = ChadApplication.INSTANCE.getContentResolver().openFileDescriptor(uri, "r");
			input = new FileInputStream(parcelFD.getFileDescriptor());
			// The name is the current time in milliseconds, a dot and ext. Locale.US keeps the
			// digits ASCII.
			File f = new File(AndroidUtilities.getCacheDir(), String.format(Locale.US, "%d.%s", id, ext));

			output = new FileOutputStream(f);

			FileChannel source = input.getChannel();
			FileChannel destination = output.getChannel();
			// Copies from offset 0 for source.size() bytes into the new cache file.
			source.transferTo(0, source.size(), destination);
			// The path is returned before finally closes the streams. null is returned only after
			// an exception has been logged.
			return f.getAbsolutePath();
		} catch (Exception e) {
			C2WLog.e("tmessages", "Exception: " + e.getMessage() + " " + e.toString());
		} finally {

			try {
				if (parcelFD != null) {
					parcelFD.close();
				}
			} catch (Exception e) {
				C2WLog.e("tmessages", "Exception: " + e.getMessage() + " " + e.toString());
			}
			try {
				if (input != null) {
					input.close();
				}
			} catch (Exception e) {
				C2WLog.e("tmessages", "Exception: " + e.getMessage() + " " + e.toString());
			}
			try {
				if (output != null) {
					output.close();
				}
			} catch (Exception e) {
				C2WLog.e("tmessages", "Exception: " + e.getMessage() + " " + e.toString());
			}
		}
		return null;
	}

}
