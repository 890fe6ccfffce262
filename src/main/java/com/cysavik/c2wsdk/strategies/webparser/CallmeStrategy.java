/*
 * Asks the user to confirm a call to the number in the link, then places it and reports the call
 * for the campaign. apply only builds and shows the dialog and returns true at once, before the
 * user chooses, so the CALL_PRE event it reports marks the offer. The CALL event is sent only from
 * the confirm button.
 */
package com.cysavik.c2wsdk.strategies.webparser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.cysavik.c2wsdk.R;
import com.cysavik.c2wsdk.beans.Campana;
import com.cysavik.c2wsdk.constants.C2WSDKIntentConstants;
import com.cysavik.c2wsdk.sdk.CampanaImpacts;

public class CallmeStrategy extends WebParserStrategy {

	@Override
	public boolean apply() throws Exception {
		// The value is final so that the button listener below can use it after apply has
		// returned.
		final String phone = "tel:"+getUrl();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getString(R.string.call_to, getUrl()));
		// Back presses and touches outside the dialog do not close it, so the user must press one
		// of the two buttons.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.call,
			new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					activity.startActivity(new Intent(Intent.ACTION_CALL,
				               Uri.parse(phone)));
					
					// This intent is never started; it only carries the extras bundle that is
					// passed to CampanaImpacts.
					Intent requestIntent = new Intent(C2WSDKIntentConstants.SDK_WEB_SERVICES);
					requestIntent.putExtra("wsMethod", "1004");
					requestIntent.putExtra("campaign", campana.getIdCampana());
					// The enum position is sent, so reordering Campana.EVENT changes the number
					// that is reported.
					requestIntent.putExtra("campaignEvent", Campana.EVENT.CALL.ordinal());
				    requestIntent.putExtra("extraData", phone);
				    CampanaImpacts campanaImpacts= new CampanaImpacts();
	               	campanaImpacts.execute(requestIntent.getExtras());
				}
			});
		builder.setNegativeButton(android.R.string.cancel,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();								
				}
			});
		AlertDialog callPopup = builder.create();
		callPopup.show();
		
		return true;
	}

	@Override
	public Campana.EVENT getEventDescription() {
		return Campana.EVENT.CALL_PRE;
	}
}
