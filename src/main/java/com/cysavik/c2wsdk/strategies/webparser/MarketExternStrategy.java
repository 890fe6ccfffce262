/*
 * Opens the URI given to the constructor with a view intent and sets C2WSDK.needCheckCPD,
 * reporting MARKET_OPEN.
 */
package com.cysavik.c2wsdk.strategies.webparser;

import android.content.Intent;
import android.net.Uri;

import com.cysavik.c2wsdk.beans.Campana;
import com.cysavik.c2wsdk.sdk.C2WSDK;

public class MarketExternStrategy extends WebParserStrategy {

	private static final String TAG = "CysaVik-MarketExternStrategy";
	
	private  String uriString = null;
	
	/**
	 * uriString is used only as the null check in apply; the intent is built from the inherited
	 * uri field.
	 */
	public MarketExternStrategy(String uri){
		uriString = uri;
	}
	
	@Override
	public boolean apply() throws Exception {
		// When uriString is null nothing is launched and the flag stays as it was, but apply still
		// returns true.
		if (uriString != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(uri));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
	        
	        C2WSDK.needCheckCPD = true;
		}
        return true;
	}

	@Override
	public Campana.EVENT getEventDescription() {
		return Campana.EVENT.MARKET_OPEN;
	}
}
