// Stand-in for Splunk MINT crash and event reporting, not the real SDK: reports nowhere.
package com.splunk.mint;

import android.content.Context;

public class Mint {

	public static void initAndStartSession(Context context, String apiKey) {
	}

	public static void closeSession(Context context) {
	}

	public static void setUserIdentifier(String userIdentifier) {
	}

	public static void logExceptionMessage(String key, String value, Exception exception) {
	}

	public static void logEvent(String event) {
	}
}
