/*
 * Keeps C2WSDK.CONNECTION_MODE in step with connectivity. A connection stores the network type and
 * replays pending events, while a disconnect stores -1 so that network tasks are skipped.
 */
package com.cysavik.c2wsdk.sdk;

import android.net.NetworkInfo;

import com.cysavik.c2wsdk.service.sdk.ConnectionStateWatcher;

public class ConnectionStateListener implements ConnectionStateWatcher.IConnectivityListener {

	@Override
	public void onConnected(NetworkInfo info) {
		C2WSDK.CONNECTION_MODE = info.getType();		
		C2WSDK.checkPendingEvents();
	}

	@Override
	public void onDisconnected() {		
		C2WSDK.CONNECTION_MODE = -1;
	}	
}
