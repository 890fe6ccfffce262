/*
 * Shows the link in the component's full-screen web view. It can ask for a fresh copy, marks the
 * component and the shared base state as playing, and stops the spot and the banner timer when the
 * full layout is not showing yet. It then closes the keyboard, lets the sensor rotate the screen
 * and makes the view and its layout visible. The event it reports is FULL.
 */
package com.cysavik.c2wsdk.strategies.webparser;

import android.content.pm.ActivityInfo;
import android.view.View;

import com.cysavik.c2wsdk.beans.Campana;
import com.cysavik.c2wsdk.sdk.C2WSDK;
import com.cysavik.c2wsdk.sdk.CysaVikComponentBase;

import java.util.HashMap;
import java.util.Map;

public class FullWebStrategy extends WebParserStrategy {

	/**
	 * When true, apply sends no-cache request headers with the load.
	 */
	private boolean noCache = false;

	public FullWebStrategy(boolean noCache) {
		this.noCache = noCache;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean apply() throws Exception {
		if (noCache) {
			// If loading with the headers throws, the same URL is loaded again without them, so a
			// page is still requested.
			try {// intentamos cargar la url pero marcando con invalidacion de
					// cache:
				Map<String, String> noCacheHeaders = new HashMap<String, String>(2);
				noCacheHeaders.put("Pragma", "no-cache");
				noCacheHeaders.put("Cache-Control", "no-cache");
				context.webAdFull.loadUrl(getUrl(), noCacheHeaders);
			} catch (Exception e) {
				context.webAdFull.loadUrl(getUrl());
			}
		} else {
			context.webAdFull.loadUrl(getUrl());
		}

		context.setPlaying(true);
		CysaVikComponentBase.setPlayingFull(true);
		// If the full layout is already visible, a repeated apply skips this block and
		// exitSpotTask is not called again.
		if (context.rLayoutAdFull.getVisibility() != View.VISIBLE) {
			context.canShowVideoBanner = true;
			context.exitSpotTask();
		}
		if (context.timerBanner != null) {
			context.timerBanner.cancel();
		}
		C2WSDK.sbCloseKeyboard(true);
		// Errors here are swallowed so that the views below are still shown; if whenOpenFullWeb
		// throws, the orientation is left unchanged.
		try {
			context.whenOpenFullWeb();
			context.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} catch (Exception e) {
		}
		context.webAdFull.setVisibility(View.VISIBLE);
		context.rLayoutAdFull.setVisibility(View.VISIBLE);
		return true;
	}

	@Override
	public Campana.EVENT getEventDescription() {
		return Campana.EVENT.FULL;
	}
}
