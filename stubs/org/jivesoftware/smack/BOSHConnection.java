// Plain stand-in for Smack's BOSH (XEP-0206) connection, which is not in Smack 3.2.1. Nothing in the
// app uses BOSH: it connects with XMPPConnection over TCP. This only lets BOSHChadConnection compile;
// it opens no connection.
package org.jivesoftware.smack;

public class BOSHConnection {

	protected final BOSHConfiguration config;

	public BOSHConnection(BOSHConfiguration config) {
		this.config = config;
	}
}
