// Replacement for Smack 3.2.1's SmackConfiguration (this class shadows the jar's), own code. The
// modified Smack the app was written against adds a default ping interval, used by
// org.jivesoftware.smackx.ping.CustomPingManager. The getters the 3.2.1 jar itself calls are kept,
// with the values its bundled META-INF/smack-config.xml gives. Unlike 3.2.1 this class does not
// load the startup classes listed in that file: as on Android, CustomInitStaticCode.initStaticCode
// does that (without Smack's ReconnectionManager, which CustomReconnectionManager replaces).
package org.jivesoftware.smack;

public final class SmackConfiguration {

	private static final String SMACK_VERSION = "3.2.1";

	private static int packetReplyTimeout = 5000;
	private static int keepAliveInterval = 30000;
	private static int packetCollectorSize = 10000;
	private static boolean localSocks5ProxyEnabled = true;
	private static int localSocks5ProxyPort = 7777;

	/** Milliseconds between two XEP-0199 pings to the server. */
	private static int defaultPingInterval = 30000;

	private SmackConfiguration() {
	}

	public static String getVersion() {
		return SMACK_VERSION;
	}

	public static int getPacketReplyTimeout() {
		return packetReplyTimeout;
	}

	public static void setPacketReplyTimeout(int timeout) {
		if (timeout <= 0) {
			throw new IllegalArgumentException();
		}
		packetReplyTimeout = timeout;
	}

	/**
	 * There is no setter here, unlike Smack's SmackConfiguration, so this stays 30000 ms.
	 */
	public static int getKeepAliveInterval() {
		return keepAliveInterval;
	}

	public static int getPacketCollectorSize() {
		return packetCollectorSize;
	}

	public static boolean isLocalSocks5ProxyEnabled() {
		return localSocks5ProxyEnabled;
	}

	public static int getLocalSocks5ProxyPort() {
		return localSocks5ProxyPort;
	}

	public static int getDefaultPingInterval() {
		return defaultPingInterval;
	}

	/** @param interval milliseconds between pings; 0 or less turns the pings off. */
	public static void setDefaultPingInterval(int interval) {
		defaultPingInterval = interval;
	}
}
