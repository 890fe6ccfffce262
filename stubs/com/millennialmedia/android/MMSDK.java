// Stand-in for Millennial Media's MMSDK, not the real SDK: nothing to set up.
package com.millennialmedia.android;

import android.content.Context;

public class MMSDK {

	private static final int DEFAULT_AD_ID = 0x4d4d0001;

	public static void initialize(Context context) {
	}

	public static void setLogLevel(int level) {
	}

	/** View id for the banner. */
	public static int getDefaultAdId() {
		return DEFAULT_AD_ID;
	}
}
