/*
 * Steps a campaign through a banner (HTML page or video), an expanded HTML spot and a video spot,
 * advancing counter i on each next() call and returning to the banner once i passes 3. getTask and
 * getDelay read the same i, so they describe the step next() just built. Finished banner and spot
 * tasks broadcast an impact with method 1004 and the campaign id.
 */
package com.cysavik.c2wsdk.strategies.adsteps.v2;

import android.content.Intent;

import com.cysavik.c2wsdk.beans.Campana;
import com.cysavik.c2wsdk.constants.C2WSDKIntentConstants;
import com.cysavik.c2wsdk.sdk.C2WSDK;
import com.cysavik.c2wsdk.strategies.adsteps.AdStep;
import com.cysavik.c2wsdk.strategies.adsteps.AdStepsStrategy;

import java.util.Timer;
import java.util.TimerTask;

public class BannerHTMLSpotStrategy extends AdStepsStrategy {

	/**
	 * The AdStep gets i before it is advanced, and a null return means the campaign has no content
	 * for that step. Any i past 3 hits default, which resets, stops autoplay and cancels the
	 * banner timer, then falls through to build the banner.
	 */
	@Override
	public AdStep next() {

		step = new AdStep(activity, context, layouts, campana, i);
		i++;

		switch (i) {
		default:
			// end of the sequence: start over with the banner
			reset();
			autoplay = false;
			context.timerBanner.cancel();
			C2WSDK.canShowNewBanner = true;
		case 1:
			// banner
			if (campana.getWeb() != null) {

				step.setAd(true);
				step.setAdBanner(true);
				step.setHtmlBanner(true);
				step.setContent("htmlBannerView", campana.getWeb());
			} else if (campana.getBanner() != null) {
				step.setAd(true);
				step.setAdBanner(true);
				step.setVideoBanner(true);
				step.setContent("videoBannerView", campana);

			} else {
				return null;
			}

			// This one-shot Timer is separate from context.timerBanner, so cancelling that timer
			// does not stop the delayed openAds call.
			if (autoplay && campana.getFirstDelay() > 0) {
				TimerTask ttTask = new TimerTask() {
					@Override
					public void run() {
						context.openAds();
					}
				};

				Timer timer = new Timer();
				timer.schedule(ttTask, campana.getFirstDelay());
			}

			break;

		case 2:
			// spot
			if (campana.getWebAmpliada() != null) {
				step.setAd(true);
				step.setAdSpot(true);
				step.setHtmlSpot(true);

				step.setContent("htmlSpotView", campana, true);
			} else {
				return null;
			}
			break;

		case 3:
			// video spot
			if (campana.getVideo() != null
					&& !campana.getVideo().equals("noCampana")) {
				step.setAd(true);
				step.setAdSpot(true);
				step.setVideoSpot(true);

				step.setContent("videoSpotView", campana, true);

				context.timerBanner.cancel();
			} else {
				// Without a usable video the nested call advances i again and replaces the step
				// field that is returned below.
				next();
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
			// A repeating banner gets no task and only reopens the gate for a new banner.
			if (isRepeating()) {
				synchronized (C2WSDK.canShowNewBanner) {
					C2WSDK.canShowNewBanner = true;
				}

				return ttTask;

			} else {
					ttTask = new TimerTask() {
						@Override
						public void run() {
							Intent i = new Intent(
									C2WSDKIntentConstants.SDK_WEB_SERVICES);

							i.putExtra("wsMethod", "1004");
							i.putExtra("campaign", campanaId);
							i.putExtra("campaignEvent",
									Campana.EVENT.BANNER_IMPACT.ordinal());

							sendBroadcast(i);

							synchronized (C2WSDK.canShowNewBanner) {
								C2WSDK.canShowNewBanner = true;
							}
						}
					};
			}
			break;

		case 2:
			if (campana.getWebAmpliada() != null) {
				ttTask = new TimerTask() {
					@Override
					public void run() {
						// interrupt is set when AdStepsManager cancels, so a cancelled spot
						// neither closes nor counts.
						if (!interrupt) {
							context.canShowVideoBanner = true;
							context.exitSpotTask();

							Intent i = new Intent(
									C2WSDKIntentConstants.SDK_WEB_SERVICES);

							i.putExtra("wsMethod", "1004");
							i.putExtra("campaign", campanaId);
							i.putExtra("campaignEvent",
									Campana.EVENT.SPOT_IMPACT.ordinal());

							sendBroadcast(i);
						}
					}
				};
			}
			break;
		case 3:
			if (campana.getVideo() == null) {
				campana.getLastDelay();

			} else {
				ttTask = null;
			}

			break;
		}

		return ttTask;
	}

	@Override
	public int getDelay() {
		// The result is in milliseconds. Steps 2 and 3 with an expanded page use the last delay,
		// or 10000 when it is zero; otherwise they fall into default, which uses a nonzero first
		// delay only when a web banner exists. Example: i of 3, no expanded page, a web banner and
		// a first delay of 5000 give 5000.
		int delay = 2000;

		switch (i) {
		case 2:
		case 3:
			if (campana.getWebAmpliada() != null) {
				if (campana.getLastDelay() != 0) {
					delay = campana.getLastDelay();
				} else {
					delay = 10000;
				}
				break;
			}
		default:

			if (campana.getWeb() != null) {
				if (campana.getFirstDelay() != 0) {
					delay = campana.getFirstDelay();
				}
			}

			break;
		}

		return delay;

	}
}
