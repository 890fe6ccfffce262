package com.cysavik.CysaVik.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.commands.XMPPCommandManager;
import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.manager.ConnectorManager;

/**
 * Local service that keeps the app's receivers alive: the delayed sleep of the connection armed
 * by ChadApplication.prepareSleepOff, and the resend of pending messages when XMPPService reports
 * that the connection is up.
 */
public class ChadService extends Service {

	public static final String ACTION_SLEEP_OFF = "com.fusiontic.cysavik.sleepOff";
	public static final String ACTION_XMPP_SERVICES = "com.fusiontic.cysavik.xmppservices";

	public static ChadService INSTANCE;

	private BroadcastReceiver receiver;

	@Override
	public void onCreate() {
		super.onCreate();
		// INSTANCE is also set in onStartCommand, so it is set on every start, not only on
		// creation.
		INSTANCE = this;
		validateReceivers();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		INSTANCE = this;
		validateReceivers();
		// START_STICKY lets the system restart a killed service, which registers the receivers
		// again.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		if (receiver != null) {
			try {
				unregisterReceiver(receiver);
			} catch (Exception e) {
				ConnectorManager.notificarExcepcion(e, false);
			}
			// Reset so that a later validateReceivers registers a fresh receiver.
			receiver = null;
		}
		// INSTANCE is cleared only if it still points to this service, so a newer instance is not
		// wiped.
		if (INSTANCE == this) {
			INSTANCE = null;
		}
		super.onDestroy();
	}

	/** Registers the receivers once; calling it again does nothing while they are registered. */
	public synchronized void validateReceivers() {
		// The synchronized null check registers at most one receiver.
		if (receiver == null) {
			receiver = new ChadReceiver();
			IntentFilter filter = new IntentFilter(ACTION_SLEEP_OFF);
			filter.addAction(ACTION_XMPP_SERVICES);
			registerReceiver(receiver, filter);
		}
	}

	class ChadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (ACTION_SLEEP_OFF.equals(intent.getAction())) {
					ChadApplication.runSleepOff();
				} else if (ACTION_XMPP_SERVICES.equals(intent.getAction())
						&& CommandManager.ACTION.ACTION_XMPP_CONNECTED.toString().equals(intent.getStringExtra("type"))) {
					// Sending goes over the network, so it runs off the main thread
					new Thread(new Runnable() {
						@Override
						public void run() {
							// XMPPService.INSTANCE is read when the thread runs, not when the
							// broadcast arrives.
							XMPPCommandManager xmppCommandManager = new XMPPCommandManager(ChadApplication.INSTANCE, XMPPService.INSTANCE);
							xmppCommandManager.init(CommandManager.ACTION.ACTION_XMPP_CONNECTED);
							xmppCommandManager.execute();
						}
					}).start();
				}
			} catch (Exception e) {
				// Only errors thrown on the receiver's thread are caught here; failures inside the
				// started thread are not.
				ConnectorManager.notificarExcepcion(e, false);
			}
		}
	}
}
