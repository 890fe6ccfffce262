/*
 * Builds a mail send intent whose text is a stored parameter, or else another stored sharing text,
 * or else the app name. It shows the system chooser for it and finishes immediately in every case.
 */
package com.cysavik.CysaVik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cysavik.CysaVik.constants.AppConstants;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.service.DBManager;

/**
 * Invites someone to the app by mail: opens the mail apps with the invitation text the server
 * sent, and closes.
 */
public class ShareAppByMailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			DBManager dbManager = DBManager.getInstance();
			String texto = dbManager.getParametroValue(AppConstants.PARAMETRO.TXT_SHARE_APP_NORMAL);
			if (texto == null) {
				texto = dbManager.getTextoCompartirApp();
			}

			Intent mail = new Intent(Intent.ACTION_SEND);
			mail.setType("message/rfc822");
			mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			mail.putExtra(Intent.EXTRA_TEXT, texto != null ? texto : getString(R.string.app_name));
			startActivity(Intent.createChooser(mail, getString(R.string.app_name)));
		} catch (Exception e) {
			// Any failure is reported, and the finish below still runs, so the activity never
			// stays on screen.
			ConnectorManager.notificarExcepcion(e);
		}
		finish();
	}
}
