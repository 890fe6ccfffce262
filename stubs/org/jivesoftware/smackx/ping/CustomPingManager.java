// Stand-in for the app's customised copy of the XEP-0199 ping manager of later Smack versions (not
// in Smack 3.2.1), own code. One manager per connection. While the connection is authenticated it
// sends <iq type="get"><ping xmlns="urn:xmpp:ping"/></iq> to the server every
// SmackConfiguration.getDefaultPingInterval() ms and waits getPacketReplyTimeout() ms for the
// answer: any answer (result or error) proves the link and updates getLastSuccessfulPing(); no
// answer tells the PingFailedListeners. Pings from the server are answered with an empty result
// (and also count as proof of the link); pings closer together than 100 ms are dropped unless
// disablePingFloodProtection() was called. The pinger stops when the connection closes and starts
// again on the next getInstaceFor.
package org.jivesoftware.smackx.ping;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class CustomPingManager {

	public static final String ELEMENT = "ping";
	public static final String NAMESPACE = "urn:xmpp:ping";

	private static final long FLOOD_MIN_DELTA = 100;

	private static final Map<Connection, CustomPingManager> instances =
			Collections.synchronizedMap(new WeakHashMap<Connection, CustomPingManager>());

	static {
		ProviderManager.getInstance().addIQProvider(ELEMENT, NAMESPACE, new IQProvider() {
			public IQ parseIQ(XmlPullParser parser) throws Exception {
				return new Ping();
			}
		});
	}

	private final Connection connection;
	private final Set<PingFailedListener> listeners = Collections.synchronizedSet(new HashSet<PingFailedListener>());
	private volatile long lastSuccessfulPing = -1;
	private long lastServerPing = 0;
	private long pingMinDelta = FLOOD_MIN_DELTA;
	private Thread pinger;

	/** The ping request. */
	static class Ping extends IQ {
		@Override
		public String getChildElementXML() {
			return "<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\"/>";
		}
	}

	private CustomPingManager(Connection connection) {
		this.connection = connection;
		connection.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				answerPing((Ping) packet);
			}
		}, new PacketFilter() {
			public boolean accept(Packet packet) {
				return packet instanceof Ping && ((Ping) packet).getType() == IQ.Type.GET;
			}
		});
	}

	public static CustomPingManager getInstaceFor(Connection connection) {
		CustomPingManager manager;
		synchronized (instances) {
			manager = instances.get(connection);
			if (manager == null) {
				manager = new CustomPingManager(connection);
				instances.put(connection, manager);
			}
		}
		manager.startPinger();
		return manager;
	}

	/** Milliseconds between two pings. */
	public int getPingIntervall() {
		return SmackConfiguration.getDefaultPingInterval();
	}

	/** Time (ms since the epoch) of the last answered ping, or -1 if none since the last reset. */
	public long getLastSuccessfulPing() {
		return lastSuccessfulPing;
	}

	public void resetLastSucessfulPing() {
		lastSuccessfulPing = -1;
	}

	public synchronized void disablePingFloodProtection() {
		pingMinDelta = -1;
	}

	public void registerPingFailedListener(PingFailedListener listener) {
		listeners.add(listener);
	}

	public void unregisterPingFailedListener(PingFailedListener listener) {
		listeners.remove(listener);
	}

	private void answerPing(Ping ping) {
		synchronized (this) {
			long now = System.currentTimeMillis();
			if (pingMinDelta > 0 && now - lastServerPing < pingMinDelta) {
				return;
			}
			lastServerPing = now;
		}
		lastSuccessfulPing = System.currentTimeMillis();
		connection.sendPacket(IQ.createResultIQ(ping));
	}

	/** Sends one ping to the server and waits for the answer; true if one came. */
	private boolean pingServer() {
		Ping ping = new Ping();
		ping.setType(IQ.Type.GET);
		ping.setTo(connection.getServiceName());
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
		try {
			connection.sendPacket(ping);
			return collector.nextResult(SmackConfiguration.getPacketReplyTimeout()) != null;
		} finally {
			collector.cancel();
		}
	}

	private synchronized void startPinger() {
		if (pinger != null && pinger.isAlive()) {
			return;
		}
		pinger = new Thread("Ping " + connection.getServiceName()) {
			@Override
			public void run() {
				while (true) {
					int interval = getPingIntervall();
					if (interval <= 0) {
						return;
					}
					try {
						Thread.sleep(interval);
					} catch (InterruptedException e) {
						return;
					}
					if (!connection.isConnected()) {
						return;
					}
					if (!connection.isAuthenticated()) {
						continue;
					}
					if (pingServer()) {
						lastSuccessfulPing = System.currentTimeMillis();
					} else {
						PingFailedListener[] copy;
						synchronized (listeners) {
							copy = listeners.toArray(new PingFailedListener[listeners.size()]);
						}
						for (PingFailedListener listener : copy) {
							listener.pingFailed();
						}
					}
				}
			}
		};
		pinger.setDaemon(true);
		pinger.start();
	}
}
