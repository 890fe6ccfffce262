/*
 * Sends the SDK's requests to the app server as form-encoded HTTP POSTs and returns the replies as
 * JSON objects or raw strings. It also reports campaign events and stores exceptions locally. Each
 * public request method fills a PostParams with an action name and fields, then passes it through
 * consultaPost to consultaPostString. That method adds the local user's identity, the token and
 * the app name ahead of the caller's pairs, and returns the reply body or null. Campaign events go
 * through DBManager's pending-event queue, and each one then fires the campaign's tracker URL on a
 * new thread.
 */
package com.cysavik.c2wsdk.service;

import android.content.pm.PackageManager;
import android.util.Log;

import com.cysavik.c2wsdk.beans.Campana;
import com.cysavik.c2wsdk.beans.Event;
import com.cysavik.c2wsdk.beans.UserSdk;
import com.cysavik.c2wsdk.constants.URLConstants;
import com.cysavik.c2wsdk.sdk.C2WSDK;
import com.cysavik.c2wsdk.utils.C2WLog;
import com.cysavik.c2wsdk.utils.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ConnectorManager {

	private static final String TAG = "CysaVik-ConnectorManager";

	/**
	 * Path appended to the server URL by the one-argument consultaPost; ConnectorManagerSDK passes
	 * its own path through the two-argument overloads instead.
	 */
	private static final String urlBase = "/controller";

	/** getCampaigns */
	public static JSONObject updateCampanas(String privateListCampaigns, String up) {
		PostParams params = new PostParams("getCampaigns");
		params.put("campaignVersions", privateListCampaigns);
		params.put("needSdks", "1");
		// The up field is added only when a value is given.
		if (up != null) {
			params.put("up", up);
		}
		
		// Null when the request fails or the reply cannot be parsed as JSON.
		JSONObject obj = consultaPost(params);
		return obj;
	}

	protected static JSONObject consultaPost(PostParams params) {
		return consultaPost(params, urlBase);
	}

	/** Do a post and return the result to JSONObject. */
	protected static JSONObject consultaPost(PostParams params, String urlBase) {
		JSONObject res = null;
		String respStr = null;
		try {

			// A failed POST gives a null string; any exception from it or from parsing is caught
			// below, so the method returns null and never throws an Exception.
			respStr = consultaPostString(params, urlBase);

			res = new JSONObject(respStr);

		} catch (Exception ex) {
			C2WLog.e(TAG + ConnectorManager.class.toString(), "Error: " + ex.getMessage());
		}

		return res;
	}

	/** Do a post and return the result to String. */
	protected static String consultaPostString(PostParams params, String urlBase) {
		// Passes secure = true, so URL_APP_SERVER() is the base for every call through this
		// overload.
		return consultaPostString(params, true, urlBase);
	}

	private static String consultaPostString(PostParams params, boolean secure, String urlBase) {

		String result = null;
		try {

			HttpParams httpParameters = new BasicHttpParams();
			// Connecting and waiting for data are each limited to 60000 ms, so one call can block
			// its caller for up to about a minute at each stage.
			int timeoutConnection = 60000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 60000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			String url = secure ? URLConstants.URL_APP_SERVER() : URLConstants.URL_APP_SERVER_UNSECURE();

			
			// The path is appended directly to the base URL with no separator added.
			HttpPost httpPost = new HttpPost(url + urlBase);
			
			httpPost.setHeader("Accept-Encoding", "UTF-8");
			
			// The user-agent carries the host app's versionName from its package info; if the
			// package is not found, the fixed string "2.x.x" is sent instead.
			try {
				
				String localAppName = C2WSDK.getApp().getBaseContext().getPackageManager().getPackageInfo(C2WSDK.getApp().getBaseContext().getPackageName(), 0).versionName;
				httpPost.setHeader("user-agent", "Android-" + StringUtils.formatNullStringBase64(localAppName));
			} catch (PackageManager.NameNotFoundException e) {
				httpPost.setHeader("user-agent", "Android-" + StringUtils.formatNullStringBase64("2.x.x"));
			}

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			UserSdk user = C2WSDK.getLocalUser();
			// The user fields are sent only when C2WSDK.getLocalUser() returns a user; token and
			// app are sent on every request.
			if (user != null) {
				nameValuePairs.add(new BasicNameValuePair("userId", Integer.toString(user.getUserId())));
				nameValuePairs.add(new BasicNameValuePair("userPhone", StringUtils.formatNullStringBase64(user.getUserPhone())));
				nameValuePairs.add(new BasicNameValuePair("sequentialId", StringUtils.formatNullStringBase64(user.getSequentialId())));
			}
			nameValuePairs.add(new BasicNameValuePair("token", StringUtils.formatNullStringBase64(C2WSDK.token)));
			nameValuePairs.add(new BasicNameValuePair("app", StringUtils.formatNullStringBase64(C2WSDK.name)));
			// The caller's pairs come after the common ones.
			nameValuePairs.addAll(params.getPairs());

			HttpResponse response = null;
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				response = httpClient.execute(httpPost);
				// The body is returned whatever the HTTP status. Any exception, such as a timeout,
				// is logged and leaves result null.
				result = EntityUtils.toString(response.getEntity());
				
			} catch (Exception ex) {
				ex.printStackTrace();
				
				Log.e(TAG + ConnectorManager.class.toString(), "Error: " + ex.getMessage());
			} finally {
				// If execute never produced a response, the result is cleared, so a network
				// failure reaches callers as null.
				if (response == null) {
					result = null;
				}
			}
		} catch (OutOfMemoryError out) {
			// An OutOfMemoryError while building or sending the request is logged and becomes a
			// null result instead of propagating.
			Log.e(TAG + ConnectorManager.class.toString(), "consultaString OutOfMemoryError: " + out.getMessage());
		}
		return result;
	}

	/**
	 * Stores an exception's printed stack trace in the local log table through DBManager, but only
	 * when C2WSDK.DEBUG_MODE is above zero. A null throwable is ignored. The top frame's line
	 * number goes first, e.g. "(line:42) " followed by the whole trace. Any Exception raised here
	 * is swallowed, so reporting does not throw into the caller.
	 */
	public static void notificarExcepcion(Throwable e) {
		try {
			if (C2WSDK.DEBUG_MODE > 0) {
				if (e != null) {
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					String exceptionAsString = sw.toString();
					
					String exceptionMostrar = new String();
					StackTraceElement[] stack = e.getStackTrace();
					String line = "" + stack[0].getLineNumber();
					DBManager.getInstance(C2WSDK.getApp().getApplicationContext()).insertLogMessage("(line:" + line + ") " + exceptionAsString);

				}

			}
		} catch (Exception e1) {
		}
	}

	/**
	 * Posts addSdkEvent to /controller and returns the raw reply text, or null on failure. A null
	 * idSdk makes intValue() throw NullPointerException; that is caught and logged, so nothing is
	 * sent and null is returned.
	 */
	public static String notificarEventoSdk(String eventCode, String screenCode, Integer idSdk, String extraInfo) {

		String eventResult = null;
		try {
			PostParams params = new PostParams("addSdkEvent");

			params.put("sdkId", idSdk.intValue());

			params.put("eventCode", eventCode);

			params.put("screenCode", screenCode);

			params.put("extraInfo", extraInfo);

			eventResult = consultaPostString(params, urlBase);

		} catch (NullPointerException np) {
			C2WLog.e("CysaVik", "notificarEventoSdk. " + np.toString());
		}
		
		return eventResult;
	}

	public static JSONObject notificarEventoCampana(Campana campana, Campana.EVENT event, String extraData) {
		return notificarEventoCampana(campana, event, extraData, null);
	}

	/**
	 * Posts addNewCampaignEvent and keeps DBManager's queue of unsent events in step. Without
	 * evento (a new event), a failed post is stored as pending with the raw extraData. With evento
	 * (a resend of a stored event), a successful post deletes it. Other outcomes leave the queue
	 * unchanged. The tracker call follows the post attempt whatever its result.
	 */
	public static JSONObject notificarEventoCampana(Campana campana, Campana.EVENT event, String extraData, Event evento) {

		JSONObject eventResult = null;
		try {
			PostParams params = new PostParams("addNewCampaignEvent");

			params.put("campaignId", campana.getIdCampana());

			// The code sent is the enum ordinal, so reordering the Campana.EVENT constants changes
			// the codes the server receives.
			params.put("eventCode", event.ordinal());

			params.put("extraData", StringUtils.formatNullStringBase64(extraData));

			eventResult = consultaPost(params);
			if (evento == null && eventResult == null) {
				DBManager.getInstance(C2WSDK.getApp().getApplicationContext()).insertPendingEvent("" + event.ordinal(), "" + campana.getIdCampana(), extraData);
			}else if(evento != null && eventResult != null){
				DBManager.getInstance(C2WSDK.getApp().getApplicationContext()).deletePendingEvent(evento);
			}
			
		} catch (NullPointerException np) {
			C2WLog.e("CysaVik-ConnectorManager", "notificarEventoCampana. " + np.toString());
		}
		
		notificarSeguimientoCampana(campana, event);

		return eventResult;
	}

	/**
	 * Posts the same addNewCampaignEvent with the ids passed as plain ints. extraData is left out
	 * when x is null, and no pending event is stored and no tracker is fired. Every Exception is
	 * caught, so any failure yields null.
	 */
	public static JSONObject notEvCam(int c, int e, String x) {
		JSONObject res=null;
		try {
			PostParams params = new PostParams("addNewCampaignEvent");
			params.put("campaignId", c);
			params.put("eventCode", e);
			if(x != null)
			{	params.put("extraData", StringUtils.formatNullStringBase64(x));		}
			res = consultaPost(params);
		} catch (Exception np) {
			C2WLog.e("CysaVik-ConnectorManager", "notEvCam. " + np.toString());
		}
		return res;
	}

	/**
	 * Fetches the campaign's tracker URL for this event on a background thread, and does nothing
	 * when getTracker returns null. The URL is percent-decoded first and then passed through
	 * StringUtils.checkPopulateExternalTracker.
	 */
	private static void notificarSeguimientoCampana(Campana campaign, Campana.EVENT event) {
		String uriTemp = campaign.getTracker(event);

		if (uriTemp != null) {

			try {
				uriTemp = URLDecoder.decode(uriTemp, "UTF-8");
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}
			final String uri = StringUtils.checkPopulateExternalTracker(uriTemp);

			Thread not = new Thread(new Runnable() {

				public void run() {
					callHTTP(uri);
				}

				private void callHTTP(String uri) {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet get;
					try {
						// new URI(String) accepts only strictly valid syntax. If it rejects the
						// string, the URL is parsed loosely and rebuilt with the multi-argument
						// URI constructor, which quotes illegal characters, e.g. a space in the
						// path becomes %20.
						URI uriObject = new URI(uri);
						get = new HttpGet(uriObject);
					} catch (IllegalArgumentException wrong) {
						ConnectorManager.notificarExcepcion(wrong);
						C2WLog.e("TRACKER", wrong.toString());
						C2WLog.e("TRACKER", "error uri: " + uri);
						return;
					} catch (URISyntaxException e) {
						try {
							URL url = new URL(uri);
							get = new HttpGet(new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef()));
						} catch (Exception e1) {
							ConnectorManager.notificarExcepcion(e1);
							C2WLog.e("TRACKER", e1.toString());
							C2WLog.e("TRACKER", "error uri: " + uri);
							return;
						}
					}

					String respStr = null;

					try {
						HttpContext localContext = new BasicHttpContext();

						HttpParams params = new BasicHttpParams();
						// Automatic redirects are off, so each hop's location header is seen here
						// and fetched by a recursive callHTTP that reuses the same client.
						params.setParameter(ClientPNames.HANDLE_REDIRECTS, false);

						// Each callHTTP builds a fresh cookie store, so cookies set by one hop are
						// not sent to the next redirect target.
						CookieStore cookieStore = new BasicCookieStore();
						localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

						get.setParams(params);

						HttpResponse response = httpClient.execute(get, localContext);

						Header locationHeader = response.getFirstHeader("location");
						StatusLine statusLine = response.getStatusLine();

						// Redirects are followed manually
						if (locationHeader != null) {
							String redirectLocation = locationHeader.getValue();
							// Any response with a location header is treated as a redirect,
							// whatever its status code, and its body is not read.
							callHTTP(redirectLocation);
						} else {

							if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
								respStr = EntityUtils.toString(response.getEntity());
							} else {

								// The content of a non-200 response is closed before the
								// IOException is thrown; the catch below then logs it with the
								// URI.
								response.getEntity().getContent().close();
								throw new IOException(statusLine.getReasonPhrase());
							}

						}
						C2WLog.e(TAG, uri + " --- " + "RES: " + respStr);

					} catch (Exception e) {
						ConnectorManager.notificarExcepcion(e);
						C2WLog.e("TRACKER", e.toString());
						C2WLog.e("TRACKER", "error uri: " + uri);

					} catch (OutOfMemoryError oom) {
						ConnectorManager.notificarExcepcion(oom);
						C2WLog.e("TRACKER", oom.toString());
						C2WLog.e("TRACKER", "error uri: " + uri);
					}
				}
			});

			try {
				// The tracker runs on the new thread, so the caller returns without waiting for
				// it.
				not.start();
			} catch (Exception e1) {
				notificarExcepcion(e1);
			}

		}
	}
	
	public static JSONObject getInstalledApps(){
		// No fields beyond the common ones that consultaPostString adds.
		PostParams params = new PostParams("getInstalledApps");
		return consultaPost(params);
	}
	
	/**
	 * Opens an HTTPS connection with a 5000 ms connect timeout and returns the SHA-1 digest of the
	 * first server certificate as hex from StringUtils.bytesToHex. Every exception is swallowed
	 * despite the declared throws, so any failure returns null.
	 */
	public static String getFingerprint(String httpsURL) throws IOException, NoSuchAlgorithmException, CertificateException, CertificateEncodingException{
		String s = null;
		try {
			HttpsURLConnection con = (HttpsURLConnection) new URL(httpsURL).openConnection();
			con.setConnectTimeout(5000);
			con.connect();
			Certificate cert = con.getServerCertificates()[0];
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(cert.getEncoded());
			s = StringUtils.bytesToHex(md.digest());
		} catch (Exception e) {
			// TOLERANCIA A ERRORES
		}
		return s;
	}

}
