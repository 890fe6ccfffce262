/*
 * Broadcast receiver whose onReceive leaves every incoming intent unhandled, doing no work at all.
 */
package com.cysavik.CysaVik.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
