/*
 * Runs Google Mobile Ads inside the shared Sdk lifecycle. On resume it reads optional banner and
 * interstitial unit ids and a per-screen banner size from the config's JSON, then loads either an
 * interstitial or a banner into the caller's layout. An interstitial that fails or is not ready
 * falls back to a banner, and a banner that fails passes control to the next network through
 * SDKTarget. It logs event "0" when a banner loads, "1" when an interstitial shows, and "2" on
 * clicks or when the app is left.
 */
package com.cysavik.c2wsdk.sdks.sdk;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.cysavik.c2wsdk.beans.SdkConfig;
import com.cysavik.c2wsdk.sdks.SDKTarget;
import com.cysavik.c2wsdk.sdks.SDKTargetCallback;
import com.cysavik.c2wsdk.sdks.Sdk;
import com.cysavik.c2wsdk.utils.C2WLog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONException;
import org.json.JSONObject;

public class AdMobSDK extends Sdk {

    private String TAG = "SDK-"+AdMobSDK.class.getSimpleName();

    /**
     * Static and replaced on every getInstance call, so all methods read the most recent config.
     */
    static SdkConfig sdkConfig=null;
    private static AdMobSDK INSTANCE=null;
    private RelativeLayout smartView;
    /**
     * Reset to BANNER on every resume, then possibly changed by the "ss" config entry.
     */
    private AdSize adSize;
    protected int drawable_3 = com.cysavik.c2wsdk.R.drawable.cyan;
    /**
     * Default unit ids that are kept unless the JSON config supplies "ii" or "bi".
     */
    String interstitialKey="YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
    String bannerKey="YOUR_ADMOB_BANNER_UNIT_ID";

    AdView banner;
    InterstitialAd interstitial;
    public static AdMobSDK getInstance(SdkConfig sdk){
        if (INSTANCE==null){
            INSTANCE=new AdMobSDK();
        }
        sdkConfig=sdk;
        return INSTANCE;
    }

    @Override
    protected int getDrawable() {
        return drawable_3;
    }

    @Override
    protected int getIdSdk() {
        // Identifier this network passes to SDKTarget.nextSdk and sendLogEvent.
        return 6;
    }

    @Override
    protected void init() {
        setInitialized(true);
    }


    @Override
    protected void onResume(SDKTargetCallback cActivity, Activity act, int idLay, int idM) {
        setCurrectActivity(cActivity);
        setActivity(act);
        setIdLayout(idLay);
        setIdMain(idM);

        // The reset keeps a size chosen for an earlier screen from carrying over.
        adSize = AdSize.BANNER;
        if (sdkConfig!=null && sdkConfig.getJsonConfig()!=null) {
            try {
                JSONObject jObject=new JSONObject(sdkConfig.getJsonConfig());
                if (jObject.has("bi")) {
                    bannerKey=jObject.getString("bi");
                }
                if (jObject.has("ii")) {
                    interstitialKey=jObject.getString("ii");
                }


                if (jObject.has("ss")) {
                    // With "ss" = "0,3,1" and idScreen 1, the entry is "3", which gives
                    // SMART_BANNER. With idScreen 3 the array is too short and BANNER stays. Codes
                    // other than 0-3, or entries with spaces such as " 3", also leave BANNER.
                    String[] bannerSizesForScreen = jObject.getString("ss").split(",");
                    int idScreen=SDKTarget.getInstance().idScreen;
                    if (bannerSizesForScreen!=null && bannerSizesForScreen.length>idScreen) {
                        String size=bannerSizesForScreen[idScreen];
                        if (size!=null) {
                                if ("0".equals(size)) {
                                    adSize=AdSize.BANNER;
                                }
                                else if ("1".equals(size)) {
                                    adSize=AdSize.LARGE_BANNER;
                                }
                                else if ("2".equals(size)) {
                                    adSize=AdSize.MEDIUM_RECTANGLE;
                                }
                                else if ("3".equals(size)) {
                                    adSize=AdSize.SMART_BANNER;
                                }
                        }
                    }
                }

            }
            catch (JSONException ex) {
                // Keys read before the error keep their new values, and the remaining keys keep
                // their defaults.
                C2WLog.e(TAG,"Error decoding json config "+sdkConfig.getJsonConfig());
            }
        }


        if (!isInitialized()) {
            init();
        }

        // An interstitial is tried only when the config allows it and none has been shown yet;
        // otherwise a banner loads.
        if (sdkConfig!=null && sdkConfig.getOnlyBanners()==0) {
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
        // Destroys and detaches the banner, then nulls both ads, so the next resume always starts
        // with new ad objects.
        if (banner != null) {
            banner.destroy();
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

    /**
     * Builds a new InterstitialAd on each call and starts an asynchronous load. The listener then
     * shows the ad or falls back to callBanner, and an exception while setting up also falls back
     * to a banner.
     */
    protected void callInterstitial(){


        try {
            if (activity != null) {
                if (interstitial != null) {
                    interstitial = null;
                }

                interstitial = new InterstitialAd(activity);
                // Set the ad unit ID for the interstitial.
                interstitial.setAdUnitId(interstitialKey);
                interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        C2WLog.i(TAG, "Ad interstitial request failed : ");
                        // A failed interstitial leads to a banner from this network rather than to
                        // the next network.
                        callBanner();
                    }

                    @Override
                    public void onAdLoaded() {
                        C2WLog.e(TAG, "onAdLoaded");
                        try {
                            // Shown only when the load actually completed; otherwise a banner is
                            // loaded instead.
                            if (interstitial!=null && interstitial.isLoaded()){

                                interstitial.show();
                                // The flag makes later resumes skip interstitials.
                                SDKTarget.getInstance().interstitialShowed = true;
                                SDKTarget.getInstance().sendLogEvent("1", getIdSdk());
                            } else {
                                callBanner();
                            }
                        }
                        catch (Exception e)
                        {
                            C2WLog.e(TAG, "error: "+e.getMessage());
                        }


                    }

                    @Override
                    public void onAdClosed() {
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                        // Leaving the app from the interstitial is logged with the same event "2"
                        // as a banner click.
                        SDKTarget.getInstance().sendLogEvent("2", getIdSdk());
                    }
                });
                AdRequest adRequest = new AdRequest.Builder().build();

                // Start loading the interstitial in the background.
                interstitial.loadAd(adRequest);

            }
        }
        catch (Exception e)
        {
            C2WLog.e(TAG, "error: "+e.getMessage());
            callBanner();
        }


    }

    /**
     * Needs the container found by idLayout; if it is missing, nothing loads. It clears the
     * container, builds a new AdView with the current unit id and adSize, and starts a load.
     * Success attaches and shows the view, and failure or an exception hands off to the next
     * network.
     */
    protected void callBanner() {
        try {
            if (interstitial != null) {
                interstitial = null;
            }

            smartView = (RelativeLayout) activity.findViewById(idLayout);
            if (smartView != null) {
                smartView.removeAllViews();
                banner = new AdView(activity);
                banner.setAdUnitId(bannerKey);
                banner.setAdSize(adSize);
                banner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A direct click on the view logs event "2", the same event
                        // onAdLeftApplication sends.
                        SDKTarget.getInstance().sendLogEvent("2", getIdSdk());
                    }
                });
                banner.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        C2WLog.i(TAG, "Ad request failed : ");
                        // There is only one banner unit id, so a failure goes straight to the next
                        // network with no retry.
                        SDKTarget.getInstance().nextSdk(getIdSdk(), idLayout, idMain);
                    }

                    @Override
                    public void onAdLoaded() {
                        C2WLog.e(TAG, "onAdLoaded");
                        try {
                            // The view is added only if it is not already a child of the
                            // container, then the callback is told an ad is ready.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (smartView != null) {
                                        boolean addToView = true;
                                        for (int i = 0; i < smartView.getChildCount(); i++) {
                                            View child = smartView.getChildAt(i);
                                            if (child == banner) {
                                                addToView = false;
                                                break;
                                            }
                                        }
                                        if (addToView) {
                                            smartView.addView(banner);
                                        }
                                    }
                                    if (currectActivity != null) {
                                        currectActivity.showAd();
                                    }

                                }
                            });
                            // Sent right away, without waiting for the posted runnable to run.
                            SDKTarget.getInstance().sendLogEvent("0", getIdSdk());
                        } catch (Exception e) {
                            C2WLog.e(TAG, "error: " + e.getMessage());
                        }

                    }
                    public void onAdLeftApplication () {
                        super.onAdLeftApplication();
                        SDKTarget.getInstance().sendLogEvent("2", getIdSdk());

                    }
                    public void onAdOpened() {
                        super.onAdOpened();
                    }
                    public void onAdClosed() {
                        super.onAdClosed();
                    }
                });
                // This local string shadows the adSize field; the layout params come from this
                // fixed text, not from the chosen AdSize.
                String adSize = "{320,50}";
                banner.setLayoutParams(getLayoutParams(adSize));

                AdRequest adRequest = new AdRequest.Builder().build();
                banner.loadAd(adRequest);

            }
        } catch (Exception e) {
            C2WLog.e(TAG, "error: " + e.getMessage());
            SDKTarget.getInstance().nextSdk(getIdSdk(), idLayout, idMain);
        }
    }



}
