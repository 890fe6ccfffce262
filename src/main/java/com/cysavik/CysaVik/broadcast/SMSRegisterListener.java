package com.cysavik.CysaVik.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.base.entity.Usuario;
import com.cysavik.CysaVik.constants.IntentConstants;
import com.cysavik.CysaVik.manager.ConnectorManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the incoming SMS while the user waits for the registration code, and hands the code
 * found in it to the validation screen with the action SMS_VALIDATION_RECEIVED (extra "autoSMS").
 */
public class SMSRegisterListener extends BroadcastReceiver {

	/**
	 * The first standalone run of 4 to 8 digits, e.g. "Code 123456." gives 123456; a 9-digit
	 * number does not match.
	 */
	private static final Pattern CODE = Pattern.compile("\\b(\\d{4,8})\\b");

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Usuario user = ChadApplication.INSTANCE != null ? ChadApplication.INSTANCE.getUser_2() : null;
			// Only a user registered but not yet validated is waiting for a code
			if (user == null || !"0".equals(user.getRegistrado())) {
				return;
			}

			// A long SMS arrives as several PDUs; their bodies are joined in order before the
			// search.
			StringBuilder body = new StringBuilder();
			Object[] pdus = intent.getExtras() != null ? (Object[]) intent.getExtras().get("pdus") : null;
			if (pdus != null) {
				for (Object pdu : pdus) {
					SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
					if (message != null && message.getMessageBody() != null) {
						body.append(message.getMessageBody());
					}
				}
			}

			Matcher matcher = CODE.matcher(body);
			if (matcher.find()) {
				Intent validation = new Intent(IntentConstants.SMS_VALIDATION_RECEIVED);
				validation.putExtra("autoSMS", matcher.group(1));
				context.sendBroadcast(validation);
			}
		} catch (Exception e) {
			// Any failure is reported and never thrown out of the receiver.
			ConnectorManager.notificarExcepcion(e, false);
		}
	}
}
