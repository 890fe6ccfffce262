/*
 * Wraps an InMobi banner as one selectable ad network for the shared Sdk base. onResume records
 * the host callback, activity and layout ids, and initializes the InMobi library once. It then
 * builds a banner, inserts it into the layout found by idLayout and starts a load.
 * AdBannerListener turns the result into either a showAd call plus a logged event, or a handoff to
 * the next network through SDKTarget.nextSdk. onPause detaches the banner and clears the view
 * references, so each resume builds a fresh banner.
 */
package com.cysavik.c2wsdk.sdks.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.cysavik.c2wsdk.R;
import com.cysavik.c2wsdk.sdks.SDKTarget;
import com.cysavik.c2wsdk.sdks.SDKTargetCallback;
import com.cysavik.c2wsdk.sdks.Sdk;
import com.cysavik.c2wsdk.utils.C2WLog;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMBanner;
import com.inmobi.monetization.IMBannerListener;
import com.inmobi.monetization.IMErrorCode;

import java.util.Map;

public class InMobiSDK extends Sdk {
	/**
	 * Shared instance, created on the first getInstance call and returned by every later one.
	 */
	private static InMobiSDK INSTANCE;

	public static InMobiSDK getInstance() {
		if (null == INSTANCE) {
			INSTANCE = new InMobiSDK();
		}
		return INSTANCE;
	}

	private String TAG = "SDK-" + InMobiSDK.class.getSimpleName();
	public static final int AD_REQUEST_SUCCEEDED = 101;
	public static final int AD_REQUEST_FAILED = 102;
	public static final int ON_SHOW_MODAL_AD = 103;
	public static final int ON_DISMISS_MODAL_AD = 104;
	public static final int ON_LEAVE_APP = 105;
	public static final int ON_CLICK = 106;

	protected int drawable = R.drawable.verde;

	private RelativeLayout smartView;
	private IMBanner mBanner;
	private AdBannerListener adBannerListener;

	@Override
	protected int getDrawable() {
		return drawable;
	}

	@Override
	protected int getIdSdk() {
		return 2;
	}

	@Override
	protected void init() {
		// init reads the activity field, so setActivity must run first, which onResume does before
		// calling it. The listener is created here once and reused by every banner built later.
		InMobi.setLogLevel(InMobi.LOG_LEVEL.NONE);
		InMobi.initialize(activity, "YOUR_INMOBI_APP_ID");
		adBannerListener = new AdBannerListener();
		setInitialized(true);
	}

	class AdBannerListener implements IMBannerListener {

		@Override
		public void onBannerRequestSucceeded(IMBanner arg0) {
			// A loaded banner tells the host to reveal the ad area and logs event code "0" with
			// this network's id.
			if (currectActivity != null) {
				currectActivity.showAd();
			}
			SDKTarget.getInstance().sendLogEvent("0", getIdSdk());
		}

		@Override
		public void onBannerRequestFailed(IMBanner arg0, IMErrorCode imErrorCode) {
			// Any load error hands the same layout ids to SDKTarget so another network can fill
			// the slot; the error code is not inspected.
			SDKTarget.getInstance().nextSdk(getIdSdk(), idLayout, idMain);
		}

		@Override
		public void onShowBannerScreen(IMBanner arg0) {
		}

		@Override
		public void onDismissBannerScreen(IMBanner arg0) {
		}

		@Override
		public void onLeaveApplication(IMBanner arg0) {
		}

		@Override
		public void onBannerInteraction(IMBanner arg0, Map<String, String> arg1) {
		}

	}

	// Maps a "{width,height}" format to an InMobi ad size id
	private int getAdSize(String width) {
		// Example: "{320,50}" loses its braces and splits into "320" and "50". That pair matches
		// none of the listed ones, so 15 is returned. Input without a comma, or with non-numeric
		// parts, throws, and onResume's try block catches it.
		String[] vals = width.replace("{", "").replace("}", "").split(",", 2);
		int w = Integer.parseInt(vals[0]);
		int h = Integer.parseInt(vals[1]);
		if (w == 120 && h == 600) {
			return 13;
		} else if (w == 300 && h == 250) {
			return 10;
		} else if (w == 468 && h == 60) {
			return 12;
		} else if (w == 728 && h == 90) {
			return 11;
		} else {
			return 15;
		}
	}

	// Picks the largest slot (728x90, 468x60, 320x50) that fits on the screen
	public static Integer getOptimalSlotSize(Activity ctxt) {
		Display display = ((WindowManager) ctxt.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		double density = displayMetrics.density;
		double dw = displayMetrics.widthPixels;
		double dh = displayMetrics.heightPixels;

		Integer defaultSlot = 15;
		int[][] maparray = { { 11, 728, 90 },
				{ 12, 468, 60 },
				{ 15, 320, 50 } };

		// Slots are tried widest first, each scaled by density into pixels. With density 2.0 on a
		// 1080x1920 screen, 728x90 needs 1456 px of width and fails, while 468x60 needs 936x120
		// and fits, so 12 is returned. If none fits, 15 is returned.
		for (int i = 0; i < maparray.length; i++) {
			if ((maparray[i][1] * density <= dw) && (maparray[i][2] * density <= dh)) {
				return maparray[i][0];
			}
		}
		return defaultSlot;
	}

	@Override
	protected void onStop() {
	}

	@Override
	protected void onResume(SDKTargetCallback cActivity, Activity act, int idLay, int idM) {
		setCurrectActivity(cActivity);
		setActivity(act);
		setIdLayout(idLay);
		setIdMain(idM);
		if (!isInitialized()) {
			init();
		}

		try {

			// The constructor gets the screen-fitted slot, but setAdSize below replaces it with
			// the size derived from the fixed format string.
			mBanner = new IMBanner(act, "YOUR_INMOBI_APP_ID",
					getOptimalSlotSize(act));
			mBanner.setAppId("YOUR_INMOBI_APP_ID");
			String format = "{320,50}";
			mBanner.setLayoutParams(getLayoutParams(format));
			mBanner.setGravity(Gravity.CENTER_HORIZONTAL);
			mBanner.setRefreshInterval(10);
			mBanner.setAdSize(getAdSize(format));
			mBanner.setIMBannerListener(adBannerListener);
			mBanner.setVisibility(android.view.View.VISIBLE);
			parentView = act.getWindow().getDecorView().findViewById(idMain);
			LayoutInflater.from(act);
			mBanner.setGravity(Gravity.CENTER_HORIZONTAL);

			// The banner goes into the RelativeLayout with id idLayout. A missing view, or one of
			// another type, throws here and is only logged, so no other network is tried.
			smartView = (RelativeLayout) activity.findViewById(idLayout);
			smartView.addView(mBanner);
			mBanner.loadBanner();
		} catch (Exception e) {
			C2WLog.e(TAG, "error: " + e.getMessage());
		}
	}

	private View parentView;

	/**
	 * Handles the AD_REQUEST_* codes. Success adds the banner to the container, adds the container
	 * to the activity content view, then shows the ad. Failure moves on to the next network. It
	 * returns true for every message, including codes it does not match.
	 */
	class IncomingHandlerCallback implements Handler.Callback {
		public boolean handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case AD_REQUEST_SUCCEEDED: {
					parentView = activity.getWindow().getDecorView()
							.findViewById(android.R.id.content);
					LayoutInflater.from(activity);
					smartView = (RelativeLayout) activity.findViewById(idLayout);
					smartView.addView(mBanner);
					((ViewGroup) parentView).addView(smartView);
					currectActivity.showAd();

					break;
				}

				case AD_REQUEST_FAILED: {
					IMErrorCode error = (IMErrorCode) msg.obj;
					SDKTarget.getInstance().nextSdk(getIdSdk(), idLayout, idMain);
					break;
				}

				}
			} catch (Exception e) {
				C2WLog.e(TAG, "error: " + e.getMessage());
			}
			return true;
		}
	}

	@Override
	protected void onKeyUp(int keyCode, KeyEvent event) {
	}

	@Override
	protected void onBackPressed() {
	}

	@Override
	protected void onPause() {
		if (mBanner != null) {
			mBanner.stopLoading();
			mBanner.invalidate();
			mBanner.postInvalidate();
			mBanner.setVisibility(android.view.View.INVISIBLE);
			if (smartView != null) {
				smartView.removeView(mBanner);
			}
		}
		// Clearing both fields makes the next onResume start from a new banner and a fresh
		// container lookup.
		mBanner = null;
		smartView = null;
	}
}
