/*
 * Builds the steps of an image-video-html campaign in rotation. Each next() call wraps the current
 * counter in a new AdStep, advances the counter and fills the step as image banner (1), video spot
 * (2) or html spot (3). Any other value, or 3 without a web page, restarts the rotation on the
 * banner. getTask and getDelay switch on the counter that next() leaves behind, so they describe
 * the step just built: the banner reports a BANNER_IMPACT impression, the html spot releases the
 * video banner and leaves the spot, and the video spot has no task.
 */
package com.cysavik.c2wsdk.strategies.adsteps;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cysavik.c2wsdk.beans.Campana;
import com.cysavik.c2wsdk.constants.C2WSDKIntentConstants;
import com.cysavik.c2wsdk.sdk.C2WSDK;
import com.cysavik.c2wsdk.utils.FileUtils;

import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Strategy para progresion de campaña de IMAGEN-VIDEO-HTML
 */
public class ImagenVideoHtmlStrategy extends AdStepsStrategy {

    @Override
    public AdStep next() {
        // The step gets the counter before it is advanced, while the switch uses the advanced
        // value; a counter of 0 becomes 1 and builds the banner.
        step = new AdStep(activity, context, layouts, campana, i);
        i++;

        switch(i) {

            case 3 : // Html spot
                if(campana.getWebAmpliada() != null) {
                    step.setAd(true);
                    step.setAdSpot(true);
                    step.setHtmlSpot(true);
                    step.avoidImpression();
                    step.setContent("htmlSpotView", campana, true);
                    // The break sits inside the check, so a campaign without a web page falls
                    // through into the restart and shows the banner instead.
                    break;
                }
            // Reached for a counter outside 1 to 3, or for step 3 without a page. Autoplay is
            // turned off so the restarted banner does not schedule openAds again, and the banner
            // timer of the context is cancelled before falling into the banner case.
            default: // Fin de la secuencia: se reinicia y se continua con el banner
                reset();
                autoplay = false;
                context.timerBanner.cancel();
            case 1: // Banner
                step.setAd(true);
                step.setAdBanner(true);
                step.setImageBanner(true);

                Bitmap bitmap;

                // The cast needs getFileStream to return a FileInputStream for the banner file in
                // the campaign folder.
                FileInputStream fin = (FileInputStream) FileUtils.getFileStream(activity.getApplicationContext(), ".CysaVikSDK-Campaigns", campana.getBanner());

				try {
					bitmap = BitmapFactory.decodeStream(fin);
				} catch (OutOfMemoryError err) {
					return null;
				}

                //Seteamos el contenido.
                step.setContent("imageBannerView", bitmap);

                // Agregamos el delay correspondiente para abrir los anuncios
                if (autoplay && campana.getFirstDelay()>0) {
                    // This runs only while autoplay is on and the first delay is positive; with a
                    // first delay of 3000, openAds runs 3000 ms after this banner is built, on a
                    // new Timer thread.
                    TimerTask ttTask = new TimerTask() {
                        @Override
                        public void run() {
                            context.openAds();
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(ttTask, campana.getFirstDelay());
                }
                break;

            case 2: // Video spot
                step.setAd(true);
                step.setAdSpot(true);
                step.setVideoSpot(true);
                //Seteamos el contenido.
                step.setContent("videoSpotView", campana, true);
                break;
        }
        return step;
    }

    @Override
    public TimerTask getTask() {
        final int campanaId = campana.getIdCampana();
        TimerTask timerTask = null;

        switch (i) {

            default: // Impression banner-imagen
                // No task is made while isRepeating() is true. Otherwise, with a first delay of 0,
                // the task also lets a new banner be shown.
                if(!isRepeating())
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (campana.getFirstDelay() == 0) {
                                synchronized (C2WSDK.canShowNewBanner) {
                                    C2WSDK.canShowNewBanner = true;
                                }
                            }
                            // manda impresion de es frame del banner
                            Intent request = new Intent(C2WSDKIntentConstants.SDK_WEB_SERVICES);
                            // The impression is a broadcast to the web-services action carrying
                            // method code 1004, the campaign id and the event ordinal.
                            request.putExtra("wsMethod", "1004");
                            request.putExtra("campaign", campanaId);
                            request.putExtra("campaignEvent", Campana.EVENT.BANNER_IMPACT.ordinal());
                            sendBroadcast(request);
                        }
                    };
                break;

            case 2: // Impression video spot
                // The video spot gets no task, so null is returned.
                break;

            case 3: // Impression html spot
                // No task is made when the campaign has no web page or interrupt is set.
                if(campana.getWebAmpliada() != null && !interrupt) {
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            context.canShowVideoBanner = true;
                            context.exitSpotTask();
                        }
                    };
                }
                break;
        }

        return timerTask;
    }

    @Override
    public int getDelay() {
        switch(i) {
            case 3:
                // The html spot lasts the last delay, or 10000 ms when it is 0. Every other step
                // uses the first delay, so a first delay of 0 gives 5000.
                return (campana.getLastDelay() == 0) ? 10000 : campana.getLastDelay();

            default:
                return (campana.getFirstDelay() == 0) ? 5000 : campana.getFirstDelay();
        }
    }
}
