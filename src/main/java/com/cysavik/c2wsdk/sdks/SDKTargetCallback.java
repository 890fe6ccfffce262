package com.cysavik.c2wsdk.sdks;

/**
 * Told by the ad-network adapters when an ad has arrived, so the host can make room for it.
 */
public interface SDKTargetCallback {

	/**
	 * Implemented by the host; SDKTarget passes it unchanged to each adapter's onResume.
	 */
	void showAd();
}
