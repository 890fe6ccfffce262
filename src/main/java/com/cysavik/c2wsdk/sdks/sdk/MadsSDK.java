/*
 * Runs the Mads network either as an overlay interstitial followed by an inline banner, or as a
 * banner alone. onResume stores the host callback, activity and layout ids, then picks the path
 * from the shared SdkConfig and SDKTarget's interstitialShowed flag. Interstitial outcomes such as
 * close, no ad, error or an exception fall through to callBanner. Banner failures hand the slot to
 * the next network through SDKTarget.nextSdk. Both ad views share the container looked up by
 * idLayout, which each call empties before adding its own view.
 */
package com.cysavik.c2wsdk.sdks.sdk;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.MadsAdView.MadsAdView;
import com.adgoji.mraid.adview.AdViewCore;
import com.adgoji.mraid.jsbridge.listeners.AdExpandListener;
import com.cysavik.c2wsdk.R;
import com.cysavik.c2wsdk.beans.SdkConfig;
import com.cysavik.c2wsdk.sdks.SDKTarget;
import com.cysavik.c2wsdk.sdks.SDKTargetCallback;
import com.cysavik.c2wsdk.sdks.Sdk;
import com.cysavik.c2wsdk.service.ConnectorManager;
import com.cysavik.c2wsdk.utils.C2WLog;

public class MadsSDK extends Sdk {
	private static MadsSDK INSTANCE;

	public static MadsSDK getInstance(SdkConfig _sdkConfig) {
		if (null == INSTANCE) {
			INSTANCE = new MadsSDK();
		}

		// The config is overwritten on every call, even when the instance already exists, so the
		// most recent caller's config drives the next onResume.
		sdkConfig = _sdkConfig;
		return INSTANCE;
	}

	private String TAG = "SDK-" + MadsSDK.class.getSimpleName();

	protected int drawable = R.drawable.cyan;

	@Override
	protected int getDrawable() {
		return drawable;
	}

	@Override
	protected int getIdSdk() {
		return 8;
	}

	private RelativeLayout smartView;

	@Override
	protected void init() {
		setInitialized(true);
	}

	@Override
	protected void onResume(SDKTargetCallback cActivity, Activity act, int idLay, int idM) {
		try {
			setCurrectActivity(cActivity);
			setActivity(act);
			setIdLayout(idLay);
			setIdMain(idM);
			if (!isInitialized()) {
				init();
			}
			// The interstitial is tried only when the config is present, getOnlyBanners() is 0 and
			// no interstitial has been shown yet. A null config means banners only.
			if (sdkConfig != null && sdkConfig.getOnlyBanners() == 0) {
				if (SDKTarget.getInstance().interstitialShowed) {
					callBanner();
				} else {
					callInterstitial();
				}
			} else {
				callBanner();
			}
		} catch (Exception e) {
			// Any exception while choosing or starting an ad is reported, and the slot is passed
			// to the next network.
			ConnectorManager.notificarExcepcion(e);
			SDKTarget.getInstance().nextSdk(getIdSdk(), idLayout, idMain);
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
		C2WLog.i(TAG, "onBackPressed ");
	}

	@Override
	protected void onPause() {
		if (banner != null) {
			banner.stopLoading();
			banner.invalidate();
			banner.postInvalidate();
			banner.setVisibility(android.view.View.INVISIBLE);
			if (smartView != null) {
				smartView.removeView(banner);
			}
		}
		// Nulling the fields lets the next onResume build new views.
		banner = null;

		if (interstitial != null) {
			interstitial.stopLoading();
			interstitial = null;
		}
	}

	MadsAdView banner, interstitial;
	static SdkConfig sdkConfig;
	String interstitialKey = "YOUR_MADS_INTERSTITIAL_ZONE_ID";
	String bannerKey = "YOUR_MADS_BANNER_ZONE_ID";

	protected void callInterstitial() {

		try {

			if (activity != null) {
				smartView = (RelativeLayout) activity.findViewById(idLayout);
				if (smartView != null) {
					// Emptying the container first drops whatever banner or overlay was there, so
					// only one Mads view is shown at a time.
					smartView.removeAllViews();

					if (interstitial != null) {
						interstitial = null;
					}
					interstitial = new MadsAdView(activity, interstitialKey);

					AdViewCore.OnAdDownload onad;
					interstitial.setMadsAdType("overlay");
					interstitial.useCloseButton(true);

					// The close button can be null at this point, so end() binds the same listener
					// again once the ad has downloaded.
					Button btn = interstitial.getCloseButton();
					if (btn != null) {
						btn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								callBanner();
							}
						});
					}
					interstitial.setAdExpandListener(new AdExpandListener() {

						@Override
						public void onExpand() {
							C2WLog.i(TAG, "onExpand ");
						}

						@Override
						public void onClose() {
							C2WLog.i(TAG, "onClose ");
							callBanner();
						}
					});
					onad = new AdViewCore.OnAdDownload() {

						@Override
						public void noad(AdViewCore sender) {
							C2WLog.i(TAG, "noad ");
							callBanner();
						}

						@Override
						public void error(AdViewCore sender, String error) {
							C2WLog.i(TAG, "error ");
							callBanner();
						}

						@Override
						public void end(AdViewCore sender) {
							C2WLog.i(TAG, "end ");
							Button btn = ((MadsAdView) sender)
									.getCloseButton();
							if (btn != null) {
								btn.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										callBanner();
									}
								});

							}
						}

						@Override
						public void begin(AdViewCore sender) {
							C2WLog.i(TAG, "begin ");
						}

					};
					interstitial.setOnAdDownload(onad);
					interstitial.update();
					smartView.addView(interstitial);
				}
			}
		} catch (Exception e) {
			C2WLog.e(TAG, "error: " + e.getMessage());
			callBanner();
		}

	}

	protected void callBanner() {
		try {

			// Dropping the interstitial reference and then emptying the container removes any
			// overlay before the banner takes its place. A null activity throws here and is
			// handled by moving to the next network.
			if (interstitial != null) {
				interstitial = null;
			}

			smartView = (RelativeLayout) activity.findViewById(idLayout);
			if (smartView != null) {
				smartView.removeAllViews();

				banner = new MadsAdView(activity, bannerKey);

				AdViewCore.OnAdDownload onad;

				banner.setMadsAdType("inline");
				banner.setUpdateTime(20);

				onad = new AdViewCore.OnAdDownload() {

					@Override
					public void noad(AdViewCore sender) {
						// Unlike the interstitial, a banner with no fill or an error ends this
						// network's turn instead of retrying.
						C2WLog.i(TAG, "noad ");
						SDKTarget.getInstance().nextSdk(getIdSdk(),
								idLayout, idMain);
					}

					@Override
					public void error(AdViewCore sender, String error) {
						C2WLog.i(TAG, "error ");
						SDKTarget.getInstance().nextSdk(getIdSdk(),
								idLayout, idMain);
					}

					@Override
					public void end(AdViewCore sender) {
						C2WLog.i(TAG, "end ");
					}

					@Override
					public void begin(AdViewCore sender) {
						C2WLog.i(TAG, "begin ");
					}

				};

				banner.setOnAdDownload(onad);
				banner.update();
				smartView.addView(banner);
			}
		} catch (Exception e) {
			C2WLog.e(TAG, "error: " + e.getMessage());
			SDKTarget.getInstance().nextSdk(getIdSdk(), idLayout, idMain);
		}

	}
}
