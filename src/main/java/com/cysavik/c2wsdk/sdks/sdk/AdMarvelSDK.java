/*
 * Runs the AdMarvel ad network inside the shared Sdk lifecycle. On resume it parses the
 * comma-separated banner and interstitial site ids from the static config, then either requests an
 * interstitial or places a banner in the layout the caller names. A failed request removes the id
 * it used and retries with the next one. When interstitials run out it falls back to banners, and
 * when banners run out it passes control to the next network through SDKTarget. Once a banner is
 * shown, a one-shot 20-second timer requests a new one; expanding the ad suspends both resume and
 * pause.
 */
package com.cysavik.c2wsdk.sdks.sdk;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.admarvel.android.ads.AdMarvelView;
import com.cysavik.c2wsdk.beans.SdkConfig;
import com.cysavik.c2wsdk.sdks.SDKTarget;
import com.cysavik.c2wsdk.sdks.SDKTargetCallback;
import com.cysavik.c2wsdk.sdks.Sdk;
import com.cysavik.c2wsdk.utils.C2WLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AdMarvelSDK extends Sdk implements AdMarvelView.AdMarvelViewListener, AdMarvelInterstitialAds.AdMarvelInterstitialAdListener
{
    private String TAG = "SDK-AdMarvelDK";
    
    /**
     * Static and overwritten on every getInstance call, even when the instance already exists, so
     * the config passed most recently is the one all methods read.
     */
    static SdkConfig sdkConfig = null;
    private static AdMarvelSDK INSTANCE = null;

    private RelativeLayout smartView;
    protected int drawable_3 = com.cysavik.c2wsdk.R.drawable.cyan;
    /**
     * Holds the id of the latest banner request so onFailedToReceiveAd can remove exactly the id
     * that failed.
     */
    private String _siteIdBanner = "";
    /**
     * Holds the id of the latest interstitial request so onFailedToReceiveInterstitialAd can
     * remove that id from interstitialsId.
     */
    private String _siteIdInterstitial = "";
    /**
     * Partner id used for banner requests only when the config has no partner id.
     */
    private String _partnerId_Banner = "YOUR_ADMARVEL_PARTNER_ID";
    /**
     * Partner id used for interstitial requests only when the config has no partner id.
     */
    private String _partnerId = "YOUR_ADMARVEL_PARTNER_ID";
    /**
     * Set when the library reports that it launched this activity, so onCloseInterstitialAd can
     * finish it.
     */
    private AdMarvelActivity adMarvelActivity = null;
    private AdMarvelVideoActivity adMarvelVideoActivity = null;
    private AdMarvelView banner;
    private AdMarvelInterstitialAds interstitial;

    /**
     * Set true by onExpand and false by onClose; while true, onResume and onPause skip their ad
     * work so an expanded ad is not torn down or replaced.
     */
    private boolean isAdExpanded;

    /**
     * At most one pending refresh: scheduleTimeThread cancels any existing timer before it creates
     * a new one.
     */
    private Timer requestIntervalTimer;
    /**
     * 20 * 1000 = 20000 ms, the delay before a shown banner is refreshed.
     */
    private final int REQUEST_INTERVAL = 20 * 1000;

    /**
     * lista de banners disponibles
     */
    private List<String> bannersId;

    /**
     * lista de intersticiales disponibles
     */
    private List<String> interstitialsId;

    /**
     * Creates the singleton on the first call and replaces the static config on every call.
     */
    public static AdMarvelSDK getInstance(SdkConfig sdk)
    {
        if (INSTANCE == null)
        {
            INSTANCE = new AdMarvelSDK();
        }
        sdkConfig = sdk;
        return INSTANCE;
    }

    @Override
    protected int getDrawable()
    {
        return drawable_3;
    }

    @Override
    protected int getIdSdk()
    {
        // Identifier this network passes to SDKTarget.nextSdk and sendLogEvent.
        return 7;
    }

    @Override
    protected void init()
    {
        setInitialized(true);
    }


    @Override
    protected void onResume(SDKTargetCallback cActivity, Activity act, int idLay, int idM)
    {
        setCurrectActivity(cActivity);
        setActivity(act);
        setIdLayout(idLay);
        setIdMain(idM);

        // When an ad is expanded the lists are not rebuilt and no new request starts, so the
        // expanded ad stays in place.
        if (!isAdExpanded)
        {
            // Blank entries are dropped but kept entries are not trimmed: "a,,b " gives the list
            // ["a", "b "].
            String[] bId = sdkConfig.getBannerIds().split(",");
            String[] iId = sdkConfig.getInterstitialIds().split(",");

                // Rebuilt on every non-expanded resume, so ids removed after earlier failures
                // become available again.
                bannersId = new ArrayList<String>();
                for (String id : bId)
                {
                    if (id != null && id.trim().length() > 0)
                    {
                        bannersId.add(id);
                    }
                }

                interstitialsId = new ArrayList<String>();
                for (String id : iId)
                {
                    if (id != null && id.trim().length() > 0)
                    {
                        interstitialsId.add(id);
                    }
                }

            if (!isInitialized())
            {
                init();
            }
            // An interstitial is tried only when the config allows it and SDKTarget has not yet
            // marked one as shown; otherwise the banner path runs.
            if (sdkConfig!=null && sdkConfig.getOnlyBanners()==0) {
                if (SDKTarget.getInstance().interstitialShowed) {
                    callBanner();
                } else {
                    callInterstitial();
                }
            }
            else {
                callBanner();
            }
        }
    }
    @Override
    protected void onStop()
    {
        C2WLog.e(TAG, "onStop");
    }

    @Override
    protected void onKeyUp(int keyCode, KeyEvent event)
    {
    }

    @Override
    protected void onBackPressed()
    {
    }


    @Override
    protected void onPause()
    {
        // The timer is cancelled even while expanded, so no refresh can fire after pause.
        cancelTimer();

        if (!isAdExpanded)
        {
            try
            {
                AdMarvelView.pause(activity, null, banner);
                if (banner != null)
                {
                    banner.destroy();
                    banner.invalidate();
                    banner.postInvalidate();
                    banner.setVisibility(View.INVISIBLE);
                    if (smartView != null)
                    {
                        smartView.removeView(banner);
                    }
                }
                // With banner null, getAd skips its request, so a refresh queued before the pause
                // does nothing.
                banner = null;
                if (interstitial != null)
                {
                    interstitial = null;
                }
            }
            catch(Exception e)
            {
                C2WLog.e(TAG, "Error: "+e.getStackTrace().toString());
            }
        }
    }

    /**
     * Requests the first remaining interstitial id on the UI thread, or falls back to callBanner
     * when no ids remain. The result arrives through the interstitial listener methods below.
     */
    protected void callInterstitial()
    {
        try
        {
            if (activity != null)
            {
                if (interstitial != null)
                {
                    interstitial = null;
                }

                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (interstitialsId.size() > 0)
                        {
                            interstitial = new AdMarvelInterstitialAds(activity, 0, 7499117, 0x00ff00, 0);
                            AdMarvelInterstitialAds.setListener(AdMarvelSDK.this);
                            AdMarvelInterstitialAds.setEnableClickRedirect(true);
                            Map<String, Object> targetParams = new HashMap<String, Object>();
                            // The head of the list is always the next id to try, because failures
                            // remove the id that was used.
                            _siteIdInterstitial = interstitialsId.get(0);

                            // The config partner id takes priority, and the default partner id is
                            // used only when the config value is null.
                            if (sdkConfig!=null && sdkConfig.getPartnerId()!=null) {
                                interstitial.requestNewInterstitialAd(activity, targetParams, sdkConfig.getPartnerId(), _siteIdInterstitial, activity);
                            }
                            else {
                                interstitial.requestNewInterstitialAd(activity, targetParams, _partnerId, _siteIdInterstitial, activity);
                            }

                        }
                        else
                        {
                            callBanner();
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
            C2WLog.e(TAG, "error: "+e.getMessage());
        }
    }

    /**
     * Finds the container view by idLayout and, if it exists, replaces its contents with a fresh
     * AdMarvelView on the UI thread, then requests an ad. If the container is missing, nothing is
     * requested.
     */
    protected void callBanner()
    {
        try
        {
            if (interstitial != null)
            {
                interstitial = null;
            }
            smartView = (RelativeLayout) activity.findViewById(idLayout);
            if (smartView != null)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Clears the container so a banner left by an earlier call or another
                        // network does not stay beside the new one.
                        smartView.removeAllViews();
                        banner = new AdMarvelView(activity);
                        banner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        banner.setListener(AdMarvelSDK.this);
                        banner.setDisableAnimation(true);
                        banner.setEnableAutoScaling(true);
                        banner.setEnableClickRedirect(true);
                        // The new view is not added to the container here; onReceiveAd adds it
                        // once an ad arrives.
                        getAd();
                    }});
            }
        }
        catch (Exception e)
        {
            C2WLog.e(TAG, "error: "+e.getMessage());
        }
    }

    /**
     * Cancels the pending refresh so the clicked ad is not replaced while the user acts on it.
     */
    @Override
    public void onClickAd(AdMarvelView adView, String url)
    {
        C2WLog.e(TAG, "onClickAd");
        cancelTimer();
    }

    @Override
    public void onClose()
    {
        C2WLog.e(TAG, "onClose");
        isAdExpanded = false;
        // Restarts the refresh cycle that onExpand or onClickAd cancelled.
        scheduleTimeThread();
    }

    @Override
    public void onExpand()
    {
        C2WLog.e(TAG, "onExpand");
        cancelTimer();
        isAdExpanded = true;
    }

    /**
     * Drops the failed id and tries the next one. With ids [a, b], a failing leaves [b] and b is
     * requested; if b then fails, the list is empty and the next network is called.
     */
    @Override
    public void onFailedToReceiveAd(AdMarvelView adView, int errorCode, AdMarvelUtils.ErrorReason errorReason)
    {
        C2WLog.i(TAG, "onFailedToReceiveAd : " + errorCode + " --> " + errorReason.name());
        // List.remove(Object) removes only the first equal entry, so an id listed twice in the
        // config is tried again.
        bannersId.remove(_siteIdBanner);
        if (bannersId.size() > 0)
        {
            callBanner();
        }
        else
        {
            SDKTarget.getInstance().nextSdk(getIdSdk(), idLayout, idMain);
        }
    }

    /**
     * Adds the banner to the container unless it is already a child, shows it, starts the refresh
     * timer and logs event "0". Refreshes reuse the same view, so later loads find it already
     * attached.
     */
    @Override
    public void onReceiveAd(AdMarvelView adView)
    {
        C2WLog.e(TAG, "onReceiveAd");
        try
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (smartView != null)
                    {
                        boolean addToView = true;
                        for (int i = 0; i < smartView.getChildCount(); i++)
                        {
                            View child = smartView.getChildAt(i);
                            if (child == banner)
                            {
                                addToView = false;
                                break;
                            }
                        }
                        if (addToView)
                        {
                            smartView.addView(banner);
                            banner.focus();
                        }
                    }
                    // The refresh timer starts only when a callback is present.
                    if (currectActivity != null)
                    {
                        currectActivity.showAd();
                        scheduleTimeThread();
                    }
                }
            });
            // Sent from the calling thread right away, without waiting for the posted runnable to
            // run.
            SDKTarget.getInstance().sendLogEvent("0", this.getIdSdk());
        }
        catch (Exception e)
        {
            C2WLog.e(TAG, "error: "+e.getMessage());
        }
    }

    @Override
    public void onRequestAd(AdMarvelView adView)
    {
        C2WLog.e(TAG, "onRequestAd");
    }


    /**
     * Shared by every timer. It calls getAd, which requests a new ad into the existing banner view
     * instead of building a new one.
     */
    private Runnable TimerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            getAd();
        }
    };

    /**
     * Programa un thread que dispara un cierto suceso despues de un cierto tiempo
     */
    private void scheduleTimeThread()
    {
        cancelTimer();
        requestIntervalTimer = new Timer();
        requestIntervalTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // TimerTask runs on the Timer's background thread, so the request is posted back
                // to the UI thread.
                activity.runOnUiThread(TimerRunnable);
            }
        }, REQUEST_INTERVAL);
    }

    private void cancelTimer()
    {
        if (requestIntervalTimer != null)
        {
            requestIntervalTimer.cancel();
            requestIntervalTimer.purge();
            // Nulling the field lets later calls see that no timer is pending.
            requestIntervalTimer = null;
        }
    }

    /**
     * Requests a banner for the first remaining id, or hands control to the next network when the
     * list is empty. The target parameter map is always empty.
     */
    private void getAd()
    {
        try
        {
            Map<String, Object> targetParams = new HashMap<String, Object>();

            if (bannersId.size() == 0)
            {
                SDKTarget.getInstance().nextSdk(getIdSdk(), idLayout, idMain);
            }
            else
            {
                _siteIdBanner = bannersId.get(0);
                // After onPause nulls the banner, this check turns a late timer or callback into a
                // no-op.
                if (banner != null && activity != null)
                {
                    if (sdkConfig!=null && sdkConfig.getPartnerId()!=null) {
                        banner.requestNewAd(targetParams, sdkConfig.getPartnerId(), _siteIdBanner, activity);
                    }
                    else {
                        banner.requestNewAd(targetParams, _partnerId_Banner, _siteIdBanner, activity);
                    }
                }
            }
        }
        catch(Exception e)
        {
            C2WLog.e(TAG, "Error getAd: "+e.getStackTrace().toString());
        }
    }

    // Interstitial listener interface impl
    @Override
    public void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity videoActivity)
    {
        C2WLog.e(TAG, "onAdMarvelVideoActivityLaunched");
        // Stored so onCloseInterstitialAd can finish the video activity when no regular ad
        // activity is recorded.
        adMarvelVideoActivity = videoActivity;
    }

    @Override
    public void onAdmarvelActivityLaunched(AdMarvelActivity marvelActivity)
    {
        C2WLog.e(TAG, "onAdmarvelActivityLaunched");
        adMarvelActivity = marvelActivity;
    }

    @Override
    public void onClickInterstitialAd(String adUrl)
    {
        C2WLog.e(TAG, "onClickInterstitialAd");
    }

    @Override
    public void onCloseInterstitialAd()
    {
        C2WLog.e(TAG, "onCloseInterstitialAd");
        // Only one activity is finished per close, and the regular ad activity is checked first.
        if (adMarvelActivity != null)
        {
            adMarvelActivity.finish();
            adMarvelActivity = null;
        }
        else if (adMarvelVideoActivity != null)
        {
            adMarvelVideoActivity.finish();
            adMarvelVideoActivity = null;
        }
    }

    @Override
    public void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String publisherId, int errorCode, AdMarvelUtils.ErrorReason errorReason)
    {
        C2WLog.e(TAG, "onFailedToReceiveInterstitialAd : " + publisherId + " " + errorCode + " --> " + errorReason.name());
        // Same removal pattern as banners, but an empty list falls back to banners instead of the
        // next network.
        interstitialsId.remove(_siteIdInterstitial);
        if (interstitialsId.size() > 0)
        {
            callInterstitial();
        }
        else
        {
            callBanner();
        }
    }

    @Override
    public void onReceiveInterstitialAd(final AdMarvelUtils.SDKAdNetwork sdkAdNetwork, final String publisherid, final AdMarvelAd adMarvelAd)
    {
        C2WLog.e(TAG, "onReceiveInterstitialAd");
        try
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // A response that arrives after onPause or callBanner has cleared the
                    // interstitial is not displayed.
                    if (interstitial == null)
                    {
                        return;
                    }
                    // Setting this flag makes later resumes go straight to banners.
                    SDKTarget.getInstance().interstitialShowed = true;
                    SDKTarget.getInstance().sendLogEvent("1", getIdSdk());
                    interstitial.displayInterstitial(activity, sdkAdNetwork, publisherid, adMarvelAd);
                }
            });
        }
        catch (Exception e)
        {
            C2WLog.e(TAG, "error: "+e.getMessage());
        }
    }

    @Override
    public void onRequestInterstitialAd()
    {
        C2WLog.e(TAG, "onRequestInterstitialAd");
    }
}
