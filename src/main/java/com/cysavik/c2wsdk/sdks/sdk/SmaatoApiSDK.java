/*
 * Fetches an XML ad description over HTTP in a background task, parses it, and shows the returned
 * image link inside a WebView added to the host layout. onResume stores a timestamp in tm and
 * starts a task that carries it. Each task copies that stamp into tmm and checks tmm against tm
 * before the network call and again before touching views, so a task started before onPause (which
 * zeroes tm) or before a newer onResume does nothing. On success a main-looper Handler schedules
 * another task with the same stamp, which forms a refresh loop. Failures hand the slot to the next
 * source through SDKTarget.nextSdk, and taps inside the WebView open an external browser.
 */
package com.cysavik.c2wsdk.sdks.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.cysavik.c2wsdk.R;
import com.cysavik.c2wsdk.sdks.SDKTarget;
import com.cysavik.c2wsdk.sdks.SDKTargetCallback;
import com.cysavik.c2wsdk.sdks.Sdk;
import com.cysavik.c2wsdk.service.ConnectorManager;
import com.cysavik.c2wsdk.utils.AndroidUtils;
import com.cysavik.c2wsdk.utils.C2WLog;
import com.smaato.soma.debug.Debugger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SmaatoApiSDK extends Sdk
{
	private String TAG = "SDK-SmaatoApiSDK";
	private static SmaatoApiSDK INSTANCE = null;
	protected int drawable_3 = R.drawable.rosa;

	/**
	 * Lazily creates the single shared instance on the first call and returns that same object
	 * afterwards.
	 */
	public static SmaatoApiSDK getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new SmaatoApiSDK();
		}
		return INSTANCE;
	}

	@Override
	protected int getDrawable()
	{
		return drawable_3;
	}

	@Override
	protected int getIdSdk()
	{
		// Number passed to sendLogEvent and nextSdk so SDKTarget can tell which source is
		// reporting.
		return 15;
	}
	
	@Override
	protected void init()
	{
		Debugger.setDebugMode(0);
		// Marking the object initialized means onResume calls init only on the first resume.
		setInitialized(true);
	}

	/**
	 * Generation stamp: milliseconds of the latest onResume, or 0 after onPause; tasks and pending
	 * refreshes compare their own copy against it.
	 */
	private double tm;
	private RelativeLayout smartView;
	@Override
	protected void onResume(final SDKTargetCallback cActivity, final Activity act, final int idLay, final int idM)
	{
		// These setters fill base-class fields (activity, idLayout, idMain, currectActivity) that
		// the task and nextSdk calls read later.
		this.setCurrectActivity(cActivity);
		setActivity(act);
		setIdLayout(idLay);
		setIdMain(idM);

		if (!isInitialized()) 
		{
			init();
		}
		try
		{
			if (postExecute == null) 
			{
				postExecute = new Handler();
			}
			else
			{
				postExecute.removeCallbacks(null);
			}
			// A fresh stamp invalidates any task or delayed refresh left from an earlier resume,
			// since each one compares its stamp with tm.
			tm = new Date().getTime();

			smartView = (RelativeLayout) activity.findViewById(idLayout);
			// On screens 2 to 4, while no interstitial has been shown, the first request asks for
			// size 2 (768x1024), which the task may downgrade; otherwise only the stamp is passed
			// and adSize stays 0 (320x50).
			if (SDKTarget.getInstance().idScreen > 1 && 
					SDKTarget.getInstance().idScreen < 5 &&
					!SDKTarget.getInstance().interstitialShowed)
			{
				new SmaatoApiTask().execute(tm, 2.0);
			}
			else
			{
				new SmaatoApiTask().execute(tm);
			}
		}
		catch (Exception e)
		{
			C2WLog.e(TAG, "error: " + e.getMessage());
		}
	}

	@Override
	protected void onStop()
	{
	}

	@Override
	protected void onKeyUp(int keyCode, KeyEvent event)
	{
	}

	@Override
	protected void onBackPressed()
	{
	}

	@Override
	protected void onPause()
	{
		// Stamps taken from new Date() are non-zero, so after this every in-flight task and
		// pending refresh sees tmm != tm and stops.
		tm = 0;
		if (postExecute != null)
		{
			postExecute.removeCallbacks(null);
			postExecute = null;
		}
		if (smartView != null)
		{
			smartView.removeAllViews();
		}
	}


	/**
	 * Holds the delayed refresh; onPostExecute replaces it with a main-looper Handler, and onPause
	 * clears it.
	 */
	private Handler postExecute;
	/**
	 * Takes a stamp and an optional size (0 = 320x50 banner, 1 = 320x480, 2 = 768x1024) and
	 * returns the raw response body or null. Parsed fields are stored on the task so onPostExecute
	 * can read them on the main thread.
	 */
	class SmaatoApiTask extends AsyncTask<Double, Double, String>
	{
		private int adSize = 0;
		private int errorCode = 0;
		private String status = null;
		private String link = null;
		private String action = null;
		private String beacon = null;
		private double tmm = 0;

		/**
		 * Returns the text of the first descendant with tagName, or null when there is no match,
		 * when the element is empty (getFirstChild is null) or when any exception occurs.
		 */
		private String getTextValue(Element ele, String tagName)
		{
			String textVal = null;
			try
			{
				NodeList nl = ele.getElementsByTagName(tagName);
				if(nl != null && nl.getLength() > 0) 
				{
					Element el = (Element)nl.item(0);
					textVal = el.getFirstChild().getNodeValue();
				}
			}
			catch (Exception e)
			{
			}
			return textVal;
		}
		
		private String htmlAttr(String value)
		{
			// String.valueOf turns null into the text "null", and htmlEncode escapes quotes,
			// ampersands and angle brackets so the value stays inside the double-quoted attribute.
			return TextUtils.htmlEncode(String.valueOf(value));
		}

		private String getAttributeValue(Element ele, String tagName, String attributeName)
		{
			String textVal = null;
			try
			{
				NodeList nl = ele.getElementsByTagName(tagName);
				if(nl != null && nl.getLength() > 0) 
				{
					Element el = (Element)nl.item(0);
					// getAttribute gives an empty string, not null, when the element exists but
					// has no such attribute.
					textVal = el.getAttribute(attributeName);
				}
			}
			catch (Exception e)
			{
			}
			return textVal;
		}
		
		@Override
		protected String doInBackground(Double... parameters)
		{
			String responseString = null;
			try
			{
				tmm = 0;
				if (parameters != null && parameters.length > 0)
				{
					tmm = parameters[0];
					if (parameters.length > 1) adSize = parameters[1].intValue();

					// Sizes step down in order: a 720x1280 screen turns 2 into 1 (720 < 768), then
					// keeps 1. A 240x320 screen turns 2 into 1 and then into 0 in the same pass.
					if (adSize == 2 && (AndroidUtils.getScreenWidth() < 768 || AndroidUtils.getScreenHeight() < 1024)) 
					{
						adSize = 1;
					}
					if (adSize == 1 && (AndroidUtils.getScreenWidth() < 320 || AndroidUtils.getScreenHeight() < 480)) 
					{
						adSize = 0;
					}
				}

				// A stale task skips the request and returns null, and its onPostExecute is
				// ignored by the same check.
				if (tmm == tm)
				{
					C2WLog.e(TAG, "SmaatoApiTask: doInBackground");
					HttpClient httpclient = new DefaultHttpClient();
					String ua = SDKTarget.getDefaultUserAgent();
					
					String localuri = "http://soma.smaato.net/oapi/reqAd.jsp?";
					String adspace = "YOUR_SMAATO_ADSPACE_ID";
					String pub = "YOUR_SMAATO_PUBLISHER_ID";

					List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("apiver", "415"));
					params.add(new BasicNameValuePair("adspace", adspace));
					params.add(new BasicNameValuePair("pub", pub));
					params.add(new BasicNameValuePair("beacon", "true"));
					params.add(new BasicNameValuePair("devip", "no"));
					params.add(new BasicNameValuePair("device", ua));
					params.add(new BasicNameValuePair("format", "img"));
					params.add(new BasicNameValuePair("response", "XML"));
					params.add(new BasicNameValuePair("formatstrict", "true"));
					// Full-screen sizes use a named dimension, while size 0 requests a fixed
					// 320x50 banner.
					if (adSize == 2)
					{
						params.add(new BasicNameValuePair("dimension", "full_768x1024"));
					}
					else if (adSize == 1)
					{
						params.add(new BasicNameValuePair("dimension", "full_320x480"));
					}
					else
					{
						params.add(new BasicNameValuePair("height", "50"));
						params.add(new BasicNameValuePair("width", "320"));
					}
					
					// Values are URL-encoded as UTF-8 and appended after the '?' of the base URL.
					String paramString = URLEncodedUtils.format(params, "utf-8");
					localuri = localuri + paramString;

					HttpGet httpget = new HttpGet(localuri);
					HttpResponse response = httpclient.execute(httpget); 

					StatusLine statusLine = response.getStatusLine();
					// Only a 200 status reads the body. It is buffered whole, and toString decodes
					// it with the platform default charset.
					if(statusLine.getStatusCode() == 200)
					{
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						response.getEntity().writeTo(out);
						out.close();
						responseString = out.toString();

						if (responseString != null)
						{
							try
							{
								DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
								// refuse DOCTYPE declarations where the parser supports it
								try
								{
									dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
								}
								catch (ParserConfigurationException pce)
								{
								}
								// If setFeature was rejected, parsing still goes ahead with the
								// parser's default settings.
								DocumentBuilder db = dbf.newDocumentBuilder();
								InputSource is = new InputSource();
								is.setCharacterStream(new StringReader(responseString));
								Document doc = db.parse(is); 
								Element docEle = doc.getDocumentElement();
								status = getTextValue(docEle, "status");
								// On success, link is the image URL and the action element's
								// target attribute is the click URL. The beacon is the first
								// beacon inside the first beacons element.
								if(status != null && "success".equals(status)) 
								{
									link = getTextValue(docEle, "link");
									action = getAttributeValue(docEle, "action", "target");
									NodeList nl = docEle.getElementsByTagName("beacons");
									if(nl != null && nl.getLength() > 0) 
									{
										Element el = (Element)nl.item(0);
										beacon = getTextValue(el, "beacon");
									}
								}
								else if("error".equals(status))
								{
									try
									{
										// A missing code gives parseInt a null, which throws and
										// is swallowed, so errorCode stays 0 and no downsizing
										// retry happens.
										errorCode = Integer.parseInt(getTextValue(docEle, "code"));
									}
									catch (Exception exC)
									{
									}
								}
							}
							catch (Exception ee)
							{
								C2WLog.e(TAG, "Exception: " + ee.getMessage());
							}
						}
					}
					else
					{
						// Closing the content releases the connection; the IOException is caught
						// below and the method returns null, which sends onPostExecute to nextSdk.
						response.getEntity().getContent().close();
						throw new IOException(statusLine.getReasonPhrase());
					}
				}
			}
			catch (ClientProtocolException e)
			{
				C2WLog.e(TAG, "Error ClientProtocolException SmaatoApiTask: " + responseString + " -> " + e.getMessage());
			}
			catch (IOException e)
			{
				C2WLog.e(TAG, "Error IOException SmaatoApiTask: " + responseString + " -> " + e.getMessage());
			}
			catch (Exception e)
			{
				C2WLog.e(TAG, "Error Exception SmaatoApiTask: " + responseString + " -> " + e.getMessage());
			}
			// The body is returned even when parsing failed or status is missing. onPostExecute
			// then takes the non-success branch.
			return responseString;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (tmm == tm)
			{
				C2WLog.e(TAG, "SmaatoApiTask: onPostExecute");
				super.onPostExecute(result);
				try
				{
					if (result != null)
					{
						// Event "0" is logged for every body received, before status is checked.
						SDKTarget.getInstance().sendLogEvent("0", getIdSdk());
						if(status != null && "success".equals(status) && smartView != null)
						{
							WebView wv = new WebView(activity);
							wv.setWebViewClient(new ChadWebClient());
							StringBuffer sb = new StringBuffer();
							sb.append("<!doctype html><html lang=\"en\"><head><meta charset=\"UTF-8\">");
							sb.append("<style>body { padding: 0; margin: 0; text-align: center; } p { padding: 0; margin: 0; text-align: center; }</style>");
							sb.append("</head>");
							sb.append("<body>");
							if (beacon != null && !"".equals(beacon))
							{
								if (!beacon.startsWith("http://") && !beacon.startsWith("https://"))
								{
									beacon = "http://" + beacon;
								}
								sb.append("<p><a rel=\"nofollow\" href=\"" + htmlAttr(action) + "\"><img src=\"" + htmlAttr(link) + "\" border=\"0\" alt=\"\" /></a><img src=\"" + htmlAttr(beacon) + "\" border=\"0\" alt=\"\" width=\"0\" height=\"0\" /></p>");
							}
							else
							{
								sb.append("<p><a rel=\"nofollow\" href=\"" + htmlAttr(action) + "\"><img src=\"" + htmlAttr(link) + "\" border=\"0\" alt=\"\" /></a></p>");
							}
							sb.append("</body>");
							sb.append("</html>");
							// With a null base URL, relative links have no origin; any navigation
							// is routed through ChadWebClient.
							wv.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
							smartView.removeAllViews();
							smartView.addView(wv);
							
							if (postExecute != null)
							{
								// Clears the pending refresh on the old handler before a new one
								// replaces it, so only one refresh is queued.
								postExecute.removeCallbacksAndMessages(null);
							}
							final double tmmOld = tmm;
							// Banners refresh after 10 s and full-screen sizes after 6 s. Setting
							// interstitialShowed also stops later onResume calls on screens 2–4
							// from requesting a full-screen size again.
							int timeRen = 10000;
							if (adSize != 0)
							{
								timeRen = 6000;
								SDKTarget.getInstance().interstitialShowed = true;
							}
							postExecute = new Handler(Looper.getMainLooper());
							postExecute.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									// The refresh passes only the stamp, so every follow-up
									// request is a size-0 banner. It runs only if no onPause or
									// onResume has changed tm.
									if(tmmOld == tm) new SmaatoApiTask().execute(tmmOld);
								}
							}, timeRen);
						}
						else
						{
							// Error code 42 at size 2 retries at 1, and at size 1 retries at 0,
							// keeping the same stamp. Size 0, or any other error or status, moves
							// to the next source.
							if (errorCode == 42 && adSize > 0 && status != null && "error".equals(status))
							{
								C2WLog.e(TAG, "SmaatoApiTask: onPostExecute FIN, status error, s: " + adSize);
								new SmaatoApiTask().execute(tmm, adSize - 1.0);
							}
							else
							{
								SDKTarget.getInstance().nextSdk(getIdSdk(), idLayout, idMain);
							}
						}
						C2WLog.e(TAG, "SmaatoApiTask: onPostExecute FIN ");
					}
					else
					{
						C2WLog.e(TAG, "SmaatoApiTask: onPostExecute FIN null result ");
						// A null result here comes from a non-200 status, a network failure or an
						// exception, because stale tasks never reach this branch.
						SDKTarget.getInstance().nextSdk(getIdSdk(), idLayout, idMain);
					}
				}
				catch (Exception e)
				{
					C2WLog.e(TAG, "SmaatoApiTask: onPostExecute  exception: " + e.getMessage());
					// Any failure while building or attaching the WebView also gives the slot to
					// the next source.
					SDKTarget.getInstance().nextSdk(getIdSdk(), idLayout, idMain);
				}
			}
		}
	}
	
	class ChadWebClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			try
			{
				url = url.replaceFirst("c2w-openbrowser:", "").trim();
				if (!url.startsWith("http://") && !url.startsWith("https://"))
				{
					url = "http://" + url;
				}
				Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(it);
				SDKTarget.getInstance().sendLogEvent("2", getIdSdk());
			}
			catch (Exception e)
			{
				ConnectorManager.notificarExcepcion(e);
			}
			return true;
		}
	}
}
