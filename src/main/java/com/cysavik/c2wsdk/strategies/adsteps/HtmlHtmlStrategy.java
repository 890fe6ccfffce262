/*
 * Steps an HTML campaign between a web banner and an expanded web spot. next() builds an AdStep
 * with the current counter i, increments i, then fills the step according to the new value. At 1
 * it shows the banner, and at 2 it shows the spot when the campaign has an expanded URL. Any other
 * value reports a spot impact, calls reset(), which sets i back to 1, and shows the banner again.
 * getTask and getDelay read i as next() left it, so their results match the step just returned.
 */
package com.cysavik.c2wsdk.strategies.adsteps;

import android.content.Intent;

import com.cysavik.c2wsdk.beans.Campana;
import com.cysavik.c2wsdk.constants.C2WSDKIntentConstants;
import com.cysavik.c2wsdk.sdk.C2WSDK;

import java.util.TimerTask;

public class HtmlHtmlStrategy extends AdStepsStrategy {

    public HtmlHtmlStrategy() {
        super();
    }

    @Override
    public AdStep next() {
        // The step is built with i before the increment, so its impression setting depends on the
        // previous value.
        step = new AdStep(activity, context, layouts, campana, i);

        i++;

        switch (i) {
            case 2:
                // With no expanded URL the break is skipped, and control falls through default
                // into case 1, so the banner is shown again after reset().
                if (campana.getWebAmpliada() != null) {
                    step.setAd(true);
                    step.setAdSpot(true);

                    step.setHtmlSpot(true);
                    step.setContent("htmlSpotView", campana, true);
                    context.setPlaying(true);
                    break;
                }
            default:
                // Only a campaign with an expanded URL reports SPOT_IMPACT, sent on a new
                // background thread.
                if (campana.getWebAmpliada() != null) {
                    //El anuncio Spot web es automatico. Indicamos que podemos mostrar otro banner.
                    context.canShowVideoBanner = true;

                    Intent msgIntent = new Intent(C2WSDKIntentConstants.SDK_WEB_SERVICES);
                    msgIntent.putExtra("wsMethod", "1004");
                    msgIntent.putExtra("campaign", this.campana.getIdCampana());
                    msgIntent.putExtra("campaignEvent", Campana.EVENT.SPOT_IMPACT.ordinal());
                    sendBroadcast(msgIntent);
                }

                // reset() sets i to 1 and marks the strategy as repeating, so getTask will not
                // create the banner impact task again. Control then falls through into case 1.
                reset();
                // Tras reiniciar, se vuelve a mostrar el banner
            case 1:
                // With no banner URL, next() returns null even after reset(), so callers must
                // handle null.
                if (campana.getWeb() == null) {
                    return null;
                }

                step.setAd(true);
                step.setAdBanner(true);
                step.setHtmlBanner(true);

                String url = campana.getWeb();

                //string a manipular
                if (context.lastBanner != null) {
                    // When the last shown banner began with this URL, the reload is marked with
                    // auto=false. For example, 'a/b' becomes 'a/b?&auto=false', and 'a/b?x=1'
                    // becomes 'a/b?x=1&auto=false'.
                    if (context.lastBanner.startsWith(url)) {
                        if (!url.contains("?")) {
                            url = url + "?";
                        }

                        // Esto hay que cambiarlo. Es posible que tengamos ya un parametro llamado "auto"
                        url = url + "&auto=false";
                    }
                }

                step.setContent("htmlBannerView", url);
                break;
        }

        return step;
    }

    @Override
    public TimerTask getTask() {
        TimerTask task = null;

        // The id is copied into a final local so the anonymous tasks can use it.
        final int campanaId = campana.getIdCampana();

        switch (i) {
            case 1:
                // The banner impact is sent only for the first showing; after reset() repeating is
                // true and no task is returned.
                if (!isRepeating()) {
                    task = new TimerTask() {

                        @Override
                        public void run() {
                            Intent msgIntent = new Intent(C2WSDKIntentConstants.SDK_WEB_SERVICES);
                            msgIntent.putExtra("wsMethod", "1004");
                            msgIntent.putExtra("campaign", campanaId);
                            msgIntent.putExtra("campaignEvent", Campana.EVENT.BANNER_IMPACT.ordinal());
                            sendBroadcast(msgIntent);

                            // Indicamos que podemos mostrar publicidad de banner
                            synchronized (C2WSDK.canShowNewBanner) {
                                C2WSDK.canShowNewBanner = true;
                            }
                        }
                    };
                }
                break;
            case 2:
                task = new TimerTask() {

                    @Override
                    public void run() {
                        // interrupt lets the caller cancel the automatic exit from the spot after
                        // the task is already scheduled.
                        if (!interrupt) {
                            //El anuncio Spot web es automatico. Indicamos que podemos mostrar otro banner.
                            context.canShowVideoBanner = true;

                            context.exitSpotTask();
                        }
                    }
                };
                break;
            default:
                break;
        }

        return task;
    }

    @Override
    public int getDelay() {
        int step = this.i;
        int delay = 0;

        switch (step) {
            case 2:
                // Spot steps use the campaign's last delay and all other steps its first delay.
                // They fall back to 20000 and 2000 when the campaign is null or the value is not
                // positive.
                delay = (this.campana != null && this.campana.getLastDelay() > 0) ? this.campana.getLastDelay() : 20000;
                break;
            default:
                delay = (this.campana != null && this.campana.getFirstDelay() > 0) ? this.campana.getFirstDelay() : 2000;
                break;
        }

        return delay;
    }
}
