package com.cysavik.c2wsdk.strategies.adsteps;

import android.app.Activity;
import android.content.Intent;

import com.cysavik.c2wsdk.beans.Campana;
import com.cysavik.c2wsdk.sdk.C2WSDK;
import com.cysavik.c2wsdk.sdk.CampanaImpacts;
import com.cysavik.c2wsdk.sdk.CysaVikComponentBase;
import com.cysavik.c2wsdk.strategies.Strategy;

import java.util.Map;
import java.util.TimerTask;

/**
 * Walks a campaign through numbered steps. i holds the step, next builds the step's AdStep, and
 * getTask and getDelay time it.
 */
public abstract class AdStepsStrategy implements Strategy {

    public AdStepsStrategy() {
        super();
    }

    protected CysaVikComponentBase context;
    public int i = -1;
    public boolean interrupt;
    protected Map layouts;
    protected Campana campana;
    protected boolean autoplay = true;
    private boolean repeating;
    protected AdStep step;
    protected Activity activity;

    /**
     * parameters must be, in order: Campana, Activity, CysaVikComponentBase and the view Map.
     */
    @Override
    public void init(Object... parameters) {
        campana = (Campana) parameters[0];
        activity = (Activity) parameters[1];
        context = (CysaVikComponentBase) parameters[2];
        layouts = (Map) parameters[3];
        reinit();
    }

    /**
     * Ends a cycle and sets the step back to 1 with repeating on, so the banner shows again
     * without its impact task.
     */
    protected void reset() {
        this.i = 1;
        this.setRepeating(true);

        // Indicamos que podemos mostrar publicidad de banner
        synchronized (C2WSDK.canShowNewBanner) {
            C2WSDK.canShowNewBanner = true;
        }

        // mandamos el resultado del proceso de la ejecución de la publicidad, ya sea para el vídeo, la imagen o lo que sea;
        C2WSDK.sbAdFinished();
    }

    public void reinit() {
        i = 0;
    }

    /**
     * Step 10 falls through to default in next, so the cycle ends and the banner is shown again
     * without autoplay.
     */
    public void reshow() {
        i = 10;
        this.setRepeating(true);
        autoplay = false;

        // Indicamos que podemos mostrar publicidad de banner
        synchronized (C2WSDK.canShowNewBanner) {
            C2WSDK.canShowNewBanner = true;
        }
    }

    public abstract AdStep next();

    public abstract int getDelay();

    public abstract TimerTask getTask();

    public boolean isRepeating() {
        return repeating;
    }

    public void setRepeating(boolean repeating) {
        this.repeating = repeating;
    }

    /**
     * Impact reporting runs off the calling thread, so it also works from UI callbacks.
     */
    protected void sendBroadcast(final Intent intent) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                CampanaImpacts impact = new CampanaImpacts();
                impact.execute(intent.getExtras());
            }
        }).start();
    }
}
