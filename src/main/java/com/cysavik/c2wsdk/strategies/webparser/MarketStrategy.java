/*
 * Opens the app store page for a package id taken from the link, sets the shared
 * C2WSDK.needCheckCPD flag and reports MARKET_OPEN.
 */
package com.cysavik.c2wsdk.strategies.webparser;

import android.content.Intent;
import android.net.Uri;

import com.cysavik.c2wsdk.beans.Campana;
import com.cysavik.c2wsdk.sdk.C2WSDK;

public class MarketStrategy extends WebParserStrategy {

	private static final String TAG = "CysaVik-MarketStrategy";
	
	@Override
	public boolean apply() throws Exception {
		String uri = "market://details?id=" + getUrl();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(uri));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
        
        C2WSDK.needCheckCPD = true;
        return true;
	}

	@Override
	public Campana.EVENT getEventDescription() {
		return Campana.EVENT.MARKET_OPEN;
	}
}
