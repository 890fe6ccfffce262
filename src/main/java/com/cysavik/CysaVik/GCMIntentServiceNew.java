package com.cysavik.CysaVik;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cysavik.CysaVik.commands.WSCommandManager;
import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.utils.C2WLog;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial
 * wake lock for this service while the service does its work. When the service is
 * finished, it calls {@code completeWakefulIntent()} to release the wake lock.
 */
public class GCMIntentServiceNew extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/** Tag utilizado para el mensajes del Logger */
	public static final String TAG = "GCM Demo";

	public GCMIntentServiceNew() {
		super("GCMIntentServiceNew");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Messages with empty extras are ignored, though the wake lock is still released below.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Since it is likely that GCM will be extended
			 * in the future with new message types, just ignore any message types you're not
			 * interested in, or that you don't recognize.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				sendNotification(intent, "Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				sendNotification(intent, "Deleted messages on server: " + extras.toString());
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				sendNotification(intent, "Received: " + extras.toString());
				Log.i(TAG, "Received: " + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Handle the push according to its "type" extra.
	private void sendNotification(Intent intent, String msg) {
		try {
			String type = intent.getStringExtra("type");
			C2WLog.e(TAG, "Received PUSH type: " + type + ", with message " + msg);

			// A missing "type" extra throws here and ends in the catch block, so the message is
			// dropped and reported.
			if (type.equals("newPaymentState")) {
				// A missing month or state stays 0; a value that is not an integer throws and the
				// whole push is reported and ignored.
				int month = 0;
				if (intent.hasExtra("month")) {
					String mes = intent.getStringExtra("month");
					month = Integer.parseInt(mes);
				}

				int type2 = 0;
				if (intent.hasExtra("state")) {
					String state = intent.getStringExtra("state");
					type2 = Integer.parseInt(state);
				}

				((ChadApplication) getApplication()).sendPayNotification(month, type2);
			} else if (type.equals("systemMessage")) {
				if (intent.hasExtra("content")) {
					String content = intent.getStringExtra("content");
					((ChadApplication) getApplication()).sendMessageNotification(content);
				}

			} else if (type.equals("wakeUp")) {
				// This sleep blocks the service's worker thread for three seconds before the
				// wake-up is prepared.
				Thread.sleep(3000);
				ChadApplication.prepareWakeUp(true, false);
			} else if (type.equals("retributions")) {
				final boolean force;
				// Mandatory pushes force the update; otherwise the stored last-update date is
				// moved back a day, e.g. "14/03/2024" when run on 15/03/2024, and the update is
				// not forced.
				if ("1".equals(intent.getStringExtra("mandatory"))) {
					force = true;
				} else {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

					// Mark the last retributions update as yesterday
					SharedPreferences.Editor prefEditor = prefs.edit();
					SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.DATE, -1);
					prefEditor.putString("private_last_update_retribuciones", format.format(cal.getTime()));
					prefEditor.commit();
					force = false;
				}

				// The update runs on its own thread, so this method and the wake lock release do
				// not wait for it to finish.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						// force is final so the anonymous Runnable can capture it.
						Object[] parameters = new Object[] { force };
						WSCommandManager wsCommandManager = new WSCommandManager(ChadApplication.INSTANCE, parameters);
						wsCommandManager.init(CommandManager.ACTION.ACTION_WS_UPDATE_RETRIBUTIONS);
						wsCommandManager.execute();
					}
				});

				thread.start();

				// An empty or null content sends no notification.
				if (intent.hasExtra("content")) {
					String content = intent.getStringExtra("content");
					if (content != null && !"".equals(content)) {
						((ChadApplication) getApplication()).sendMessageNotification(content);
					}
				}
			}

		} catch (Exception e) {
			ConnectorManager.notificarExcepcion(getApplication(), e, "Wrong message received. Error: ");
		}
	}
}
