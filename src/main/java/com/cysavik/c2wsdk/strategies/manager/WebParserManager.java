package com.cysavik.c2wsdk.strategies.manager;

import android.content.Intent;

import com.cysavik.c2wsdk.beans.Campana;
import com.cysavik.c2wsdk.constants.C2WSDKIntentConstants;
import com.cysavik.c2wsdk.sdk.CampanaImpacts;
import com.cysavik.c2wsdk.strategies.Strategy;
import com.cysavik.c2wsdk.strategies.StrategyManager;
import com.cysavik.c2wsdk.strategies.webparser.CallmeNoAlertStrategy;
import com.cysavik.c2wsdk.strategies.webparser.CallmeStrategy;
import com.cysavik.c2wsdk.strategies.webparser.FullWebStrategy;
import com.cysavik.c2wsdk.strategies.webparser.MailtoStrategy;
import com.cysavik.c2wsdk.strategies.webparser.MarketExternStrategy;
import com.cysavik.c2wsdk.strategies.webparser.MarketStrategy;
import com.cysavik.c2wsdk.strategies.webparser.MockWebParserStrategy;
import com.cysavik.c2wsdk.strategies.webparser.NextStepStrategy;
import com.cysavik.c2wsdk.strategies.webparser.OtherAppStrategy;
import com.cysavik.c2wsdk.strategies.webparser.SpotWebStrategy;
import com.cysavik.c2wsdk.strategies.webparser.WebParserStrategy;
import com.cysavik.c2wsdk.utils.C2WLog;

public class WebParserManager extends WebParserStrategy implements
		StrategyManager {

	private static final String TAG = "CysaVik - WebParserManager";

	private WebParserStrategy strategy;

	@Override
	public void init(Object... params) {
		super.init(params);
	}

	@Override
	public boolean apply() throws Exception {

		// choose() runs on every call, so closeAdWeb takes effect here and the field is replaced
		// each time.
		strategy = (WebParserStrategy) choose();

		boolean result = false;

		// Null covers closeAdWeb, which acts inside choose(), and unknown js-cysavik actions.
		if (strategy == null) {
			return false;
		} else if (strategy instanceof MockWebParserStrategy) {
			// The mock is never applied: when it describes an event it only records a FULL impact
			// carrying the URL with canRing false.
			if (strategy.isEventDescription()) {

				Intent i = new Intent(C2WSDKIntentConstants.SDK_WEB_SERVICES);

				i.putExtra("wsMethod", "1004");
				i.putExtra("campaign", campana.getIdCampana());
				i.putExtra("campaignEvent", Campana.EVENT.FULL.ordinal());
				i.putExtra("extraData", uri.toString());
				i.putExtra( "canRing", false);

				CampanaImpacts impact = new CampanaImpacts();
				impact.execute(i.getExtras());
			}
			return false;
		} else {
			try {

				// The event is recorded only after apply() returns; any exception in this block is
				// logged and turns the result to false.
				result = strategy.apply();

				if (strategy.isEventDescription()) {

					Intent i = new Intent(C2WSDKIntentConstants.SDK_WEB_SERVICES);

					i.putExtra("wsMethod", "1004");
					i.putExtra("campaign", campana.getIdCampana());
					i.putExtra("campaignEvent", strategy.getEventDescription().ordinal());
					i.putExtra("extraData", strategy.getUrl());

					CampanaImpacts impact = new CampanaImpacts();
					impact.execute(i.getExtras());
				}

				C2WLog.i(TAG, strategy.getClass().getName());
			} catch (Exception e) {
				C2WLog.e(TAG, "apply error: " + e.toString());
				result = false;
			}

		}

		return result;

	}

	/**
	 * Every strategy built here is initialised with the same activity, context, campaign, URI, web
	 * view and client.
	 */
	@Override
	public Strategy choose() {

		Strategy myStrategy = null;

		if (uri.startsWith("js-cysavik")) {

			String action = this.getAction();

			if ("openAdWeb".equalsIgnoreCase(action)) {

				myStrategy = new SpotWebStrategy();

			} else if ("closeAdWeb".equalsIgnoreCase(action)) {

				// closeAdWeb acts at once, allowing the expanded ad to close, re-enabling the
				// video banner and exiting the spot task, and leaves no strategy.
				context.canCloseAdAmp = true;
				context.canShowVideoBanner = true;
				context.exitSpotTask();

			} else if ("openAdWebAll".equalsIgnoreCase(action)) {

				myStrategy = new FullWebStrategy(false);

			} else if ("openAdWebAllNoCache".equalsIgnoreCase(action)) {

				myStrategy = new FullWebStrategy(true);

			} else if ("openMail".equalsIgnoreCase(action)) {

				myStrategy = new MailtoStrategy();

			} else if ("openTel".equalsIgnoreCase(action)) {

				myStrategy = new CallmeStrategy();

			} else if ("openTelNoAlert".equalsIgnoreCase(action)) {

				myStrategy = new CallmeNoAlertStrategy();

			} else if ("openStore".equalsIgnoreCase(action)) {

				myStrategy = new MarketStrategy();

			} else if ("nextStep".equalsIgnoreCase(action)) {

				myStrategy = new NextStepStrategy();

			} else if ("openOtherApp".equalsIgnoreCase(action)) {

				myStrategy = new OtherAppStrategy();

			} else
				return null;


		} else if (uri.startsWith("market://")) {

			myStrategy = new MarketExternStrategy(uri);

		} else {
			// delegate on webView
			myStrategy = new MockWebParserStrategy(true);

		}

		// closeAdWeb is handled above and leaves no strategy
		if (myStrategy != null)
			myStrategy.init(activity, context, campana, uri, webView, webClient);

		return myStrategy;
	}

	/**
	 * The manager reports no event of its own; apply() reads the event from the chosen strategy.
	 */
	@Override
	public Campana.EVENT getEventDescription() {
		return null;
	}

}
