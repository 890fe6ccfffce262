/*
 * Base class for the link handlers. init receives the activity, the SDK component, the campaign,
 * the raw link, the web view and its client. Subclasses read the link's target through getUrl and
 * act on it in apply. getEventDescription names the campaign event to report, or null when there
 * is none.
 */
package com.cysavik.c2wsdk.strategies.webparser;

import android.app.Activity;
import android.webkit.WebView;

import com.cysavik.c2wsdk.base.ChadWebClient;
import com.cysavik.c2wsdk.beans.Campana;
import com.cysavik.c2wsdk.sdk.CysaVikComponentBase;
import com.cysavik.c2wsdk.strategies.Strategy;
import com.cysavik.c2wsdk.utils.C2WLog;

public abstract class WebParserStrategy implements Strategy {

	private static final String TAG = "CysaVik";
	public static final String WEB_MAILTO_PREFIX = "openMail";
	public static final String WEB_CALL_PREFIX = "openTel";
	protected String uri;
	protected CysaVikComponentBase context;
	protected Activity activity;
	protected WebView webView;
	protected ChadWebClient webClient;
	protected Campana campana;

	@Override
	public void init(Object... params) {
		// Expected order: activity, component, campana, uri, webView, webClient. A failed cast or
		// a missing second element is only logged for the first two. For the rest, each is read
		// only when present, and a wrong type throws.
		if (params != null && params.length != 0) {
			try {
				activity = (Activity) params[0];
			} catch (Exception e) {
				C2WLog.e(TAG, e.toString());
			}
			try {
				context = (CysaVikComponentBase) params[1];
			} catch (Exception e) {
				C2WLog.e(TAG, e.toString());
			}
			if (params.length >= 3) {
				campana = (Campana) params[2];
			}
			if (params.length >= 4) {
				uri = (String) params[3];
			}
			if (params.length >= 5) {
				webView = (WebView) params[4];
			}
			if (params.length >= 6) {
				webClient = (ChadWebClient) params[5];
			}
		}
	}

	public abstract boolean apply() throws Exception;

	public boolean isEventDescription() {
		// True when the subclass names an event to report.
		return getEventDescription() != null;
	}

	public abstract Campana.EVENT getEventDescription();

	public String getAction() {
		// For "x:openTel:123" the parts are "x", "openTel", "123", so the action is "openTel". A
		// link with no ":" throws here. uri must be set by init first.
		String[] split = uri.split(":");
		String action = split[1];
		return action;
	}

	public String getUrl() {
		String url = null;
		try {
			// The action is used as a regex. For "x:openTel:123", splitting on "openTel:" gives
			// "x:" and "123", so the result is "123". For "x:openTel:" there is no second part,
			// and the caught exception leaves null.
			url = uri.split(getAction() + ":")[1];
		} catch (ArrayIndexOutOfBoundsException arae) {
		}

		return url;
	}
}
