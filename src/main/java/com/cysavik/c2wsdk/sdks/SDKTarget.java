package com.cysavik.c2wsdk.sdks;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import com.cysavik.c2wsdk.beans.SdkConfig;
import com.cysavik.c2wsdk.sdk.C2WSDK;
import com.cysavik.c2wsdk.sdks.sdk.AdMarvelSDK;
import com.cysavik.c2wsdk.sdks.sdk.AdMobSDK;
import com.cysavik.c2wsdk.sdks.sdk.AppNextSDK;
import com.cysavik.c2wsdk.sdks.sdk.GoogleSDK;
import com.cysavik.c2wsdk.sdks.sdk.HiMediaSDK;
import com.cysavik.c2wsdk.sdks.sdk.InMobiSDK;
import com.cysavik.c2wsdk.sdks.sdk.MadsSDK;
import com.cysavik.c2wsdk.sdks.sdk.MillenialMediaSDK;
import com.cysavik.c2wsdk.sdks.sdk.PubNativeSDK;
import com.cysavik.c2wsdk.sdks.sdk.SmaatoApiSDK;
import com.cysavik.c2wsdk.sdks.sdk.SmaatoSDK;
import com.cysavik.c2wsdk.service.ConnectorManager;
import com.cysavik.c2wsdk.utils.C2WLog;

import java.util.ArrayList;

/**
 * Runs the chain of ad networks for a screen. The server's SDK list (setSdks) gives the order;
 * onResume starts the first network active for the screen, and each adapter that fails or runs
 * out of ads calls nextSdk, which pauses it and starts the next one. After the last one nothing is
 * shown until the next onResume.
 */
public class SDKTarget {

	/**
	 * Log tag shared by the chain code.
	 */
	private static final String TAG = "SDK-SDKTarget";

	private static SDKTarget INSTANCE = null;

	/** RelativeLayout rule that places the banners in their container. */
	public static int BANNER_POSITION = RelativeLayout.ALIGN_PARENT_BOTTOM;

	private static String defaultUserAgent = null;

	/** Set by the adapters once an interstitial has been shown; from then on they ask for banners. */
	public boolean interstitialShowed = false;

	/** Screen being served; the adapters index their per-screen lists ("ss", "res") with it. */
	public int idScreen = 0;

	private ArrayList<SdkConfig> sdks;
	/** Packages of apps that must not be offered (CPD blacklist "cpdbl"). */
	private ArrayList<String> bl;
	private int contImpDef;
	private boolean needEvents;

	private SDKTargetCallback callback;
	private Activity activity;
	private Sdk currentSdk;
	private int currentIndex = -1;

	private SDKTarget() {
	}

	/**
	 * Lazily created; synchronized so concurrent first calls still get one instance.
	 */
	public static synchronized SDKTarget getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new SDKTarget();
		}
		return INSTANCE;
	}

	/**
	 * The browser's user agent, sent to networks that are called directly.
	 */
	public static String getDefaultUserAgent() {
		// A null result is not cached, so a failed lookup is retried on the next call.
		if (defaultUserAgent == null) {
			try {
				// WebSettings.getDefaultUserAgent exists only from API 17; older devices fall back
				// to the JVM's http.agent property.
				if (Build.VERSION.SDK_INT >= 17) {
					defaultUserAgent = WebSettings.getDefaultUserAgent(C2WSDK.getApp());
				}
			} catch (Throwable e) {
				C2WLog.e(TAG, "getDefaultUserAgent: " + e.getMessage());
			}
			if (defaultUserAgent == null) {
				defaultUserAgent = System.getProperty("http.agent");
			}
		}
		return defaultUserAgent;
	}

	public ArrayList<SdkConfig> getSdks() {
		return sdks;
	}

	public void setSdks(ArrayList<SdkConfig> sdks) {
		this.sdks = sdks;
	}

	public ArrayList<String> getBl() {
		return bl;
	}

	public void setBl(ArrayList<String> bl) {
		this.bl = bl;
	}

	public void setContImpDef(int contImpDef) {
		this.contImpDef = contImpDef;
	}

	/** Stores whether the server asks for events and tells the app (broadcast 2007). */
	public void setNeedEvents(boolean needEvents) {
		this.needEvents = needEvents;
		C2WSDK.sbNeedEvent(needEvents);
	}

	/**
	 * Starts the chain for a screen: any running network is paused first, then the first network
	 * active for the screen loads its ads into the RelativeLayout idLayout.
	 */
	public void onResume(SDKTargetCallback cActivity, Activity act, int screen, int idLayout, int idMain) {
		// The previous network is paused before callback, activity and screen are replaced, so it
		// never sees the new screen.
		onPause();
		callback = cActivity;
		activity = act;
		idScreen = screen;
		startFrom(0, idLayout, idMain);
	}

	/** Pauses the running network; its late answers are ignored from then on. */
	public void onPause() {
		// currentSdk is cleared before the adapter's onPause runs, so a nextSdk call made from
		// inside it fails the running-network check and is ignored.
		Sdk sdk = currentSdk;
		currentSdk = null;
		currentIndex = -1;
		if (sdk != null) {
			try {
				sdk.onPause();
			} catch (Exception e) {
				C2WLog.e(TAG, "onPause: " + e.getMessage());
			}
		}
	}

	/**
	 * Called by the network idSdk when it has no ad to show: it is paused and the next network
	 * of the list active for the screen is started. Calls from a network that is not the running
	 * one are ignored.
	 */
	public void nextSdk(final int idSdk, final int idLayout, final int idMain) {
		// Chain state is only changed on the main thread; calls from other threads are reposted
		// there.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					nextSdk(idSdk, idLayout, idMain);
				}
			});
			return;
		}
		// Drops stale calls, e.g. a late failure from a network already paused or replaced.
		if (currentSdk == null || currentSdk.getIdSdk() != idSdk) {
			return;
		}
		// Read before onPause, which resets currentIndex to -1.
		int next = currentIndex + 1;
		onPause();
		startFrom(next, idLayout, idMain);
	}

	/**
	 * Reports an event of the network idSdk for the current screen: "0" banner shown, "1"
	 * interstitial shown, "2" click.
	 */
	public void sendLogEvent(final String code, final int idSdk) {
		// Captured now, so a later screen change does not alter the reported screen.
		final String screen = String.valueOf(idScreen);
		// The server call is network I/O and must stay off the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String res = ConnectorManager.notificarEventoSdk(code, screen, idSdk, null);
				C2WLog.d(TAG, "sendLogEvent " + code + " sdk " + idSdk + ": " + res);
			}
		}).start();
	}

	private void startFrom(int index, int idLayout, int idMain) {
		// Nothing starts before setSdks and onResume have supplied a list and an activity.
		if (sdks == null || activity == null) {
			return;
		}
		for (int i = index; i < sdks.size(); i++) {
			SdkConfig config = sdks.get(i);
			if (!isActiveForScreen(config)) {
				continue;
			}
			// Unknown network ids give null and are skipped.
			Sdk sdk = getSdk(config);
			if (sdk == null) {
				continue;
			}
			currentIndex = i;
			currentSdk = sdk;
			try {
				if (C2WSDK.DEBUG_MODE > 0) {
					View container = activity.findViewById(idLayout);
					if (container != null) {
						container.setBackgroundResource(sdk.getDrawable());
					}
				}
				sdk.onResume(callback, activity, idLayout, idMain);
				return;
			} catch (Exception e) {
				C2WLog.e(TAG, "error starting " + config.getName() + ": " + e.getMessage());
				// The adapter called nextSdk synchronously before throwing, so a later network is
				// already running and must not be paused here.
				if (currentSdk != sdk) {
					// it already handed over to another network
					return;
				}
				// Otherwise the failed network is paused and the loop tries the next entry.
				onPause();
			}
		}
	}

	/** Active networks whose screenIds list (comma separated) names the screen; no list means all. */
	private boolean isActiveForScreen(SdkConfig config) {
		// Active must be exactly 1; a null or any other value disables the entry.
		if (config == null || config.getIdSdk() == null || config.getActive() == null || config.getActive() != 1) {
			return false;
		}
		String screens = config.getScreenIds();
		if (screens == null || screens.trim().length() == 0) {
			return true;
		}
		// Entries are trimmed, so "1, 3,5" matches screen 3.
		for (String s : screens.split(",")) {
			if (String.valueOf(idScreen).equals(s.trim())) {
				return true;
			}
		}
		return false;
	}

	private Sdk getSdk(SdkConfig config) {
		// Ids without a case, such as 1, 4, 5 or 12, fall to default and return null.
		switch (config.getIdSdk()) {
			case 2:
				return InMobiSDK.getInstance();
			case 3:
				return SmaatoSDK.getInstance();
			case 6:
				return AdMobSDK.getInstance(config);
			case 7:
				return AdMarvelSDK.getInstance(config);
			case 8:
				return MadsSDK.getInstance(config);
			case 9:
				return HiMediaSDK.getInstance(config);
			case 10:
				return PubNativeSDK.getInstance(config);
			case 11:
				return MillenialMediaSDK.getInstance(config);
			case 13:
				return GoogleSDK.getInstance(config);
			case 14:
				return AppNextSDK.getInstance(config);
			case 15:
				return SmaatoApiSDK.getInstance();
			default:
				return null;
		}
	}
}
