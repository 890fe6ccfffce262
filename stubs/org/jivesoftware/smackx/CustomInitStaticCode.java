// Stand-in for the app's customised copy of asmack's InitStaticCode (not in Smack 3.2.1). It loads
// the classes that hook themselves onto every new connection, which 3.2.1 does from
// META-INF/smack-config.xml in SmackConfiguration (this project's SmackConfiguration doesn't):
// service discovery, and CustomReconnectionManager in place of Smack's ReconnectionManager.
package org.jivesoftware.smackx;

import android.content.Context;

public class CustomInitStaticCode {

	private static final String[] STARTUP_CLASSES = {
		"org.jivesoftware.smackx.ServiceDiscoveryManager",
		"org.jivesoftware.smack.CustomReconnectionManager"
	};

	public static void initStaticCode(Context ctx) {
		ClassLoader loader = ctx == null ? null : ctx.getClassLoader();
		if (loader == null) {
			loader = CustomInitStaticCode.class.getClassLoader();
		}
		for (String name : STARTUP_CLASSES) {
			try {
				Class.forName(name, true, loader);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
}
