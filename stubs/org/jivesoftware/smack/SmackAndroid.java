// Stand-in for asmack's SmackAndroid, which is not in Smack 3.2.1. init(Context) prepares Smack
// before the first connection: it loads the provider registry (the smack.providers files on the
// class path) once. No DNS or connectivity hooks: the app connects to a fixed host and port and
// watches connectivity itself.
package org.jivesoftware.smack;

import android.content.Context;

import org.jivesoftware.smack.provider.ProviderManager;

public class SmackAndroid {

	private static SmackAndroid instance;

	private SmackAndroid() {
		ProviderManager.getInstance();
	}

	public static synchronized SmackAndroid init(Context context) {
		if (instance == null) {
			instance = new SmackAndroid();
		}
		return instance;
	}
}
