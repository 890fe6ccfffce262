/*
 * Plays a campaign from files stored under a folder named after it: banner.html for the banner and
 * ampliado/ampliado.html for the expanded spot. Each next() call advances i, and getTask and
 * getDelay then describe the step just built. When the spot file is missing or the sequence runs
 * past the spot, a spot impact is broadcast if the campaign has a web spot, the strategy resets,
 * and the banner is built again.
 */
package com.cysavik.c2wsdk.strategies.adsteps.v2;

import android.content.Intent;

import com.cysavik.c2wsdk.beans.Campana;
import com.cysavik.c2wsdk.constants.AppConstants;
import com.cysavik.c2wsdk.constants.C2WSDKIntentConstants;
import com.cysavik.c2wsdk.sdk.C2WSDK;
import com.cysavik.c2wsdk.strategies.adsteps.AdStep;
import com.cysavik.c2wsdk.strategies.adsteps.AdStepsStrategy;

import java.io.File;
import java.util.TimerTask;

public class HTMLOffline extends AdStepsStrategy {
	/**
	 * Case 2 breaks only when the spot file exists; otherwise control falls through default into
	 * the banner case. A missing banner.html returns null.
	 */
	@Override
	public AdStep next() {

		step = new AdStep(activity, context, layouts, campana, i);

		File campanaFile = new File(AppConstants.FILE_CAMPANA + "/"
				+ campana.getNombre());
		File banner = new File(campanaFile.toString() + "/banner.html");
		File ampliado = new File(campanaFile.toString()
				+ "/ampliado/ampliado.html");

		i++;

		switch (i) {
		case 2:
			// spot
			if (ampliado.exists()) {
				step.setAd(true);
				step.setAdSpot(true);
				step.setHtmlSpot(true);

				context.setPlaying(true);

				break;
			}

		default:
			// no local spot or end of the sequence: count the web spot and start over with the banner
			if (campana.getWebAmpliada() != null) {
				context.canShowVideoBanner = true;
				Intent i = new Intent(C2WSDKIntentConstants.SDK_WEB_SERVICES);

				i.putExtra("wsMethod", "1004");
				i.putExtra("campaign", campana.getIdCampana());
				i.putExtra("campaignEvent", Campana.EVENT.SPOT_IMPACT.ordinal());

				sendBroadcast(i);
			}

			reset();

		case 1:
			// banner
			if (banner.exists()) {

				step.setAd(true);
				step.setAdBanner(true);
				step.setHtmlBanner(true);

				String bannerURI = banner.toURI().toString();
				String bannerUrather1 = banner.toURI().toString()
						.replace("file:/", "file:///");
				String bannerUrather2 = bannerUrather1
						.replace("file:///", "file:/");

				if (context.lastBanner != null
						&& (context.lastBanner.startsWith(bannerUrather1) || context.lastBanner
								.startsWith(bannerUrather2))) {

					if (!bannerURI.contains("?"))
						bannerURI += "?";

					bannerURI += "&auto=false";
				}

				step.setContent("htmlBannerView", bannerURI);
			} else {
				return null;
			}
			break;
		}

		return step;
	}

	@Override
	public TimerTask getTask() {

		TimerTask ttTask = null;

		final int campanaId = campana.getIdCampana();

		switch (i) {

		case 1:
			// A repeating banner gets no task, so nothing is scheduled for it.
			if (isRepeating()) {

				ttTask = null;

			} else {
				ttTask = new TimerTask() {
					@Override
					public void run() {

						Intent i = new Intent(
								C2WSDKIntentConstants.SDK_WEB_SERVICES);

						i.putExtra("wsMethod", "1004");
						i.putExtra("campaign", campanaId);
						i.putExtra("campaignEvent", Campana.EVENT.BANNER_IMPACT.ordinal());

						sendBroadcast(i);

						synchronized (C2WSDK.canShowNewBanner) {
							C2WSDK.canShowNewBanner = true;
						}
					}
				};
			}
			break;

		case 2:
			ttTask = new TimerTask() {
				@Override
				public void run() {
					if (!interrupt) {
						context.canShowVideoBanner = true;
						context.exitSpotTask();
					}
				}
			};
			break;
		}

		return ttTask;
	}

	@Override
	public int getDelay() {
		// The spot waits the positive last delay or 20000 ms, and every other step waits the
		// positive first delay or 2000 ms; a null campaign takes the defaults.
		int delay = 2000;

		switch (i) {
		case 2:

			if (campana != null && campana.getLastDelay() > 0) {
				delay = campana.getLastDelay();

			} else {
				delay = 20000;

			}
			break;
		default:
			if (campana != null && campana.getFirstDelay() > 0) {
				delay = campana.getFirstDelay();

			} else {
				delay = 2000;

			}
			break;
		}

		return delay;
	}
}
