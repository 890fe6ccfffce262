// Stand-in for the app's customised copy of Smack's ReconnectionManager (not in Smack 3.2.1), own
// code. One manager per connection, made when the connection is first set up (CustomInitStaticCode
// loads this class, whose static block registers the creation listener); INSTANCE is the latest.
// When a connection closes on error and its configuration allows reconnection, a thread reconnects
// after a delay that grows with attempts, until it works or done is set. The app turns reconnection
// off (setReconnectionAllowed(false)) and reconnects from its own alarm; it stops this manager
// through done and resets attempts when connectivity changes.
package org.jivesoftware.smack;

public class CustomReconnectionManager implements ConnectionListener {

	public static CustomReconnectionManager INSTANCE;

	/** Set to stop reconnecting. */
	public boolean done = false;
	/** Attempts made since the connection was lost; drives the delay. */
	public int attempts = 0;

	private final Connection connection;
	private Thread reconnectionThread;

	static {
		Connection.addConnectionCreationListener(new ConnectionCreationListener() {
			public void connectionCreated(Connection connection) {
				INSTANCE = new CustomReconnectionManager(connection);
				connection.addConnectionListener(INSTANCE);
			}
		});
	}

	private CustomReconnectionManager(Connection connection) {
		this.connection = connection;
	}

	private boolean isReconnectionAllowed() {
		return !done && !connection.isConnected() && connection.isReconnectionAllowed();
	}

	/** Seconds before the next attempt. */
	private int timeDelay() {
		// Attempts 0 to 7 wait 10 s, 8 to 13 wait 60 s, later ones 300 s; Smack's
		// ReconnectionManager instead scales a random 5 to 15 second base by 1, 6 and 30.
		if (attempts > 13) {
			return 300;
		}
		if (attempts > 7) {
			return 60;
		}
		return 10;
	}

	private synchronized void reconnect() {
		if (!isReconnectionAllowed() || (reconnectionThread != null && reconnectionThread.isAlive())) {
			return;
		}
		reconnectionThread = new Thread("Smack Reconnection Manager") {
			@Override
			public void run() {
				while (isReconnectionAllowed()) {
					int remaining = timeDelay();
					while (isReconnectionAllowed() && remaining > 0) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							return;
						}
						remaining--;
						for (ConnectionListener listener : connection.getConnectionListeners()) {
							listener.reconnectingIn(remaining);
						}
					}
					if (!isReconnectionAllowed()) {
						return;
					}
					attempts++;
					try {
						// On success XMPPConnection logs in again and tells the listeners itself.
						connection.connect();
					} catch (XMPPException e) {
						for (ConnectionListener listener : connection.getConnectionListeners()) {
							listener.reconnectionFailed(e);
						}
					}
				}
			}
		};
		reconnectionThread.setDaemon(true);
		reconnectionThread.start();
	}

	public void connectionClosed() {
		done = true;
	}

	public void connectionClosedOnError(Exception e) {
		done = false;
		reconnect();
	}

	public void reconnectingIn(int seconds) {
	}

	public void reconnectionSuccessful() {
		attempts = 0;
	}

	public void reconnectionFailed(Exception e) {
	}
}
