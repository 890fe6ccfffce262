/*
 * Tracks device connectivity for the SDK. initRquestManager caches the ConnectivityManager and
 * registers one receiver for connectivity broadcasts on the application context. Each broadcast is
 * re-posted to the main thread. There the receiver reads the active network, compares it with the
 * last connected state it saw, and calls every live listener only when that state changes.
 * Listeners are held through weak references in a shared static list, and a listener no longer
 * reachable elsewhere is dropped during the next notification. isConnected and isAvailable report
 * null and false until initRquestManager has run.
 */
package com.cysavik.c2wsdk.service.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.cysavik.c2wsdk.utils.C2WLog;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ConnectionStateWatcher {

    static final String TAG = ConnectionStateWatcher.class.getSimpleName();

    private static ConnectivityManager sConnectivityManager;
    private static BroadcastReceiver sNetworkStateReceiver;
    static final List<Reference<IConnectivityListener>> LISTENERS = new ArrayList<Reference<IConnectivityListener>>();

    /**
     * Calling this again does nothing, because each static is set only while it is null: the
     * service is not fetched twice and no second receiver is registered. The receiver is
     * registered on the application context, so the registration is not tied to the caller's
     * activity.
     */
    public static void initRquestManager(Context pContext) {
        Context ctx = pContext.getApplicationContext();
        if (sConnectivityManager == null) {
            sConnectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (sNetworkStateReceiver == null) {
            sNetworkStateReceiver = new ConnectivityBroadcastReceiver();
            IntentFilter connectionFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            ctx.registerReceiver(sNetworkStateReceiver, connectionFilter);
        }
    }

    /**
     * Runs from the receiver's run on the main thread. Cleared references are removed through the
     * iterator while walking, which avoids the ConcurrentModificationException that
     * LISTENERS.remove would cause here.
     */
    static void notifyConnectioChanged(final boolean pConnected, NetworkInfo pNetworkInfo) {
        Iterator<Reference<IConnectivityListener>> iter = LISTENERS.iterator();
        while (iter.hasNext()) {
            Reference<IConnectivityListener> ref = iter.next();
            IConnectivityListener listener = ref.get();

            if (listener != null) {
                if (pConnected) {
                    listener.onConnected(pNetworkInfo);
                } else {
                    listener.onDisconnected();
                }
            } else {
                iter.remove();
                continue;
            }
        }
    }

    /**
     * Returns the active network, or null when there is none.
     */
    public static NetworkInfo isConnected() {
        NetworkInfo netinfo = null;
        if (sConnectivityManager != null) {
            netinfo = sConnectivityManager.getActiveNetworkInfo();
        }
        return netinfo;
    }

    /**
     * Unlike the receiver, this checks isAvailable rather than isConnected. It is false both
     * before initRquestManager and when there is no active network.
     */
    public static boolean isAvailable() {
        boolean available = false;
        NetworkInfo netinfo = null;
        if (sConnectivityManager != null) {
            netinfo = sConnectivityManager.getActiveNetworkInfo();
            available = (netinfo == null) ? false : netinfo.isAvailable();
        }
        return available;
    }

    /**
     * Only a weak reference is stored, so the caller must keep its own strong reference or it
     * silently stops receiving callbacks. Adding the same listener twice stores two entries, and
     * it is then called twice.
     */
    public static void addConnectionListener(IConnectivityListener pListener) {
        if (pListener != null) {
            LISTENERS.add(new WeakReference<IConnectivityListener>(pListener));
        }
    }

    /**
     * Removes every entry pointing to this listener, so duplicates from repeated adds are all
     * removed.
     */
    public static void removeConnectionListener(IConnectivityListener pListener) {
        if (pListener != null) {
            Iterator<Reference<IConnectivityListener>> iter = LISTENERS.iterator();
            while (iter.hasNext()) {
                if (pListener == iter.next().get()) {
                    iter.remove();
                }
            }
        }
    }

    /***
     * Broadcast receiver to detect the network state changes
     ***/
    private static class ConnectivityBroadcastReceiver extends BroadcastReceiver implements Runnable {
        /**
         * Last state passed to listeners, starting false. The first broadcast while connected
         * therefore reports onConnected, and one while disconnected reports nothing.
         */
        private boolean mConnectedState;
        private final Handler mUiHandler = new Handler(Looper.getMainLooper());

        @Override
        public void onReceive(Context pContext, Intent pIntent) {
            // The work is deferred to the main looper, so listeners are always called on the main
            // thread.
            mUiHandler.post(this);
        }

        @Override
        public void run() {
            NetworkInfo info = isConnected();
            boolean connected = info == null ? false : info.isConnected();
            // Listeners are notified before the stored state is updated, and only on a transition,
            // so repeated broadcasts for the same state are ignored.
            if (mConnectedState != connected) {
                notifyConnectioChanged(connected, info);
                mConnectedState = connected;
                if (connected) {
                    C2WLog.d(TAG, "Network connected. Resuming TF tasks...");
                } else {
                    C2WLog.d(TAG, "Network disconnected.");
                }
            }
        }
    }

    /**
     * Interface for being notified about connection state changes
     */
    public static interface IConnectivityListener {

        public void onConnected(NetworkInfo pNetwork);

        public void onDisconnected();
    }
}
