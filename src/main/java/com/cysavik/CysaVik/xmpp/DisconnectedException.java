package com.cysavik.CysaVik.xmpp;

/**
 * Signals that the connection dropped while connecting or logging in; XMPPService catches it
 * around connect and login and disconnects. Unchecked, like AlreadyRegisterException.
 */
public class DisconnectedException extends IllegalStateException {

	/**
	 * A fixed serialVersionUID keeps the serialized form stable across builds.
	 */
	private static final long serialVersionUID = -2658470921381465302L;

}
