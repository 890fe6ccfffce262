/*
 * Runs Millennial Media as an interstitial followed by a banner, or as a banner alone, sized to
 * the screen. init sets up the library once and picks the widest banner placement that fits the
 * display width. onResume stores the host callback, activity and layout ids, initializes if
 * needed, then chooses the interstitial or banner path from SdkConfig and SDKTarget's
 * interstitialShowed flag. Interstitial failures fall back to callBanner, and banner failures pass
 * the slot to the next network through SDKTarget.nextSdk. RefreshHandler can reload a banner on a
 * fixed delay while holding it only weakly.
 */
package com.cysavik.c2wsdk.sdks.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.cysavik.c2wsdk.R;
import com.cysavik.c2wsdk.beans.SdkConfig;
import com.cysavik.c2wsdk.sdks.SDKTarget;
import com.cysavik.c2wsdk.sdks.SDKTargetCallback;
import com.cysavik.c2wsdk.sdks.Sdk;
import com.cysavik.c2wsdk.utils.C2WLog;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.millennialmedia.android.RequestListener;

import java.lang.ref.WeakReference;

public class MillenialMediaSDK extends Sdk {

	private static final String APID_BANNER = "YOUR_MM_BANNER_APID";
	private static final String APID_INTERSTITIAL = "YOUR_MM_INTERSTITIAL_APID";
	private MMAdView banner;
	private MMInterstitial interstitial;

	/**
	 * Starts at 320x50 and only init widens it. The size constants below can be read here because
	 * they are compile-time constants.
	 */
	private int placementWidth = BANNER_AD_WIDTH;
	private int placementHeight = BANNER_AD_HEIGHT;

	private static final int BANNER_AD_WIDTH = 320;
	private static final int BANNER_AD_HEIGHT = 50;

	private static final int MED_BANNER_WIDTH = 480;
	private static final int MED_BANNER_HEIGHT = 60;

	private static final int IAB_LEADERBOARD_WIDTH = 728;
	private static final int IAB_LEADERBOARD_HEIGHT = 90;

	private static MillenialMediaSDK INSTANCE;

	public static MillenialMediaSDK getInstance(SdkConfig _sdkConfig) {
		if (null == INSTANCE) {
			INSTANCE = new MillenialMediaSDK();
		}
		// The config is replaced on every call, even for an existing instance, so the latest
		// caller's config decides the next onResume.
		sdkConfig = _sdkConfig;
		return INSTANCE;
	}

	private String TAG = "SDK-" + MillenialMediaSDK.class.getSimpleName();
	protected int drawable = R.drawable.cyan;
	static SdkConfig sdkConfig;

	private RelativeLayout smartView;

	@Override
	protected int getDrawable() {
		return drawable;
	}

	@Override
	protected int getIdSdk() {
		return 11;
	}

	@Override
	protected void init() {
		MMSDK.initialize(activity);
		MMSDK.setLogLevel(1);
		// Widths are in dp, and canFit compares them in pixels. At density 2.0 on a 1080 px wide
		// screen, 728 dp needs 1456 px and fails, while 480 dp needs 960 px and fits, giving a
		// 480x60 placement. A screen narrower than 480 dp keeps 320x50.
		if (canFit(IAB_LEADERBOARD_WIDTH)) {
			placementWidth = IAB_LEADERBOARD_WIDTH;
			placementHeight = IAB_LEADERBOARD_HEIGHT;
		} else if (canFit(MED_BANNER_WIDTH)) {
			placementWidth = MED_BANNER_WIDTH;
			placementHeight = MED_BANNER_HEIGHT;
		}
		setInitialized(true);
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
		// onResume itself has no try block; errors are handled inside callBanner and
		// callInterstitial.
		if (sdkConfig != null && sdkConfig.getOnlyBanners() == 0) {

			if (SDKTarget.getInstance().interstitialShowed) {
				callBanner();
			} else {
				callInterstitial();
			}
		} else {

			callBanner();
		}
	}

	@Override
	protected void onStop() {
	}

	@Override
	protected void onKeyUp(int keyCode, KeyEvent event) {
	}

	@Override
	protected void onBackPressed() {
	}

	@Override
	protected void onPause() {
		// Only the banner view is detached from the container; the interstitial reference is just
		// dropped.
		if (banner != null) {
			banner.invalidate();
			banner.postInvalidate();
			banner.setVisibility(View.INVISIBLE);
			if (smartView != null) {
				smartView.removeView(banner);
			}
		}
		banner = null;
		if (interstitial != null) {
			interstitial = null;
		}
	}

	protected void callBanner() {
		try {
			if (interstitial != null) {
				interstitial = null;
			}
			smartView = (RelativeLayout) activity.findViewById(idLayout);
			if (smartView != null) {
				// The banner is sized to the placement chosen in init and added to the container
				// before getAd starts the request.
				banner = new MMAdView(activity);
				banner.setApid(APID_BANNER);
				MMRequest request = new MMRequest();
				banner.setMMRequest(request);
				banner.setId(MMSDK.getDefaultAdId());
				banner.setWidth(placementWidth);
				banner.setHeight(placementHeight);
				banner.setListener(new RequestListener() {
					@Override
					public void requestFailed(MMAd arg0, MMException arg1) {
						C2WLog.e(TAG, "requestFailed");
						// A failed banner request ends this network's turn. A completed one
						// reveals the ad area and logs event code "0", and each tap logs "2".
						SDKTarget.getInstance().nextSdk(getIdSdk(), idLayout, idMain);

					}

					@Override
					public void requestCompleted(MMAd arg0) {
						C2WLog.e(TAG, "requestCompleted");
						if (currectActivity != null) {
							currectActivity.showAd();
						}
						SDKTarget.getInstance().sendLogEvent("0", Integer.valueOf(getIdSdk()));
					}

					@Override
					public void onSingleTap(MMAd arg0) {
						C2WLog.e(TAG, "onSingleTap");
						SDKTarget.getInstance().sendLogEvent("2", Integer.valueOf(getIdSdk()));
					}

					@Override
					public void MMAdRequestIsCaching(MMAd arg0) {
						C2WLog.e(TAG, "MMAdRequestIsCaching");
					}

					@Override
					public void MMAdOverlayLaunched(MMAd arg0) {
						C2WLog.e(TAG, "MMAdOverlayLaunched");
					}

					@Override
					public void MMAdOverlayClosed(MMAd arg0) {
						C2WLog.e(TAG, "MMAdOverlayClosed");
					}

				});

				smartView.addView(banner);
				banner.getAd();
			}
		} catch (Exception e) {
			C2WLog.e(TAG, "error: " + e.getMessage());
			SDKTarget.getInstance().nextSdk(getIdSdk(), idLayout, idMain);
		}
	}

	protected void callInterstitial() {
		try {
			if (activity != null) {
				if (interstitial != null) {
					interstitial = null;
				}
				interstitial = new MMInterstitial(activity);
				interstitial.setApid(APID_INTERSTITIAL);
				MMRequest request = new MMRequest();
				interstitial.setMMRequest(request);
				interstitial.setListener(new RequestListener() {
					@Override
					public void requestFailed(MMAd arg0, MMException arg1) {
						C2WLog.i(TAG, "Ad interstitial request failed : ");
						// A failed interstitial request still gives this network a chance with a
						// banner.
						callBanner();
					}

					@Override
					public void requestCompleted(MMAd arg0) {
						C2WLog.e(TAG, "requestCompleted");
						try {
							// display() runs only when the fetched ad is ready. Setting
							// interstitialShowed on the shared SDKTarget makes later onResume
							// calls go straight to the banner. Exceptions from display are logged
							// only, with no banner fallback.
							if (interstitial != null && interstitial.isAdAvailable()) {
								interstitial.display();
								SDKTarget.getInstance().interstitialShowed = true;
								SDKTarget.getInstance().sendLogEvent("1", Integer.valueOf(getIdSdk()));
							} else {
								callBanner();
							}
						} catch (Exception e) {
							C2WLog.e(TAG, "error: " + e.getMessage());
						}
					}

					@Override
					public void onSingleTap(MMAd arg0) {
						SDKTarget.getInstance().sendLogEvent("2", Integer.valueOf(getIdSdk()));
					}

					@Override
					public void MMAdRequestIsCaching(MMAd arg0) {
					}

					@Override
					public void MMAdOverlayLaunched(MMAd arg0) {
					}

					@Override
					public void MMAdOverlayClosed(MMAd arg0) {
					}
				});
				// The listener set above, not this call, decides whether to display the
				// interstitial or fall back to the banner.
				interstitial.fetch();
			}
		} catch (Exception e) {
			C2WLog.e(TAG, "error: " + e.getMessage());
			callBanner();
		}

	}

	protected boolean canFit(int adWidth) {
		// Converts dp to pixels with the current density, then checks only against the display
		// width; height is not considered.
		int adWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth,
				activity.getResources().getDisplayMetrics());
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		return (metrics.widthPixels >= adWidthPx);
	}

	/**
	 * Periodically refreshes a banner ad.
	 */
	class RefreshHandler extends Handler {

		/**
		 * The duration to pause between consecutive ad refreshes
		 */
		private static final long TIME_TO_REFRESH_IN_MILLIS = 20000;

		private static final int MSG_REFRESH_BANNER = 4;
		/**
		 * The weak reference lets the ad view be collected once nothing else holds it. When get()
		 * returns null, no new message is queued and the refresh chain stops.
		 */
		private WeakReference<MMAdView> mmAdViewRef;

		/**
		 * Construct a Handler with the supplied MMAdView
		 */
		public RefreshHandler(MMAdView adView) {
			this.mmAdViewRef = new WeakReference<MMAdView>(adView);
		}

		/**
		 * Process incoming messages
		 */
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_REFRESH_BANNER: {
				if (mmAdViewRef != null) {
					MMAdView adView = mmAdViewRef.get();
					if (adView != null) {
						// Each handled message loads a new ad and queues the next one. A single
						// sendEmptyMessage therefore starts a loop that repeats every 20 seconds
						// until onPause removes it or the view is gone.
						adView.getAd();
						sendEmptyMessageDelayed(MSG_REFRESH_BANNER, TIME_TO_REFRESH_IN_MILLIS);
					}
				}
				break;
			}
			}
		}

		/**
		 * Pause ad refreshes
		 */
		public void onPause() {
			removeMessages(MSG_REFRESH_BANNER);
		}

		/**
		 * Resume ad refreshes
		 */
		public void onResume() {
			sendEmptyMessage(MSG_REFRESH_BANNER);
		}
	}

}
