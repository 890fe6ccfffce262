/*
 * Runs one ad provider that shows a Google Mobile Ads interstitial first and falls back to a
 * banner, handing control to the next provider through SDKTarget.nextSdk when the banner fails. A
 * single shared instance comes from getInstance, and each call replaces the static config.
 * onResume stores the host activity, callback and layout ids, then reads the ad unit and banner
 * size from the JSON config. After that it starts either callInterstitial or callBanner. onPause
 * destroys the banner and drops both ad objects.
 */
package com.cysavik.c2wsdk.sdks.sdk;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.cysavik.c2wsdk.R;
import com.cysavik.c2wsdk.beans.SdkConfig;
import com.cysavik.c2wsdk.sdks.SDKTarget;
import com.cysavik.c2wsdk.sdks.SDKTargetCallback;
import com.cysavik.c2wsdk.sdks.Sdk;
import com.cysavik.c2wsdk.utils.C2WLog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSDK extends Sdk {
	
	private String TAG = "SDK-GoogleSDK";
	
	protected int drawable_3 = R.drawable.cyan;
	PublisherAdView banner;
	PublisherInterstitialAd interstitial;
    String publisherKey = "YOUR_AD_UNIT_ID";
	private RelativeLayout smartView;
	
	/**
	 * Static, so every getInstance caller shares one object; sdkConfig is overwritten on each
	 * call, so the latest config is the one used.
	 */
	private static GoogleSDK INSTANCE = null;
	static SdkConfig sdkConfig = null;
	
   	public static GoogleSDK getInstance(SdkConfig sdk) {
		if(GoogleSDK.INSTANCE == null) {
			GoogleSDK.INSTANCE = new GoogleSDK();
		}
		GoogleSDK.sdkConfig = sdk;
		return GoogleSDK.INSTANCE;
	}

	
	@Override
	protected int getDrawable() {
		return drawable_3;
	}

	@Override
	protected int getIdSdk() {
		// This value is passed to sendLogEvent and nextSdk to identify this provider.
		return 13;
	}

	@Override
	protected void init() {
		setInitialized(true);
	}

	@Override
	protected void onResume(SDKTargetCallback cActivity, Activity act, int idLay, int idM) {
		this.setCurrectActivity(cActivity);
		this.setActivity(act);
		this.setIdLayout(idLay);
		this.setIdMain(idM);
		// Reset on each resume so that a size chosen on an earlier screen is not kept when "ss" is
		// absent, too short or holds an unknown code.
		adSize = AdSize.BANNER;
		if(sdkConfig != null && sdkConfig.getJsonConfig() != null){
			JSONObject jObject;
			try {
				jObject = new JSONObject(sdkConfig.getJsonConfig());
				if(jObject.has("bi")) {
					publisherKey = jObject.getString("bi");
				}
				if(jObject.has("ss")) {
					// "ss" is a comma-separated list of size codes indexed by the current screen;
					// for "0,2,3" with idScreen 1 the code is "2", giving MEDIUM_RECTANGLE. A list
					// with no entry at idScreen leaves BANNER.
					String[] bannerSizesForScreen = jObject.getString("ss").split(",");
					int idScreen = SDKTarget.getInstance().idScreen;
					if(bannerSizesForScreen != null && bannerSizesForScreen.length > idScreen) {
						String size =bannerSizesForScreen[idScreen];
						if (size != null){
							if("0".equals(size)) {
								adSize = AdSize.BANNER;
							} else if("1".equals(size)) {
								adSize = AdSize.LARGE_BANNER;
							} else if("2".equals(size)) {
								adSize = AdSize.MEDIUM_RECTANGLE;
							} else if("3".equals(size)) {
								adSize = AdSize.SMART_BANNER;
							}
						}
					}
				}
			} catch (JSONException e) {
				C2WLog.e(TAG, "Error decoding json config " + sdkConfig.getJsonConfig());
			}
		}
		if(!this.isInitialized()) {
			this.init();
		}
		// The interstitial is tried only when onlyBanners is 0 and SDKTarget has not yet recorded
		// a shown interstitial; a null config goes straight to the banner.
		if(sdkConfig != null && sdkConfig.getOnlyBanners() == 0) {
			if(SDKTarget.getInstance().interstitialShowed){
				callBanner();
			} else {
				this.callInterstitial();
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
		// Destroys the banner and detaches it from its container, so the next resume builds a
		// fresh one.
		if(banner != null){
			banner.destroy();
			banner.invalidate();
			banner.postInvalidate();
			banner.setVisibility(View.INVISIBLE);
			if(smartView != null){
				smartView.removeView(banner);
			}
		}
		banner = null;
		if (interstitial != null) {
			interstitial = null;			
		}
	}

	
	/**
	 * Does nothing when no activity is set; any previous interstitial reference is replaced before
	 * a new request.
	 */
	protected void callInterstitial(){
		try {
			if(activity != null) {
				if (interstitial != null) {
					interstitial = null;			
				}
				interstitial = new PublisherInterstitialAd(activity);
				interstitial.setAdUnitId(publisherKey);
				interstitial.setAdListener(new AdListener() {

					@Override
					public void onAdFailedToLoad(int errorCode) {
						C2WLog.i(TAG, "Ad interstitial request failed : ");
						callBanner();
					}

					public void onAdLoaded()
					{
						C2WLog.e(TAG, "onAdLoaded");
						try {
							// Shows the ad only if this field still holds a loaded interstitial.
							// The shared interstitialShowed flag then makes later resumes go
							// directly to callBanner.
							if(interstitial != null && interstitial.isLoaded()){
								interstitial.show();
								SDKTarget.getInstance().interstitialShowed = true;
								
								SDKTarget.getInstance().sendLogEvent("1", getIdSdk());
							}else{
								callBanner();
							}
						} catch (Exception e) {
							C2WLog.e(TAG, "error: "+ e.getMessage());
						}
					}
					
					public void onAdClosed()
					{
						
					}
					
					public void onAdLeftApplication()
					{
						super.onAdLeftApplication();
						// Event "2" is the same code the banner sends on a click or when its ad
						// leaves the app.
						SDKTarget.getInstance().sendLogEvent("2", getIdSdk());
					}

				});
				
				PublisherAdRequest.Builder publisherAdRequestBuilder = new PublisherAdRequest.Builder();
				interstitial.loadAd(publisherAdRequestBuilder.build());
			}
		} catch (Exception e) {
			// Any exception while setting up the interstitial also falls back to the banner.
			C2WLog.e(TAG, "error: "+ e.getMessage());
			callBanner();
		}
	}
	
	
	private AdSize adSize;
	
	protected void callBanner()
	{

		try {
			if(interstitial != null) {
				interstitial = null;			
			}
			// A null activity throws here, and the catch below moves on to the next provider. A
			// missing container leaves no ad and no fallback.
			smartView = (RelativeLayout) activity.findViewById(idLayout);
			if (smartView != null) {
				smartView.removeAllViews();
				banner = new PublisherAdView(activity);
				banner.setAdUnitId(publisherKey);
				
				banner.setAdSizes(adSize);
				
				banner.setOnClickListener(new View.OnClickListener() {
					public void onClick(View paramView)
			        {
			            SDKTarget.getInstance().sendLogEvent("2", getIdSdk());
			        }
				});
				banner.setAdListener(new AdListener() {
					
					@Override
					public void onAdFailedToLoad(int errorCode) {
						// A failed banner load passes the same layout ids on to the next provider.
						C2WLog.i(TAG, "Ad request failed : " + errorCode);
						SDKTarget.getInstance().nextSdk(getIdSdk(),idLayout,idMain);
					}
					public void onAdLoaded()
					{
						C2WLog.e(TAG, "onAdLoaded");
						try {
							// Runs on the UI thread. The child scan adds the banner only once,
							// even if onAdLoaded fires again for the same view, and then asks the
							// callback to show the ad area.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (smartView != null) {
										boolean addToView = true;
										for(int i = 0; i < smartView.getChildCount(); i++){
											View child = smartView.getChildAt(i);
											if(child == banner) {
												addToView = false;
												break;
											}
										}
										if(addToView){
											smartView.addView(banner);
										}
									}
									if(currectActivity != null) {
										currectActivity.showAd();
									}
								}
							});
							// Logged right after the runnable is posted, without waiting for it to
							// run.
							SDKTarget.getInstance().sendLogEvent("0", getIdSdk());
						} catch (Exception e) {
							C2WLog.e(TAG, "error: "+ e.getMessage());
						}
					}

					
					public void onAdLeftApplication()
					{
						super.onAdLeftApplication();
						SDKTarget.getInstance().sendLogEvent("2", getIdSdk());
					}
					
					
					public void onAdOpened()
					{
						super.onAdOpened();
					}
					
					public void onAdClosed()
					{
						super.onAdClosed();
					}
					
				});

				// The fixed format string sets the layout params whatever adSize was chosen above.
				String adFormat = "{320,50}";
				banner.setLayoutParams(getLayoutParams(adFormat));
				
				PublisherAdRequest.Builder publisherAdRequestBuilder = new PublisherAdRequest.Builder();
				banner.loadAd(publisherAdRequestBuilder.build());
			
			}
		} catch (Exception e) {
			C2WLog.e(TAG, "error: "+ e.getMessage());
			SDKTarget.getInstance().nextSdk(getIdSdk(),idLayout, idMain);
		}

	}
}
