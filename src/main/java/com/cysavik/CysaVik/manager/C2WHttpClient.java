/*
 * Sends POST requests to the app server by joining a relative path onto the server's base URL.
 * Callers can send them asynchronously or block the calling thread. Both HTTP clients are static,
 * so every caller shares them.
 */
package com.cysavik.CysaVik.manager;

import com.cysavik.CysaVik.constants.URLConstants;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

public class C2WHttpClient {
		
		private static final String BASE_URL = URLConstants.URL_APP_SERVER;
		private static AsyncHttpClient aSyncClient = new AsyncHttpClient();
		private static SyncHttpClient syncClient = new SyncHttpClient();
		
		
		public static void post(String relativeURL, RequestParams requestParams, AsyncHttpResponseHandler responseHandler){
			aSyncClient.post(getAbsoluteUrl(relativeURL), requestParams, responseHandler);
		}
		
		/**
		 * Unlike post, this waits on the calling thread until the request completes.
		 */
		public static RequestHandle syncPost(String relativeURL, RequestParams requestParams, JsonHttpResponseHandler responseHandler){
			return syncClient.post(getAbsoluteUrl(relativeURL), requestParams, responseHandler);
		}
		
		private static String getAbsoluteUrl(String relativeUrl) {
		    // Plain concatenation with no slash inserted, so relativeUrl must supply any separator
		    // the base lacks.
		    return BASE_URL + relativeUrl;
		}
}
