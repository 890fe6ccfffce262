/*
 * Builds the steps of a video-video-html campaign. next() wraps the current counter in a new
 * AdStep, advances it and fills the step as video banner (1), video spot (2) or html spot (3);
 * other values restart on the video banner with autoplay off. When the campaign has no web page,
 * step 3 calls next() again, which replaces the step field with the restarted banner step. getTask
 * and getDelay switch on the counter next() leaves. The banner sends BANNER_IMPACT, and the html
 * spot releases the video banner, leaves the spot and sends SPOT_IMPACT.
 */
package com.cysavik.c2wsdk.strategies.adsteps;

import android.content.Intent;

import com.cysavik.c2wsdk.beans.Campana;
import com.cysavik.c2wsdk.constants.C2WSDKIntentConstants;
import com.cysavik.c2wsdk.sdk.C2WSDK;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Strategy para progresion de campañas de tipo VIDEO-VIDEO-HTML
 */
public class VideoVideoHtmlStrategy extends AdStepsStrategy {

    @Override
    public AdStep next() {
        step = new AdStep(activity, context, layouts, campana, i);
        i++;

        switch(i) {

            default: // Fin de la secuencia: se reinicia y se continua con el video banner
                reset();
                // Autoplay is switched off on restart so the restarted banner never schedules
                // openAds.
                autoplay = false;
            case 1: // Video banner
                step.setAd(true);
                step.setAdBanner(true);
                step.setVideoBanner(true);
                step.setContent("videoBannerView", campana);

                // Agregamos el delay correspondiente para el spot
                if (autoplay && campana.getFirstDelay() > 0) {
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

            case 3 : // Html spot
                if(campana.getWebAmpliada() != null) {
                    step.setAd(true);
                    step.setAdSpot(true);
                    step.setHtmlSpot(true);
                    step.avoidImpression();
                    step.setContent("htmlSpotView", campana, true);
                    break;
                }
                // Sin html se pasa al siguiente paso, que queda como paso actual
                next();
                break;
        }
        return step;
    }

    @Override
    public TimerTask getTask() {
        final int campanaId = campana.getIdCampana();
        TimerTask timerTask = null;

        switch (i) {

            default: // Impression video banner
                // On repeats no task is made and a new banner is allowed at once. Otherwise the
                // task reports the impression and allows a new banner only when the first delay is
                // 0.
                if(isRepeating()) {
                    synchronized (C2WSDK.canShowNewBanner) {
                        C2WSDK.canShowNewBanner = true;
                    }
                }else{
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (campana.getFirstDelay() == 0) {
                                C2WSDK.canShowNewBanner = true;
                            }
                            // manda impresion de es frame del banner
                            Intent request = new Intent(C2WSDKIntentConstants.SDK_WEB_SERVICES);
                            request.putExtra("wsMethod", "1004");
                            request.putExtra("campaign", campanaId);
                            request.putExtra("campaignEvent", Campana.EVENT.BANNER_IMPACT.ordinal());
                            sendBroadcast(request);
                        }
                    };
                }
                break;

            case 2: // Impression video spot
                break;

            case 3: // Impression html spot
                // Without a web page no task is made for the html step.
                if(campana.getWebAmpliada() != null) {
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            context.canShowVideoBanner = true;
                            context.exitSpotTask();
                            // After leaving the spot, the html step reports SPOT_IMPACT rather
                            // than the banner event.
                            Intent request = new Intent(C2WSDKIntentConstants.SDK_WEB_SERVICES);
                            request.putExtra("wsMethod", "1004");
                            request.putExtra("campaign", campanaId);
                            request.putExtra("campaignEvent", Campana.EVENT.SPOT_IMPACT.ordinal());
                            sendBroadcast(request);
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
                // The html spot lasts the last delay or 10000 ms when it is 0; other steps use the
                // first delay or 5000 ms.
                return (campana.getLastDelay() == 0) ? 10000 : campana.getLastDelay();

            default:
                return (campana.getFirstDelay() == 0) ? 5000 : campana.getFirstDelay();
        }
    }
}
