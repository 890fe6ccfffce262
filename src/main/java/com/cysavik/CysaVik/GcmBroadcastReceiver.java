package com.cysavik.CysaVik;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives a push intent and hands it to GCMIntentServiceNew while holding a wake lock; the
 * service releases it with completeWakefulIntent when it is done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// An explicit component, so the intent goes only to this app's service, whatever action
		// the push carried.
		ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentServiceNew.class.getName());
		startWakefulService(context, intent.setComponent(comp));
	}
}
