/*
 * Builds the steps of a video-video campaign. next() wraps the current counter in a new AdStep,
 * advances it and fills the step as video banner (1) or video spot (2); any other value calls
 * reset() and shows the video banner again. getTask sends a BANNER_IMPACT broadcast for banner
 * steps and then allows a new banner, and getDelay gives 2000 ms throughout.
 */
package com.cysavik.c2wsdk.strategies.adsteps;

import android.content.Intent;

import com.cysavik.c2wsdk.beans.Campana;
import com.cysavik.c2wsdk.constants.C2WSDKIntentConstants;
import com.cysavik.c2wsdk.sdk.C2WSDK;

import java.util.TimerTask;

/**
 * Strategy para progresion de campaña de VIDEO-VIDEO
 */
public class VideoVideoStrategy extends AdStepsStrategy {

    @Override
    public AdStep next() {
        step = new AdStep(activity, context, layouts, campana, i);
        i++;

        switch(i) {
            default: // Fin de la secuencia: se reinicia y se continua con el video banner
                reset();
                // On restart, a campaign without video yields null rather than a banner; a counter
                // of exactly 1 skips this check.
                if(campana.getVideo() == null) return null;
            case 1: // Video banner
                step.setAd(true);
                step.setAdBanner(true);
                step.setVideoBanner(true);
                step.setContent("videoBannerView", campana);
                break;

            case 2: // Video spot
                // Without a video there is no spot step, and null is returned.
                if(campana.getVideo() == null) return null;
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
    public TimerTask getTask(){
        final int campanaId = campana.getIdCampana();
        TimerTask timerTask = null;

        switch (i) {
            default: // Impression video banner
                // No task on repeats. Otherwise canShowNewBanner is set only after the impression
                // broadcast is sent.
                if(!isRepeating())
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // manda impresion de es frame del banner
                            Intent request = new Intent(C2WSDKIntentConstants.SDK_WEB_SERVICES);
                            request.putExtra("wsMethod", "1004");
                            request.putExtra("campaign", campanaId);
                            request.putExtra("campaignEvent", Campana.EVENT.BANNER_IMPACT.ordinal());
                            sendBroadcast(request);
                            synchronized (C2WSDK.canShowNewBanner) {
                                C2WSDK.canShowNewBanner = true;
                            }
                        }
                    };
                break;

            case 2: // Impression video spot
                // The video spot has no task, so null is returned.
                break;
        }
        return timerTask;
    }

    @Override
    public int getDelay() {
        switch(i){
            default:
                return 2000;
        }
    }
}
