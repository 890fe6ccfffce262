/*
 * Only the first URL given is requested, on the AsyncTask worker thread. The result is the HTTP
 * status code, or -1 when the request fails before a status arrives.
 */
package com.cysavik.c2wsdk.sdks.sdk;

import android.os.AsyncTask;

import com.cysavik.c2wsdk.utils.C2WLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fires a GET at a tracking pixel (impression beacon) URL. The answer is read and dropped;
 * failures are only logged.
 */
public class RequestTask extends AsyncTask<String, Void, Integer> {

	private static final String TAG = "SDK-RequestTask";

	@Override
	protected Integer doInBackground(String... uri) {
		int status = -1;
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(uri[0]).openConnection();
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			status = con.getResponseCode();
			// Codes of 400 and above deliver their body through the error stream, since
			// getInputStream throws for them.
			InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
			if (in != null) {
				byte[] buffer = new byte[1024];
				// The body is read to its end and thrown away.
				while (in.read(buffer) != -1) {
				}
				in.close();
			}
		} catch (Exception e) {
			C2WLog.e(TAG, "Error requesting " + uri[0] + ": " + e.getMessage());
		} finally {
			// Runs on success and failure alike, releasing the connection.
			if (con != null) {
				con.disconnect();
			}
		}
		return status;
	}
}
