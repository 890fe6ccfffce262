package com.cysavik.c2wsdk.sdks;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

/**
 * Base of the ad-network adapters. SDKTarget drives them through the lifecycle methods below; each
 * adapter keeps the activity it serves and the ids of the views where it puts its ads.
 */
public abstract class Sdk {

	protected Activity activity;
	/** Id of the RelativeLayout that holds the ad views. */
	protected int idLayout;
	/** Id of the main view, looked up in the activity's decor view. */
	protected int idMain;
	/** Told when an ad has arrived. */
	protected SDKTargetCallback currectActivity;
	/**
	 * Lets an adapter run its one-time init only once across resumes.
	 */
	private boolean initialized = false;

	/** Colour shown behind this network's ads in debug mode. */
	protected abstract int getDrawable();

	/** Id of the network, as the server knows it in SdkConfig.idSdk. */
	protected abstract int getIdSdk();

	protected abstract void init();

	protected abstract void onResume(SDKTargetCallback cActivity, Activity act, int idLay, int idM);

	protected abstract void onPause();

	protected abstract void onStop();

	protected abstract void onBackPressed();

	protected abstract void onKeyUp(int keyCode, KeyEvent event);

	protected void setCurrectActivity(SDKTargetCallback currectActivity) {
		this.currectActivity = currectActivity;
	}

	protected void setActivity(Activity activity) {
		this.activity = activity;
	}

	protected void setIdLayout(int idLayout) {
		this.idLayout = idLayout;
	}

	protected void setIdMain(int idMain) {
		this.idMain = idMain;
	}

	protected boolean isInitialized() {
		return initialized;
	}

	protected void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	/**
	 * Layout params for a banner given as "{width,height}" in dp, for example "{320,50}": that size
	 * in pixels, centred horizontally and placed at SDKTarget.BANNER_POSITION in the container.
	 */
	protected RelativeLayout.LayoutParams getLayoutParams(String format) {
		// Split limit 2 keeps everything after the first comma in the height; a missing or
		// non-numeric part throws.
		String[] vals = format.replace("{", "").replace("}", "").split(",", 2);
		// Needs activity set first, otherwise this throws.
		float density = activity.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 320 dp at density 1.5 gives 480 px, 50 dp gives
		// 75 px.
		int width = (int) (Integer.parseInt(vals[0].trim()) * density + 0.5f);
		int height = (int) (Integer.parseInt(vals[1].trim()) * density + 0.5f);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(SDKTarget.BANNER_POSITION);
		return params;
	}
}
