/*
 * Describes one visual state of an ad and applies it to the screen. The setters set flags saying
 * which ad containers, and which banner, spot or full surfaces in image, video or HTML form,
 * should show. apply() turns each flag into VISIBLE or GONE on the view found by name in the
 * layout map, then may report one impression for the campaign. setContent loads a bitmap, a video
 * file or a web page into a named view, choosing how by the view's runtime type. All view work is
 * handed to the activity's UI thread with runOnUiThread, and map() can swap the layout map before
 * that work runs.
 */
package com.cysavik.c2wsdk.strategies.adsteps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.cysavik.c2wsdk.R;
import com.cysavik.c2wsdk.beans.Campana;
import com.cysavik.c2wsdk.constants.C2WSDKIntentConstants;
import com.cysavik.c2wsdk.sdk.ANeManager;
import com.cysavik.c2wsdk.sdk.C2WSDK;
import com.cysavik.c2wsdk.sdk.CampanaImpacts;
import com.cysavik.c2wsdk.sdk.CysaVikComponentBase;
import com.cysavik.c2wsdk.service.ConnectorManager;
import com.cysavik.c2wsdk.utils.C2WLog;
import com.cysavik.c2wsdk.utils.FileUtils;

import java.util.Map;

public class AdStep {

    /**
     * Supplies the shared playing state, banner timer and last banner URL that the callbacks below
     * read and change.
     */
    private CysaVikComponentBase context;
    private Activity activity;

    /**
     * Each flag drives one or more named views in apply(); a null flag is shown as GONE.
     */
    private Boolean imageBanner = false;
    private Boolean videoBanner = false;
    private Boolean htmlBanner = false;
    private Boolean imageSpot = false;
    private Boolean videoSpot = false;
    private Boolean htmlSpot = false;
    private Boolean imageFull = false;
    private Boolean videoFull = false;
    private Boolean htmlFull = false;
    private Boolean ad = false;
    private Boolean adBanner = false;
    private Boolean adSpot = false;

    private Map<String, View> views;

    private Campana campaign;

    /**
     * Decides whether apply() reports an impression. The constructor's step argument sets it, and
     * avoidImpression turns it off.
     */
    private boolean launchImpression;

    public AdStep(Activity nActivity, CysaVikComponentBase nContext, Map<String, View> layoutMap, Campana campana, int step) {
        super();
        this.activity = nActivity;
        this.context = nContext;
        this.views = layoutMap;

        this.campaign = campana;

        // A step value of 4 suppresses the impression; any other value, including 0, leaves it on.
        if (step == 4) {
            avoidImpression();
        } else {
            this.launchImpression = true;
        }
    }

    public void avoidImpression() {
        this.launchImpression = false;
    }

    public void map(Map<String, View> layoutMap) {
        this.views = layoutMap;
    }

    /**
     * Each setVisibility call queues its own UI runnable. The views change in this order, but
     * after apply() returns when it is called off the UI thread.
     */
    public void apply() {
        setVisibility("adView", getVisibility(ad));
        setVisibility("adBannerView", getVisibility(adBanner));
        setVisibility("adSpotView", getVisibility(adSpot));

        // The rvideo containers follow the same video banner and video spot flags as
        // videoBannerView and videoSpotView below.
        setVisibility("rvideoAd", getVisibility(videoBanner));
        setVisibility("rvideoAdAmp", getVisibility(videoSpot));
        // Only a video spot may rotate with the sensor; every other state locks the screen to
        // portrait.
        activity.setRequestedOrientation(videoSpot ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setVisibility("rwebAdAmp", getVisibility(htmlSpot));

        setVisibility("imageBannerView", getVisibility(imageBanner));
        setVisibility("videoBannerView", getVisibility(videoBanner));
        setVisibility("htmlBannerView", getVisibility(htmlBanner));

        setVisibility("imageSpotView", getVisibility(imageSpot));
        setVisibility("videoSpotView", getVisibility(videoSpot));
        setVisibility("htmlSpotView", getVisibility(htmlSpot));

        setVisibility("imageFullView", getVisibility(imageFull));
        setVisibility("videoFullView", getVisibility(videoFull));
        setVisibility("htmlFullView", getVisibility(htmlFull));

        // Disparamos las IMPRESSIONS
        if (campaign != null) {
            if (launchImpression) {

                Campana.EVENT imp = null;

                // Banner takes priority over spot, and spot over full. With imageBanner false and
                // videoSpot true the event is SPOT_IMPRESSION. With both a banner flag and a spot
                // flag set, only BANNER_IMPRESSION is sent.
                if (imageBanner || videoBanner || htmlBanner) { // Si tenemos alguna imagen del banner, disparamos la impression
                    imp = Campana.EVENT.BANNER_IMPRESSION;
                } else if (imageSpot || videoSpot || htmlSpot) { // Si tenemos algun otro elemento del anuncio, tambien
                    imp = Campana.EVENT.SPOT_IMPRESSION;
                } else if (imageFull || videoFull || htmlFull) { // Si el ad se está replegando, tambien
                    imp = Campana.EVENT.FULL;
                }

                // Mandamos la impression
                if (imp != null) {
                    // The Intent is never broadcast; it only collects extras, whose Bundle is
                    // handed to CampanaImpacts. The event travels as its ordinal, so reordering
                    // Campana.EVENT changes the value sent.
                    Intent msgIntent = new Intent(C2WSDKIntentConstants.SDK_WEB_SERVICES);
                    msgIntent.putExtra("wsMethod", "1004");
                    msgIntent.putExtra("campaign", this.campaign.getIdCampana());
                    msgIntent.putExtra("campaignEvent", imp.ordinal());
                    CampanaImpacts impact = new CampanaImpacts();
                    impact.execute(msgIntent.getExtras());
                } else {
                    // Reached when impressions are on but no surface flag is set; the state is
                    // reported as an exception instead of sent as an impression.
                    ConnectorManager.notificarExcepcion(new IllegalArgumentException("IMPRESSION descontrolada"));
                }
            }
        }
    }

    /**
     * Non-expanded form, which selects the banner variant of each view type.
     */
    public void setContent(String viewName, Object resource) {
        setContent(viewName, resource, false);
    }

    /**
     * The expected resource type follows the view found: a Bitmap for an ImageView and a Campana
     * for a VideoView. For a WebView it is a URL String when ampliado is false and a Campana when
     * it is true. A mismatch throws ClassCastException inside the runnable.
     */
    public void setContent(final String viewName, final Object resource, final boolean ampliado) {

        try {
            // runOnUiThread runs the runnable at once when already on the UI thread and queues it
            // otherwise, so the catch below sees its exceptions only in the first case.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The view is looked up when the runnable runs, so a map() call made before
                    // then takes effect.
                    View view = views.get(viewName);

                    if (view == null) {
                        C2WLog.e("AdStep", "view not available");
                    } else if (view instanceof ImageView) {
                        ((ImageView) view).setImageBitmap((Bitmap) resource);
                    } else if (view instanceof VideoView) {
                        final Campana campana = (Campana) resource;

                        if (!ampliado) {
                            VideoView videoAd = (VideoView) view;
                            // The banner video plays the campaign's banner file from the
                            // .CysaVikSDK-Campaigns directory; the expanded branch below plays its
                            // video file instead.
                            String filePath = FileUtils.getFilePath(activity.getApplicationContext(), ".CysaVikSDK-Campaigns", campana.getBanner());
                            videoAd.setVideoPath(filePath);
                            videoAd.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                                @Override
                                public boolean onError(MediaPlayer mp, int what, int extra) {
                                    // On a playback error the banner timer is cancelled. If
                                    // banners were blocked, the banner slot is reopened and the
                                    // ANeManager counter i is reset to 0, so another banner can be
                                    // scheduled.
                                    if (context.timerBanner != null) {
                                        context.timerBanner.cancel();
                                    }
                                    if (C2WSDK.canShowNewBanner == false) {
                                        C2WSDK.canShowNewBanner = true;
                                        ANeManager.getINSTANCE().i = 0;
                                    }
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setTitle(context.getResources().getString(R.string.video_error_title));
                                    builder.setMessage(context.getResources().getString(R.string.video_error_message));
                                    builder.setPositiveButton(context.getResources().getString(R.string.Done), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int arg1) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.setCancelable(true);
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                    // Returning true marks the error as handled, so VideoView
                                    // shows no error dialog of its own and does not call a
                                    // completion listener.
                                    return true;
                                }
                            });
                            videoAd.start();
                        } else {
                            try {
                                String filePath = FileUtils.getFilePath(activity.getApplicationContext(), ".CysaVikSDK-Campaigns", campana.getVideo());

                                final VideoView videoAmp = (VideoView) view;

                                // Playing is set to true before the video starts. Any exception in
                                // this block, including one from the path lookup, leaves playing
                                // false.
                                context.setPlaying(true);
                                C2WSDK.sbWinningMoney(false);

                                videoAmp.setVideoPath(filePath);

                                videoAmp.start();
                            } catch (Exception e) {
                                context.setPlaying(false);
                            }
                        }
                    } else if (view instanceof WebView) {
                        if (!ampliado) {
                            ((WebView) view).loadUrl((String) resource);
                        } else {
                            Campana cam = (Campana) resource;

                            // An expanded page is loaded only when nothing is playing and the
                            // campaign has an expanded URL; otherwise this branch does nothing.
                            if (!context.isPlaying() && cam != null && cam.getWebAmpliada() != null) {
                                try {
                                    context.setPlaying(true);

                                    ((WebView) view).loadUrl(cam.getWebAmpliada());
                                    C2WSDK.sbWinningMoney(false);
                                } catch (Exception e) {
                                    // On failure the video banner is allowed again and the spot
                                    // task is ended, so the ad flow does not stay in the spot.
                                    C2WLog.e(context.TAG, "ChatsActivity --> mostrarPublicidadWeb: " + e.getMessage());
                                    context.canShowVideoBanner = true;

                                    context.exitSpotTask();
                                }
                            }
                        }
                    } else {
                        C2WLog.e("AdStep", "unknown view type");
                    }
                }
            });
        } catch (Exception e) {
            C2WLog.e("AdStep", e.toString());
        }
    }

    private void setVisibility(String viewName, int visibility) {
        // A name missing from the map yields null, which the overload below skips.
        setVisibility(views.get(viewName), visibility);
    }

    private void setVisibility(final View view, final int visibility) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (view != null) {
                    view.setVisibility(visibility);
                }

                // Any playing VideoView is paused whenever its visibility is set, even to VISIBLE,
                // so a video started before apply() stops.
                if (view instanceof VideoView) {
                    try {
                        if (((VideoView) view).isPlaying()) {
                            ((VideoView) view).pause();
                        }
                    } catch (IllegalStateException e) {
                        C2WLog.i("CysaVik - AdStep", "Illegal video state catched");
                    }
                }

                // Records the banner web view's current URL in context.lastBanner unless it is
                // about:blank. A null URL also passes the check and clears lastBanner.
                // HtmlHtmlStrategy compares this value with the next banner URL.
                if (view != null && view.getId() == R.id.webAd && view instanceof WebView) {

                    String newURL = ((WebView) view).getUrl();

                    if (!"about:blank".equals(newURL)) {
                        context.lastBanner = newURL;
                    }

                }
            }
        });
    }

    private int getVisibility(Boolean visible) {
        // A null flag is treated as false, so an unset flag yields GONE.
        if (visible == null) {
            visible = false;
        }

        return visible ? View.VISIBLE : View.GONE;
    }

    /**
     * The setters only record state; nothing changes on screen until apply().
     */
    public final void setImageBanner(Boolean imageBanner) {
        this.imageBanner = imageBanner;
    }

    public final void setVideoBanner(Boolean videoBanner) {
        this.videoBanner = videoBanner;
    }

    public final void setHtmlBanner(Boolean htmlBanner) {
        this.htmlBanner = htmlBanner;
    }

    public final void setImageSpot(Boolean imageSpot) {
        this.imageSpot = imageSpot;
    }

    public final void setVideoSpot(Boolean videoSpot) {
        this.videoSpot = videoSpot;
    }

    public final void setHtmlSpot(Boolean htmlSpot) {
        this.htmlSpot = htmlSpot;
    }

    public final void setImageFull(Boolean imageFull) {
        this.imageFull = imageFull;
    }

    public final void setVideoFull(Boolean videoFull) {
        this.videoFull = videoFull;
    }

    public final void setHtmlFull(Boolean htmlFull) {
        this.htmlFull = htmlFull;
    }

    public final void setAd(Boolean ad) {
        this.ad = ad;
    }

    public final void setAdBanner(Boolean adBanner) {
        this.adBanner = adBanner;
    }

    public final void setAdSpot(Boolean adSpot) {
        this.adSpot = adSpot;
    }

}
