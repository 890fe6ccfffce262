/*
 * Wraps the strategy chosen for a campaign's type and drives it one step at a time. init picks and
 * initialises that strategy, records a view through DBManager and blanks the web views; next()
 * fetches a step once and holds it until apply() shows it. apply() then schedules the strategy's
 * task on a fresh context.timerBanner after the strategy's delay and, on the first banner step
 * after a choice, broadcasts a campaign log with method 9003. getCancelTask drops the held step,
 * flags the strategy interrupted and cancels that timer.
 */
package com.cysavik.c2wsdk.strategies.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;

import com.cysavik.c2wsdk.constants.C2WSDKIntentConstants;
import com.cysavik.c2wsdk.sdk.CysaVikComponentBase;
import com.cysavik.c2wsdk.service.DBManager;
import com.cysavik.c2wsdk.strategies.Strategy;
import com.cysavik.c2wsdk.strategies.StrategyManager;
import com.cysavik.c2wsdk.strategies.adsteps.AdStep;
import com.cysavik.c2wsdk.strategies.adsteps.AdStepsStrategy;
import com.cysavik.c2wsdk.strategies.adsteps.HtmlHtmlStrategy;
import com.cysavik.c2wsdk.strategies.adsteps.ImagenVideoHtmlStrategy;
import com.cysavik.c2wsdk.strategies.adsteps.ImagenVideoStrategy;
import com.cysavik.c2wsdk.strategies.adsteps.VideoVideoHtmlStrategy;
import com.cysavik.c2wsdk.strategies.adsteps.VideoVideoStrategy;
import com.cysavik.c2wsdk.strategies.adsteps.v2.BannerHTMLSpotStrategy;
import com.cysavik.c2wsdk.strategies.adsteps.v2.HTMLOffline;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AdStepsManager extends AdStepsStrategy implements StrategyManager {

	public static final String ABOUT_BLANK = "about:blank";

	@SuppressWarnings("unused")
	private boolean reinited;

	private AdStepsStrategy strategy;

	private TimerTask task;

	/**
	 * While set, next() keeps returning the same step until apply() or getCancelTask() clears it.
	 */
	private boolean pendingStep;

	private boolean mustLogCampaign = false;

	private Map<String, View> views;

	public AdStepsManager(Activity nActivity, Map<String, View> views,
			CysaVikComponentBase nContext) {

		activity = nActivity;
		context = nContext;
		this.views = views;
	}

	@Override
	public void init(Object... params) {
		super.init(params);

		strategy = (AdStepsStrategy) choose();

		DBManager.getInstance(activity).updateVisualizacionCampana(
				campana.getIdCampana());

		// An empty lastBanner matches no banner URI, so HTMLOffline does not add &auto=false to
		// this campaign's first banner.
		context.lastBanner = new String();

		if (context.webAd != null)
			context.webAd.loadUrl(ABOUT_BLANK);
		if (context.webAdAmp != null)
			context.webAdAmp.loadUrl(ABOUT_BLANK);
		if (context.webAdFull != null)
			context.webAdFull.loadUrl(ABOUT_BLANK);

		strategy.init(campana, activity, context, layouts);
	}

	@Override
	public void reinit() {
		if (strategy != null) {
			strategy.reinit();
			reinited = true;
		}
	}

	@Override
	public Strategy choose() {

		Strategy myStrategy = null;

		// IMAGEN and IMAGEN_VIDEO share one strategy; a type not listed here yields null.
		switch (campana.getTipo()) {

		case IMAGEN:
		case IMAGEN_VIDEO:
			myStrategy = new ImagenVideoStrategy();
			break;
		case HTML_HTML:
			myStrategy = new HtmlHtmlStrategy();
			break;
		case VIDEO_VIDEO:
			myStrategy = new VideoVideoStrategy();
			break;
		case IMAGEN_VIDEO_HTML:
			myStrategy = new ImagenVideoHtmlStrategy();
			break;
		case VIDEO_VIDEO_HTML:
			myStrategy = new VideoVideoHtmlStrategy();
			break;
		case BANNER_HTML_SPOT:
			myStrategy = new BannerHTMLSpotStrategy();
			break;
		case HTML_OFFLINE:
			myStrategy = new HTMLOffline();
			break;
		default:
			break;
		}

		mustLogCampaign = true;

		return myStrategy;
	}

	@Override
	public AdStep next() {
		if (!pendingStep) {
			step = strategy.next();

			pendingStep = true;

			// Each newly fetched step clears interrupt so its task can run after an earlier
			// cancel.
			strategy.interrupt = false;
		}

		return step;
	}

	/**
	 * With no step it only clears pendingStep. If the screen is off it returns early with
	 * pendingStep still set, so the next next() call hands back the same step.
	 */
	public void apply() {

		if (step == null) {
			pendingStep = false;
		} else {

			try {
				PowerManager mPowerManager = (PowerManager) activity
						.getSystemService(Context.POWER_SERVICE);

				if (!mPowerManager.isScreenOn()) {
					return;
				}
			} catch (Exception e) {
				// screen state unknown, go on with the step
			}

			step.apply();

			pendingStep = false;

			task = strategy.getTask();

			if (task != null) {
				try {
					// Each task gets a new Timer because a cancelled Timer accepts no more tasks;
					// if schedule still throws IllegalStateException, the task is dropped.
					context.timerBanner = new Timer();

					context.timerBanner.schedule(task, strategy.getDelay());
				} catch (IllegalStateException e) {
					// timer already cancelled, the task is dropped
				}
			} else {
				reinited = false;
			}

			// strategy.i of 1 means the banner step was just applied.
			if (mustLogCampaign && strategy.i == 1) {
				Intent i = new Intent(C2WSDKIntentConstants.SDK_WEB_SERVICES);

				i.putExtra("wsMethod", "9003");
				i.putExtra("sdk", "1");
				i.putExtra("campaignId", campana.getIdCampana());
				i.putExtra("campaignName", campana.getNombre());

				activity.sendBroadcast(i);

				mustLogCampaign = false;
			}
		}
	}

	@Override
	public TimerTask getTask() {
		return task;
	}

	@Override
	public int getDelay() {
		return 0;
	}

	/**
	 * Clearing pendingStep makes the next next() call fetch a new step from the strategy.
	 */
	public void getCancelTask() {
		pendingStep = false;
		strategy.interrupt = true;
		if (context.timerBanner != null)
			context.timerBanner.cancel();
	}

}
