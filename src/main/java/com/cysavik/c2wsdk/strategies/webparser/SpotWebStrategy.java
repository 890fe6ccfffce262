/*
 * Loads the campaign's expanded web content into the expanded web view and shows it with its two
 * layouts. If the view was not visible before, it also moves the step sequence on and runs the
 * next step. It reports no event.
 */
package com.cysavik.c2wsdk.strategies.webparser;

import android.view.View;

import com.cysavik.c2wsdk.beans.Campana;
import com.cysavik.c2wsdk.constants.AppConstants;

import java.io.File;

public class SpotWebStrategy extends WebParserStrategy {

	@Override
	public boolean apply() throws Exception {
		
		// This is read before the view is made visible below. Only a change from hidden to shown
		// moves the steps on; a repeated apply just reloads.
		boolean needNextStep = (context.webAdAmp.getVisibility() != View.VISIBLE);

        if (campana!=null && campana.getWebAmpliada() != null) {
            // An offline HTML campaign whose link is missing or does not start with "http" loads
            // the local file FILE_CAMPANA/<nombre>/<webAmpliada> as a file URI. Any other case
            // loads webAmpliada as given.
            if (campana.getTipo().equals(Campana.TIPO.HTML_OFFLINE) && (getUrl() == null || !getUrl().startsWith("http"))) {
                File ampliado = new File(AppConstants.FILE_CAMPANA,
                        new StringBuilder(String.valueOf(campana.getNombre())).append("/")
                                .append(campana.getWebAmpliada()).toString());

                context.webAdAmp.loadUrl(ampliado.toURI().toString());
            } else {
                context.webAdAmp.loadUrl(campana.getWebAmpliada());
            }
        }

        // When there is no campaign or no expanded page, nothing is loaded, but the views are
        // still shown.
        context.webAdAmp.setVisibility(View.VISIBLE);
		context.rwebAdAmp.setVisibility(View.VISIBLE);
        context.lLayoutAdAmp.setVisibility(View.VISIBLE);

        if (needNextStep) {
			context.steps.next();
			context.steps.apply();
		}

        return true;
    }

    @Override
    public Campana.EVENT getEventDescription() {
        return null;
    }
}
