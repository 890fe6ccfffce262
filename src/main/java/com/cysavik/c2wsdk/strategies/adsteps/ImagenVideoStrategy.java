/*
 * Builds the steps of an image-video campaign. next() wraps the current counter in a new AdStep,
 * advances it and fills the step as image banner (1) or video spot (2); any other value calls
 * reset() and shows the banner again. getTask reports a BANNER_IMPACT impression for the banner
 * step and then lets a new banner be shown, while getDelay gives 2000 ms for every step.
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
import java.util.TimerTask;

/**
 * Strategy para progresion de campaña de IMAGEN-VIDEO
 */
public class ImagenVideoStrategy extends AdStepsStrategy {

    @Override
    public AdStep next() {
        step = new AdStep(activity, context, layouts, campana, i);
        i++;

        switch(i) {
            default: // Fin de la secuencia: se reinicia y se continua con el banner
                reset();
            case 1: // Banner
                step.setAd(true);
                step.setAdBanner(true);
                step.setImageBanner(true);

                Bitmap bitmap;

                FileInputStream fin = (FileInputStream) FileUtils.getFileStream(activity.getApplicationContext(), ".CysaVikSDK-Campaigns", campana.getBanner());

				try {
					// If decoding runs out of memory, next() returns null instead of a step
					// without image.
					bitmap = BitmapFactory.decodeStream(fin);
				} catch (OutOfMemoryError err) {
					return null;
				}

                //Seteamos el contenido.
                step.setContent("imageBannerView", bitmap);

                break;

            case 2: // Spot
                // A campaign without video yields no spot step, so null is returned.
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
    public TimerTask getTask() {
        final int campanaId = campana.getIdCampana();
        TimerTask timerTask = null;

        switch (i) {
            default: // Fin de la secuencia: se reinicia y se continua con el banner
                // getTask also calls reset() when the counter is outside 1 and 2, then builds the
                // same banner task as step 1.
                reset();
            case 1: // Impression banner
                // No task while isRepeating() is true. Otherwise the broadcast carries method code
                // 1004, the campaign id and the BANNER_IMPACT ordinal, and canShowNewBanner is set
                // only after it is sent.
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

            case 2: // Impression ad
                // The spot step gets no task, so null is returned.
                break;
        }

        return timerTask;
    }

    @Override
    public int getDelay() {
        switch(i){
            default:
                // Every counter value gets the same 2000 ms delay.
                return 2000;
        }
    }
}
