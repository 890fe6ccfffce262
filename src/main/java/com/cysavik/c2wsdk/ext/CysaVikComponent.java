package com.cysavik.c2wsdk.ext;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.cysavik.c2wsdk.constants.C2WSDKIntentConstants;
import com.cysavik.c2wsdk.sdk.C2WSDK;
import com.cysavik.c2wsdk.sdk.CysaVikComponentBase;
import com.cysavik.c2wsdk.sdks.SDKTarget;
import com.cysavik.c2wsdk.sdks.SDKTargetCallback;
import com.cysavik.c2wsdk.utils.C2WLog;

/**
 * The ad view the app places in its layouts. The chat screen shows the SDK's own campaigns in it
 * (onResume, onPause, nextAd, nextAdRec) and falls back to the ad networks when none is allowed;
 * the other screens show only the ad networks (onResumeExternalSDK, onPauseExternalSDK).
 */
public class CysaVikComponent extends CysaVikComponentBase implements SDKTargetCallback {

	/** Container ids handed out to the ad networks, one per component, so that
	 * activity.findViewById finds this component's container. */
	private static int nextSdkLayoutId = 0x00C20001;

	private Fragment fragment;
	private int idScreen = 0;
	private boolean externalStarted = false;
	private boolean resumedBefore = false;
	private ValueCallback<Uri> uploadMessage;
	private ValueCallback<Uri[]> uploadMessages;

	public CysaVikComponent(Context context) {
		super(context);
		init();
	}

	public CysaVikComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Every instance takes a new id, so two components on one screen never share a container
		// id.
		layoutSdk.setId(nextSdkLayoutId++);
		// One client is shared by the three web views. Only one pending callback of each kind is
		// kept.
		WebChromeClient chromeClient = new FileChooserClient();
		webAd.setWebChromeClient(chromeClient);
		webAdAmp.setWebChromeClient(chromeClient);
		webAdFull.setWebChromeClient(chromeClient);
	}

	/**
	 * Starts the ad networks for a screen (0 chats, 3 income, 5 chat).
	 */
	public void onResumeExternalSDK(int screen) {
		idScreen = screen;
		// Without an activity only the screen is remembered. externalStarted stays false, so a
		// later nextAd can still start the networks.
		if (activity == null) {
			return;
		}
		// Set before starting so that onPause knows the networks must be stopped.
		externalStarted = true;
		SDKTarget.getInstance().onResume(this, activity, screen, layoutSdk.getId(), getId());
	}

	public void onPauseExternalSDK() {
		externalStarted = false;
		SDKTarget.getInstance().onPause();
	}

	/**
	 * Called by an ad network when its ad is ready.
	 */
	@Override
	public void showAd() {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				// A network ad is shown only when no campaign is set or its banner is hidden.
				if (campana == null || !isVisible(adView)) {
					layoutSdk.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * The fragment starts the file chooser of the ad pages, so that its result comes back to
	 * onActivityResult. From the second resume on, the ad left when pausing is replaced by the
	 * next one allowed (the app asks for the first one itself).
	 */
	public void onResume(Fragment fragment) {
		this.fragment = fragment;
		if (fragment.getActivity() != null) {
			activity = fragment.getActivity();
		}
		paused = false;
		// The web views are resumed before nextAd so the page of the next ad can run.
		pauseWebViews(false);
		if (resumedBefore) {
			nextAd(false, idScreen);
		}
		resumedBefore = true;
	}

	/**
	 * Stops timers and videos; no impact is counted while the screen is away.
	 */
	public void onPause() {
		paused = true;
		if (steps != null) {
			steps.getCancelTask();
		}
		if (videoAd.isPlaying()) {
			videoAd.pause();
		}
		if (videoAdAmp.isPlaying()) {
			videoAdAmp.pause();
		}
		pauseWebViews(true);
		// isPlaying is read before setPlaying(false), so an ad cut off by the pause is reported
		// once.
		if (isPlaying()) {
			C2WSDK.sbWinningMoney(true);
		}
		setPlaying(false);
		// Both flags are freed so the next resume can show a new banner straight away.
		canShowVideoBanner = true;
		C2WSDK.canShowNewBanner = true;
		if (externalStarted) {
			onPauseExternalSDK();
		}
	}

	/**
	 * Shows the next campaign allowed now. Unless forced, nothing changes while a spot or a full
	 * page is open, or before the banner shown has made its impact. With no campaign allowed, the
	 * ad networks of the screen are started.
	 */
	public void nextAd(boolean force, int screen) {
		// The screen is stored before the checks, so a call blocked here still updates what
		// nextAdRec uses later.
		idScreen = screen;
		if (activity == null || paused) {
			return;
		}
		// force skips only these checks; a missing activity or a pause still block.
		if (!force && (isVisible(adSpotView) || isPlayingFull() || !C2WSDK.canShowNewBanner)) {
			return;
		}
		if (showNextCampana()) {
			// The networks are stopped only if they were started.
			if (externalStarted) {
				onPauseExternalSDK();
			}
		} else {
			if (steps != null) {
				steps.getCancelTask();
				steps = null;
			}
			// Clearing campana lets showAd make the network layout visible.
			adView.setVisibility(View.GONE);
			campana = null;
			// The networks are started only once; repeated calls do not restart them.
			if (!externalStarted) {
				onResumeExternalSDK(screen);
			}
		}
	}

	/**
	 * Called when the campaign has finished its cycle: goes on with the next one.
	 */
	public void nextAdRec() {
		// This may be called off the UI thread, so nextAd is moved onto it.
		runOnUi(new Runnable() {
			@Override
			public void run() {
				nextAd(false, idScreen);
			}
		});
	}

	/**
	 * Result of the file chooser (C2WSDKIntentConstants.FILECHOOSER_RESULTCODE).
	 */
	public void onActivityResult(Intent data) {
		// A cancelled chooser gives null data, and both callbacks then receive null. Each callback
		// is cleared so it is answered only once.
		Uri result = data == null ? null : data.getData();
		if (uploadMessage != null) {
			uploadMessage.onReceiveValue(result);
			uploadMessage = null;
		}
		if (uploadMessages != null) {
			// On a cancel, the Uri[] callback receives null, not an empty array.
			uploadMessages.onReceiveValue(result == null ? null : new Uri[] { result });
			uploadMessages = null;
		}
	}

	private void pauseWebViews(boolean pause) {
		// WebView.onPause and onResume exist only from API 11.
		if (Build.VERSION.SDK_INT < 11) {
			return;
		}
		WebView[] webs = { webAd, webAdAmp, webAdFull };
		for (WebView web : webs) {
			if (pause) {
				web.onPause();
			} else {
				web.onResume();
			}
		}
	}

	private void openFileChooser(String acceptType) {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		// A null or empty type falls back to any type.
		i.setType(acceptType == null || acceptType.length() == 0 ? "*/*" : acceptType);
		Intent chooser = Intent.createChooser(i, null);
		try {
			if (fragment != null) {
				fragment.startActivityForResult(chooser, C2WSDKIntentConstants.FILECHOOSER_RESULTCODE);
			} else if (activity != null) {
				activity.startActivityForResult(chooser, C2WSDKIntentConstants.FILECHOOSER_RESULTCODE);
			}
		} catch (Exception e) {
			C2WLog.e(TAG, "openFileChooser: " + e.getMessage());
			// If the chooser cannot start, the pending callback is answered with null so the page
			// is not left waiting.
			onActivityResult(null);
		}
	}

	/**
	 * File inputs of the ad pages: openFileChooser on Android 4.1 to 4.4, onShowFileChooser
	 * from 5.0.
	 */
	private class FileChooserClient extends WebChromeClient {

		@SuppressWarnings("unused")
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			// Any earlier pending callback is answered with null before the new one is stored.
			onActivityResult(null);
			uploadMessage = uploadMsg;
			CysaVikComponent.this.openFileChooser(acceptType);
		}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
			onActivityResult(null);
			uploadMessages = filePathCallback;
			// Only the first accept type is used.
			String[] types = params == null ? null : params.getAcceptTypes();
			CysaVikComponent.this.openFileChooser(types != null && types.length > 0 ? types[0] : null);
			// Returning true means this client now owns filePathCallback and must answer it.
			return true;
		}
	}
}
