/*
 * Opens the phone dialer with the number taken from the link already filled in, without placing
 * the call, and reports the CALL_PRE event.
 */
package com.cysavik.c2wsdk.strategies.webparser;

import android.content.Intent;
import android.net.Uri;

import com.cysavik.c2wsdk.beans.Campana;

public class CallmeNoAlertStrategy extends WebParserStrategy {

	@Override
	public boolean apply() throws Exception {
		
		final String phone = "tel:"+getUrl();
		activity.startActivity(new Intent(Intent.ACTION_DIAL,
                Uri.parse(phone)));
		
		return true;
	}

	@Override
	public Campana.EVENT getEventDescription() {
		return Campana.EVENT.CALL_PRE;
	}
}
