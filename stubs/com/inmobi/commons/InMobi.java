// Stand-in for InMobi's InMobi class, not the real SDK: nothing to set up.
package com.inmobi.commons;

import android.app.Activity;

public class InMobi {

	public enum LOG_LEVEL {
		NONE
	}

	public static void setLogLevel(LOG_LEVEL level) {
	}

	public static void initialize(Activity activity, String appId) {
	}
}
