/*
 * Runs one ad provider built on the Smart AdServer library: a full-screen interstitial or video
 * ad, falling back to a banner that reloads itself on a timer. getInstance keeps one shared
 * instance and resets the per-screen interstitialShowed and videoShowed flags when the screen
 * index changes. onResume reads the site, format and page ids from the JSON config over built-in
 * defaults. It then tries the interstitial on screens 2 to 4 and the banner elsewhere. Banner
 * failures go to SDKTarget.nextSdk. onPause cancels the refresh timer and detaches the
 * interstitial listener.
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
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.util.SASUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class HiMediaSDK extends Sdk {

	private String TAG = "SDK-HiMediaSDK";
	/**
	 * When true, every loadAd call uses fixed example ids in place of the configured ones.
	 */
	public static boolean USE_SAS_ID_EXAMPLE = false;
	public static int ID_SITE;
	public static int ID_BANNER;
	public static int ID_INTERSTICIAL;
	public static int ID_VIDEOBANNNER;
	protected int drawable_3 = R.drawable.rojo;
	SASBannerView banner;
	SASInterstitialView interstitial;
	private RelativeLayout smartView;
	public static int BANNER_INTERVAL = 0;
	public static int INTER_INTERVAL = 0;
	/**
	 * Delay in milliseconds between banner reloads: 10 * 1000 is 10 seconds.
	 */
	public static int WAITING_TIME =  (10 * 1000);
	Timer timer;
	private SASAdView.AdResponseHandler handlerResponse;

	private static HiMediaSDK INSTANCE = null;
	static SdkConfig sdkConfig = null;
	private static int tabIndexInstance;
	static boolean interstitialShowed = false;
	static boolean videoShowed = false;
	
	public static String CURRENT_PAGE = "";
	
	public static String idesRes[] = null;
	
	
	/**
	 * On the same screen as the previous call both flags become true, so a later callInterstitial
	 * asks for the video format. On a new screen both become false and the format is picked at
	 * random. tabIndexInstance starts at 0, so a first call on screen 0 takes the "same screen"
	 * branch.
	 */
	public static HiMediaSDK getInstance(SdkConfig sdk) {
		if(HiMediaSDK.INSTANCE == null) {
			HiMediaSDK.INSTANCE = new HiMediaSDK();
		}
		HiMediaSDK.sdkConfig = sdk;
		int currentTabIndex = SDKTarget.getInstance().idScreen;
		if(tabIndexInstance != currentTabIndex) {
			interstitialShowed = false;
			videoShowed = false;
		} else {
			interstitialShowed = true;
			videoShowed = true;
		}
		tabIndexInstance = currentTabIndex;
		return HiMediaSDK.INSTANCE;
	}

	@Override
	protected int getDrawable() {
		return drawable_3;
	}

	@Override
	protected int getIdSdk() {
		return 9;
	}

	@Override
	public void init() {
		// Runs only when the instance is not yet initialized, so after the first resume the flags
		// are driven by getInstance and the load handlers.
		interstitialShowed = false;
		videoShowed = false;
		setInitialized(true);
	}
    
	@Override
	protected void onResume(SDKTargetCallback cActivity, Activity act, int idLay, int idM) {
		this.setCurrectActivity(cActivity);
		this.setActivity(act);
		this.setIdLayout(idLay);
		this.setIdMain(idM);
		if(!this.isInitialized()) {
			this.init();
		}
		// The static ids are reset to their defaults on each resume, so values from an earlier
		// config do not leak into a config that omits a key.
		idesRes = null;
		ID_SITE = 62670;
		ID_BANNER = 10080;
		ID_INTERSTICIAL = 20663;
		ID_VIDEOBANNNER = 20663;
		if(sdkConfig != null && sdkConfig.getJsonConfig() != null){
			JSONObject jObject;
			try {
				jObject = new JSONObject(sdkConfig.getJsonConfig());
				if(jObject.has("is")) {
					ID_SITE = jObject.getInt("is");
				}
				if(jObject.has("ib")) {
					ID_BANNER = jObject.getInt("ib");
				}
				if(jObject.has("ii")) {
					ID_INTERSTICIAL = jObject.getInt("ii");
				}
				if(jObject.has("iv")) {
					ID_VIDEOBANNNER = jObject.getInt("iv");
				}
				if(jObject.has("res")) {
					// "res" must hold a string of comma-separated page ids, one per screen, read
					// by getIdBanner. Any other type throws, and the catch keeps whatever keys
					// were read before it.
					String resources = (String) jObject.get("res");
					idesRes = resources.split(",");
				}
			} catch (Exception e) {
				C2WLog.e(TAG, "Error decoding json config " + sdkConfig.getJsonConfig());
			}
		}
		
		if(sdkConfig != null && sdkConfig.getOnlyBanners() == 0) {
			int tabIndex = SDKTarget.getInstance().idScreen;
			// The interstitial is tried only on screens 2, 3 and 4; every other screen gets a
			// banner directly.
			if(tabIndex == 2 || tabIndex == 3 || tabIndex == 4) {
				if(SDKTarget.getInstance().interstitialShowed){
					callBanner();
				} else {
					this.callInterstitial();
				}
			} else {
				this.callBanner();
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
		// Nulling smartView also stops a pending banner success from adding the view or scheduling
		// another reload.
		if(banner != null){
			banner.invalidate();
			banner.postInvalidate();
			banner.setVisibility(View.INVISIBLE);
			if(smartView != null){
				smartView.removeAllViews();
			}
		}
		smartView = null;
		cleanTimer();
		// The listener is removed so that state events from the old interstitial cannot trigger
		// callBanner after the pause.
		if (interstitial != null) {
			interstitial.removeAllViews();
			interstitial.removeStateChangeListener(listenerStateChange);
		}
		interstitial = null;		
	}
	
	private boolean randomBoolean() {
        return Math.random() < 0.5;
    }
	
	private SASAdView.OnStateChangeListener listenerStateChange;
	private SASAdView.AdResponseHandler handlerInterstitialResponse;
	protected void callInterstitial(){
		try {
			if(activity != null) {
				interstitial = new SASInterstitialView(activity);
				CURRENT_PAGE = getIdBanner(); 
				listenerStateChange = new SASAdView.OnStateChangeListener() {
					
					@Override
					public void onStateChanged(SASAdView.StateChangeEvent state) {
						// Only state type 2 is handled: it starts the banner on the UI thread.
						// Other types are ignored.
						switch (state.getType()) {
						case 2:
							try {
								activity
								.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										callBanner();
									}
								});
							} catch (Exception e) {
								C2WLog.e(TAG, "error: "+ e.getMessage());
							}
							break;
						default:
							break;
						}
					}
				};
				interstitial.addStateChangeListener(listenerStateChange);
				int idAdFormat = ID_INTERSTICIAL;
				// With both flags false the format is a coin flip between video and interstitial.
				// If interstitialShowed is set it asks for video; if only videoShowed is set it
				// asks for the interstitial.
				if(interstitialShowed == false && videoShowed == false) {
					if(randomBoolean()){
						idAdFormat = ID_VIDEOBANNNER;
					}
				} else {
					if(interstitialShowed) {
						idAdFormat = ID_VIDEOBANNNER;
					}
				}
				// The chosen format is marked as tried before loading. With the default ids, which
				// are equal, the first comparison always matches, so only interstitialShowed is
				// set.
				if(idAdFormat == ID_INTERSTICIAL){
					interstitialShowed = true;
				} else if(idAdFormat == ID_VIDEOBANNNER) {
					videoShowed = true;
				}
				final int valId = idAdFormat;
				final SASInterstitialView loadingView = interstitial;
				handlerInterstitialResponse = new SASAdView.AdResponseHandler() {
					@Override
					public void adLoadingFailed(Exception paramException) {
						try {
							if(valId == ID_VIDEOBANNNER) {
								C2WLog.i(TAG,"falla adtriple video");
								videoShowed = true;
							} else if(valId == ID_INTERSTICIAL){
								C2WLog.i(TAG,"falla adtriple interstitial");
								interstitialShowed = true;
							}
							if(interstitial != loadingView) {
								return;
							}
							if(interstitial != null) {
								interstitial.removeAllViews();
								interstitial.removeStateChangeListener(listenerStateChange);
							}
							interstitial = null;
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(interstitialShowed && videoShowed) {
										callBanner();
									} else {
										callInterstitial();
									}
								}
							});
						} catch (Exception e) {
							C2WLog.e(TAG, "error: "+ e.getMessage());
						}
					}
					
					@Override
					public void adLoadingCompleted(SASAdElement paramSASAdElement) {
						if(valId == ID_VIDEOBANNNER) {
							C2WLog.i(TAG,"se recibe adtriple video");
						} else if(valId == ID_INTERSTICIAL) {
							C2WLog.i(TAG,"se recibe adtriple interstitial");
						}
						// Success marks both formats and SDKTarget's shared flag, so later resumes
						// skip straight to the banner.
						interstitialShowed = true;
						videoShowed = true;
						
						SDKTarget.getInstance().interstitialShowed = true;
						SDKTarget.getInstance().sendLogEvent("1", getIdSdk());
					}
				};
				if(USE_SAS_ID_EXAMPLE) {
					//Ads tests
					interstitial.loadAd(35176, "(news_activity)", 12167, true, "", handlerInterstitialResponse); 
				} else {
					interstitial.loadAd(ID_SITE, CURRENT_PAGE, idAdFormat, true, "M", handlerInterstitialResponse); 
				}
			}
		} catch (Exception e) {
			C2WLog.e(TAG, "error: "+ e.getMessage());
			callBanner();
		}
	}
	
	protected void callBanner()
	{

		try {
			if(activity != null) {
				smartView = (RelativeLayout) activity.findViewById(idLayout);
				if (smartView != null) {
					smartView.removeAllViews();
					banner = new SASBannerView(activity);
					CURRENT_PAGE = getIdBanner();
					
					// Full width, with a height of 50 converted to pixels for the current display;
					// the vertical placement comes from SDKTarget.BANNER_POSITION.
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,SASUtil.getDimensionInPixels(50, activity.getResources()));
		            layoutParams.addRule(SDKTarget.BANNER_POSITION);
		            banner.setLayoutParams(layoutParams);
		            handlerResponse = new SASAdView.AdResponseHandler() {
						
						@Override
						public void adLoadingFailed(Exception paramException) {
							// A failure cancels the refresh loop and moves on to the next
							// provider.
							cleanTimer();
							C2WLog.i(TAG,"falla adtriple banner "+paramException.getMessage());
							SDKTarget.getInstance().nextSdk(getIdSdk(),idLayout, idMain);
						}
						
						@Override
						public void adLoadingCompleted(SASAdElement paramSASAdElement) {
							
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
							C2WLog.i(TAG,"se recibe adtriple banner");
							SDKTarget.getInstance().sendLogEvent("0", getIdSdk());
							// Each success cancels any old timer and schedules callAd after
							// WAITING_TIME. That call reuses this handler, so loads repeat until
							// one fails or onPause clears smartView.
							cleanTimer();
							if (smartView == null) {
								return;
							}
							timer = new Timer();
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									callAd();
								}
							}, WAITING_TIME);
						}
					};
					// Any running loop is cancelled first, so a second callBanner cannot leave two
					// timers reloading the same banner.
					cleanTimer();
					callAd();
				}
			}
		} catch (Exception e) {
			C2WLog.e(TAG, "error: "+ e.getMessage());
			SDKTarget.getInstance().nextSdk(getIdSdk(),idLayout, idMain);
		}

	}
	
	/**
	 * Does nothing when no timer is set; afterwards timer is null, so a new one can be scheduled.
	 */
	private void cleanTimer() {
		if(timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	
	/**
	 * Also runs on the Timer thread for refreshes. With no banner it stops the timer, and
	 * exceptions are only logged, with no fallback.
	 */
	private void callAd() {
		try {
			if(banner != null){
				C2WLog.i(TAG,"calling ad");
				//Ads tests
				if(USE_SAS_ID_EXAMPLE) {
					banner.loadAd(35176, "(news_activity)", 15140, true, "M", handlerResponse);
				} else {
					banner.loadAd(ID_SITE, CURRENT_PAGE, ID_BANNER, true, "M", handlerResponse);
				}
			} else {
				if(timer != null) {
					cleanTimer();
				}
			}
		} catch (Exception e) {
			C2WLog.e(TAG, "error: "+ e.getMessage());
		}
	}
	
	/**
	 * Picks the page id for the current screen from the "res" list; an index past the end uses the
	 * first entry, so "a,b" on screen 3 gives "a". Without a list, screens 0 to 5 get the built-in
	 * id and any other screen gets "-1". A negative index throws, is caught and also leaves "-1".
	 */
	private String getIdBanner() {
		String res = "-1";
		int tabIndex = SDKTarget.getInstance().idScreen;
		if(idesRes != null && idesRes.length > 0) {
			try {
				if(idesRes.length > tabIndex) {
					res = idesRes[tabIndex];
				} else {
					res = idesRes[0];
				}
				
			} catch (Exception e) {
				C2WLog.e(TAG, "error: "+ e.getMessage());
			}
		} else {
			switch (tabIndex) {
				case 0:
					res = "488404";
					break;
				case 1:
					res = "488404";
					break;
				case 2:
					res = "488404";
					break;
				case 3:
					res = "488404";
					break;
				case 4:
					res = "488404";
					break;
				case 5:
					res = "488404";
					break;
			}
		}
		return res;
	}
}
