package standin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the app maker's chat server (which cannot be had): a small XMPP server on 127.0.0.1,
 * started by AppServer in the same process so it knows the users registered over HTTP.
 *
 * Connection: stream version 1.0 with from="im-service.example" (DOMAIN, the app's service name;
 * Smack checks the certificate's CN against it). STARTTLS is required; the certificate
 * (xmpp-server.p12, CN and DNS name im-service.example) is signed by the test CA test-ca.crt, which
 * DeviceTrustStore puts in the "AndroidCAStore" trust store. Made once with the JDK's keytool
 * (password "standin", see KEY_PASSWORD; the CA key was thrown away afterwards):
 * <pre>
 * keytool -genkeypair -alias ca -keyalg EC -groupname secp256r1 -dname "CN=Stand-in Test CA" -ext bc:c -validity 36500 -keystore ca.p12 -storetype PKCS12 -storepass standin
 * keytool -exportcert -alias ca -keystore ca.p12 -storepass standin -file test-ca.crt
 * keytool -genkeypair -alias server -keyalg EC -groupname secp256r1 -dname "CN=im-service.example" -validity 36500 -keystore xmpp-server.p12 -storetype PKCS12 -storepass standin
 * keytool -certreq -alias server -keystore xmpp-server.p12 -storepass standin -file server.csr
 * keytool -gencert -alias ca -keystore ca.p12 -storepass standin -infile server.csr -outfile server.crt -ext san=dns:im-service.example -validity 36500
 * keytool -importcert -alias ca -file test-ca.crt -keystore xmpp-server.p12 -storepass standin -noprompt
 * keytool -importcert -alias server -file server.crt -keystore xmpp-server.p12 -storepass standin
 * keytool -delete -alias ca -keystore xmpp-server.p12 -storepass standin
 * </pre>
 * Then SASL PLAIN: user "{idUser}#{phone}", password "{phone}cysavik{sequentialId}" of a validated,
 * not banned user of the HTTP stand-in; resource binding and session; the roster (the user's app
 * contacts as the HTTP stand-in knows them, subscription both); XEP-0199 pings answered.
 *
 * Addresses: a user is found by the local part "{idUser}#{phone}" whatever the domain. The server
 * writes a user as "{idUser}#{phone}@messaging.example" (USER_DOMAIN, the form the app gives its
 * contacts and itself).
 * A group is found by the local part of the code its creator chose and always written with that code.
 *
 * Messages: the jive property "accion" (see stubs/org/jivesoftware/smack/packet/Message.java) says
 * what a message is; "tipo" and every extension pass through as they came; the id attribute is the
 * sender's local message id and is echoed in every answer. Everything the server sends or forwards
 * has type chat or groupchat, from stamped by the server and a fresh
 * {@code <fechaEnvio>dd/MM/yyyy HH:mm:ss</fechaEnvio>} (UTC). Messages for a user without an
 * available session (one that has sent its presence) are stored and sent after the next presence.
 * <ul>
 * <li>messageSend (chat): messageReceive to the contact, messageReceiveReceipt back to the sender
 * (from the contact). messageSend (groupchat, to a group): messageReceive to the other members from
 * the group, with the sender's emisor; messageReceiveReceipt to the sender from the group.</li>
 * <li>messageConfirmReceive: forwarded to the original sender (for a group, from the group).</li>
 * <li>messageEscribiendo, ganandoDinero, finGanandoDinero: forwarded to a connected contact only.</li>
 * <li>Group actions: createGroup, invite, leaveGroup, kickMember, photoChange, subjectChange and
 * listGroups, answered as the app's group commands expect (see the methods below); the answer
 * to the member who asked comes after a round trip's time (see reply).</li>
 * <li>*Receipt codes are swallowed; a message without accion is routed to its user as it is.</li>
 * </ul>
 * Presence without "to" (available, background, estadoapp, useravatar, unavailable) goes to the
 * connected users who have the sender among their app contacts or asked for his presence
 * (subscribe); presence with "to" is forwarded to that user if connected.
 */
public class ChatServer {

	public static final String DOMAIN = "im-service.example";
	public static final String USER_DOMAIN = "messaging.example";
	public static final String GROUPS_DOMAIN = "groups.messaging.example";
	static final String KEY_FILE = "xmpp-server.p12";
	static final String KEY_PASSWORD = "standin";

	private static final String TLS_NS = "urn:ietf:params:xml:ns:xmpp-tls";
	private static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";

	/** A group as the server keeps it. Fields are read by tests; the server changes them under its lock. */
	public static final class Group {
		public final String code;
		public String subject;
		/** File name of the photo under /uploads/groups/avatar once one was announced, else null. */
		public String photo;
		public int owner;
		/** User ids, the owner included. */
		public final Set<Integer> members = new LinkedHashSet<Integer>();
		/** Message id → sender of the latest group messages, to route messageConfirmReceive. */
		final Map<String, Integer> senders = new LinkedHashMap<String, Integer>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
				return size() > 1000;
			}
		};

		Group(String code) {
			this.code = code;
		}
	}

	private final AppServer app;
	private final ServerSocket listener;
	private final SSLContext tls;
	private final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
	private final Map<Integer, List<String>> offline = new HashMap<Integer, List<String>>();
	/** User id → ids of the users who asked for his presence. */
	private final Map<Integer, Set<Integer>> watchers = new HashMap<Integer, Set<Integer>>();
	/** By the local part of the code. */
	private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	/** Milliseconds before the answer to a group request (see reply). */
	static final int LATENCY = 300;
	private final ScheduledExecutorService replies = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "standin-xmpp-replies");
			t.setDaemon(true);
			return t;
		}
	});

	private ChatServer(AppServer app, int port) throws IOException {
		this.app = app;
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			InputStream in = DeviceTrustStore.open(KEY_FILE);
			try {
				ks.load(in, KEY_PASSWORD.toCharArray());
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, KEY_PASSWORD.toCharArray());
			tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	/** Starts the server on 127.0.0.1:port (0 = a free port). */
	static ChatServer start(AppServer app, int port) throws IOException {
		final ChatServer server = new ChatServer(app, port);
		Thread t = new Thread(new Runnable() {
			public void run() {
				server.accept();
			}
		}, "standin-xmpp");
		t.setDaemon(true);
		t.start();
		return server;
	}

	int getPort() {
		return listener.getLocalPort();
	}

	void stop() {
		try {
			listener.close();
		} catch (IOException ignored) {
		}
		replies.shutdownNow();
		List<Session> all;
		synchronized (this) {
			all = new ArrayList<Session>(sessions.values());
		}
		for (Session s : all) {
			s.close();
		}
	}

	private void accept() {
		while (!listener.isClosed()) {
			try {
				Thread t = new Thread(new Session(listener.accept()), "standin-xmpp-session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/* ---------- API for tests ---------- */

	public synchronized Group group(String code) {
		return groups.get(local(code));
	}

	/** Stanzas stored for a user until his next presence. */
	public synchronized int offlineCount(int userId) {
		List<String> list = offline.get(Integer.valueOf(userId));
		return list == null ? 0 : list.size();
	}

	/** Whether the user has a session that has sent its presence. */
	public synchronized boolean isAvailable(int userId) {
		Session s = sessions.get(Integer.valueOf(userId));
		return s != null && s.available;
	}

	/* ---------- addresses ---------- */

	private static String bare(String jid) {
		if (jid == null) return null;
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}

	private static String local(String jid) {
		String b = bare(jid);
		if (b == null) return "";
		int at = b.indexOf('@');
		return at < 0 ? b : b.substring(0, at);
	}

	/** Digits only, without a leading international "00" (as the HTTP stand-in keeps phones). */
	private static String digits(String phone) {
		String d = phone.replaceAll("[^0-9]", "");
		return d.startsWith("00") ? d.substring(2) : d;
	}

	/** The validated, not banned user named by "{idUser}#{phone}@any", or null. */
	private User user(String jid) {
		String[] parts = local(jid).split("#");
		if (parts.length != 2) return null;
		try {
			synchronized (app) {
				User u = app.userById(Integer.parseInt(parts[0]));
				return u != null && u.validated && !u.banned && u.phone.equals(digits(parts[1])) ? u : null;
			}
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The user's address (see the class comment); viewer is kept for the callers. */
	private String jid(int userId, int viewer) {
		User u;
		synchronized (app) {
			u = app.userById(userId);
		}
		return userId + "#" + (u == null ? "" : u.phone) + "@" + USER_DOMAIN;
	}

	private static String now() {
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	/* ---------- delivery ---------- */

	/** A message of the server: type, from, to (the user's own code), id, accion and fechaEnvio. */
	private Stanza message(String type, String from, int to, String id, String accion) {
		Stanza m = new Stanza("message").set("type", type).set("from", from).set("to", jid(to, to)).set("id", id);
		m.setProperty("accion", accion);
		return stamp(m);
	}

	private static Stanza stamp(Stanza m) {
		m.remove("fechaEnvio");
		m.add("fechaEnvio", now());
		return m;
	}

	/** Sends to the user's available session, else (if store) keeps it for his next presence. */
	private void deliver(int userId, Stanza stanza, boolean store) {
		Integer id = Integer.valueOf(userId);
		Session s = sessions.get(id);
		String xml = stanza.toString();
		if (s != null && s.available && s.send(xml)) return;
		if (!store) return;
		List<String> list = offline.get(id);
		if (list == null) {
			list = new ArrayList<String>();
			offline.put(id, list);
		}
		list.add(xml);
	}

	/**
	 * The answer to a group request, sent after a network round trip's time (LATENCY): the app
	 * sends a request from a background task and arms its wait for the answer once the task is
	 * done, as a real server's answer comes later than that.
	 */
	private void reply(final int userId, final Stanza stanza) {
		replies.schedule(new Runnable() {
			public void run() {
				synchronized (ChatServer.this) {
					deliver(userId, stanza, true);
				}
			}
		}, LATENCY, TimeUnit.MILLISECONDS);
	}

	/* ---------- messages ---------- */

	private synchronized void message(Session s, Stanza m) {
		int from = s.user.id;
		String accion = m.property("accion");
		String code = accion == null ? "" : accion.toLowerCase(Locale.ROOT);
		boolean groupchat = "groupchat".equals(m.attr("type"));
		String id = m.attr("id");
		if (code.equals("messagesend") && groupchat) {
			Group g = memberGroup(m, from);
			if (g == null) return;
			g.senders.put(String.valueOf(id), Integer.valueOf(from));
			for (Integer member : g.members) {
				if (member.intValue() != from) deliver(member.intValue(), fanOut(m, g, from, member.intValue(), "messageReceive"), true);
			}
			deliver(from, message("groupchat", g.code, from, id, "messageReceiveReceipt"), true);
		} else if (code.equals("messagesend")) {
			User to = user(m.attr("to"));
			if (to == null) return;
			deliver(to.id, forward(s, m, to.id, "messageReceive"), true);
			deliver(from, message("chat", jid(to.id, from), from, id, "messageReceiveReceipt"), true);
		} else if (code.equals("messageconfirmreceive") && groupchat) {
			Group g = groups.get(local(m.attr("to")));
			Integer sender = g == null ? null : g.senders.get(String.valueOf(id));
			if (sender != null) deliver(sender.intValue(), fanOut(m, g, from, sender.intValue(), null), true);
		} else if (code.equals("messageconfirmreceive") || code.length() == 0) {
			User to = user(m.attr("to"));
			if (to != null) deliver(to.id, forward(s, m, to.id, null), true);
		} else if (code.equals("messageescribiendo") || code.equals("ganandodinero") || code.equals("finganandodinero")) {
			User to = user(m.attr("to"));
			if (to != null) deliver(to.id, forward(s, m, to.id, null).set("type", "chat"), false);
		} else if (code.equals("creategroup")) {
			createGroup(m, from);
		} else if (code.equals("invite")) {
			invite(m, from);
		} else if (code.equals("leavegroup")) {
			leave(m, from);
		} else if (code.equals("kickmember")) {
			kick(m, from);
		} else if (code.equals("photochange") || code.equals("subjectchange")) {
			change(m, from, code.equals("photochange"));
		} else if (code.equals("listgroups")) {
			listGroups(m, from);
		}
		// Anything else (the *Receipt codes, codes meant for clients) is swallowed
	}

	/** A 1:1 message passed on: from the sender's full address, to the user, accion replaced if given. */
	private Stanza forward(Session s, Stanza m, int to, String accion) {
		Stanza out = m.copy().set("from", jid(s.user.id, to) + "/" + s.resource).set("to", jid(to, to));
		if (!"groupchat".equals(out.attr("type"))) out.set("type", "chat");
		if (accion != null) out.setProperty("accion", accion);
		emisor(out, s.user.id, to);
		return stamp(out);
	}

	/** A group message passed on to one member: from the group, emisor the sender as that member knows him. */
	private Stanza fanOut(Stanza m, Group g, int sender, int to, String accion) {
		Stanza out = m.copy().set("from", g.code).set("to", jid(to, to)).set("type", "groupchat");
		if (accion != null) out.setProperty("accion", accion);
		emisor(out, sender, to);
		return stamp(out);
	}

	private void emisor(Stanza m, int userId, int viewer) {
		m.remove("emisor");
		m.add("emisor", jid(userId, viewer));
	}

	/* ---------- groups ---------- */

	/** The group the message is addressed to, if the user is one of its members. */
	private Group memberGroup(Stanza m, int userId) {
		Group g = groups.get(local(m.attr("to")));
		return g != null && g.members.contains(Integer.valueOf(userId)) ? g : null;
	}

	/** The users named by the message's members element (member children, and owner ones if asked). */
	private List<Integer> named(Stanza m, boolean owners) {
		List<Integer> ids = new ArrayList<Integer>();
		Stanza members = m.child("members");
		if (members == null) return ids;
		for (Stanza e : members.elements()) {
			User u = user(e.attr("jid"));
			if (u != null && (owners || e.name.equals("member")) && !ids.contains(Integer.valueOf(u.id))) ids.add(Integer.valueOf(u.id));
		}
		return ids;
	}

	/** {@code <members>} for the viewer: the owner, then the given users (or all members) flagged by type. */
	private Stanza members(Group g, int viewer, Set<Integer> users, Set<Integer> flagged, String type) {
		Stanza members = new Stanza("members");
		members.add(new Stanza("owner").set("jid", jid(g.owner, viewer)));
		for (Integer u : users == null ? g.members : users) {
			if (u.intValue() == g.owner && users == null) continue;
			Stanza e = new Stanza("member").set("jid", jid(u.intValue(), viewer));
			if (flagged.contains(u)) e.set("type", type);
			members.add(e);
		}
		return members;
	}

	/** A group notice to one member: from the group, with the subject and emisor when given. */
	private Stanza notice(Group g, int to, String id, String accion, int emisor, Stanza nick) {
		Stanza n = message("groupchat", g.code, to, id, accion);
		if (g.subject != null) n.add("subject", g.subject);
		if (emisor >= 0) n.add("emisor", jid(emisor, to));
		if (nick != null) n.add(nick.copy());
		return n;
	}

	/**
	 * createGroup to the new code: createGroupConfirm to the creator, inviteNotify (all members,
	 * type="new") to the others. A repeated request of the owner is confirmed again.
	 */
	private void createGroup(Stanza m, int from) {
		String code = bare(m.attr("to"));
		String id = m.attr("id");
		Group g = groups.get(local(code));
		if (g == null && local(code).length() > 0) {
			g = new Group(code);
			g.subject = m.childText("subject");
			g.owner = from;
			g.members.add(Integer.valueOf(from));
			g.members.addAll(named(m, true));
			groups.put(local(code), g);
			Set<Integer> all = new HashSet<Integer>(g.members);
			for (Integer member : g.members) {
				if (member.intValue() == from) continue;
				Stanza n = notice(g, member.intValue(), id, "inviteNotify", from, m.child("nick"));
				deliver(member.intValue(), n.add(members(g, member.intValue(), null, all, "new")), true);
			}
		}
		if (g != null && g.owner == from) reply(from, notice(g, from, id, "createGroupConfirm", -1, null));
	}

	/** invite: inviteReceipt to the inviter, inviteNotify (all members, the new ones type="new") to the others. */
	private void invite(Stanza m, int from) {
		Group g = memberGroup(m, from);
		if (g == null) return;
		Set<Integer> added = new LinkedHashSet<Integer>();
		for (Integer u : named(m, false)) {
			if (g.members.add(u)) added.add(u);
		}
		String id = m.attr("id");
		reply(from, notice(g, from, id, "inviteReceipt", -1, null));
		if (added.isEmpty()) return;
		for (Integer member : g.members) {
			if (member.intValue() == from) continue;
			Stanza n = notice(g, member.intValue(), id, "inviteNotify", from, m.child("nick"));
			deliver(member.intValue(), n.add(members(g, member.intValue(), null, added, "new")), true);
		}
	}

	/** leaveGroup: leaveGroupConfirm to the leaver, leaveGroupNotify (owner + leaver type="leave") to the rest. */
	private void leave(Stanza m, int from) {
		Group g = memberGroup(m, from);
		if (g == null) return;
		Integer leaver = Integer.valueOf(from);
		g.members.remove(leaver);
		String id = m.attr("id");
		reply(from, notice(g, from, id, "leaveGroupConfirm", -1, null));
		if (g.members.isEmpty()) {
			groups.remove(local(g.code));
			return;
		}
		if (g.owner == from) g.owner = g.members.iterator().next().intValue();
		Set<Integer> just = new HashSet<Integer>();
		just.add(leaver);
		for (Integer member : g.members) {
			Stanza n = notice(g, member.intValue(), id, "leaveGroupNotify", from, m.child("nick"));
			deliver(member.intValue(), n.add(members(g, member.intValue(), just, just, "leave")), true);
		}
	}

	/**
	 * kickMember (owner only): kickMemberConfirm to the owner, kickMe to each kicked member and
	 * kickMemberNotify (owner + the kicked type="kick", subject) to the other members.
	 */
	private void kick(Stanza m, int from) {
		Group g = memberGroup(m, from);
		if (g == null || g.owner != from) return;
		Set<Integer> kicked = new LinkedHashSet<Integer>();
		for (Integer u : named(m, false)) {
			if (u.intValue() != from && g.members.remove(u)) kicked.add(u);
		}
		String id = m.attr("id");
		reply(from, notice(g, from, id, "kickMemberConfirm", -1, null));
		for (Integer u : kicked) {
			deliver(u.intValue(), notice(g, u.intValue(), id, "kickMe", from, null), true);
		}
		if (kicked.isEmpty()) return;
		for (Integer member : g.members) {
			if (member.intValue() == from) continue;
			Stanza n = notice(g, member.intValue(), id, "kickMemberNotify", from, m.child("nick"));
			deliver(member.intValue(), n.add(members(g, member.intValue(), kicked, kicked, "kick")), true);
		}
	}

	/**
	 * photoChange (the picture is uploaded over HTTP first, as "{code, # → _}.jpg") and subjectChange:
	 * ...Confirm to the member who made it, ...Notify to the others, each with emisor (that member),
	 * his nick and the subject.
	 */
	private void change(Stanza m, int from, boolean photo) {
		Group g = memberGroup(m, from);
		if (g == null) return;
		if (photo) {
			g.photo = local(g.code).replace('#', '_') + ".jpg";
		} else if (m.childText("subject") != null) {
			g.subject = m.childText("subject");
		}
		String kind = photo ? "photoChange" : "subjectChange";
		for (Integer member : g.members) {
			boolean self = member.intValue() == from;
			Stanza n = notice(g, member.intValue(), m.attr("id"), kind + (self ? "Confirm" : "Notify"), from, m.child("nick"));
			if (self) {
				reply(from, n);
			} else {
				deliver(member.intValue(), n, true);
			}
		}
	}

	/** listGroups: listGroupsResponse from the groups domain with every group of the user. */
	private void listGroups(Stanza m, int from) {
		Stanza list = new Stanza("groups");
		for (Group g : groups.values()) {
			if (!g.members.contains(Integer.valueOf(from))) continue;
			Stanza e = members(g, from, null, new HashSet<Integer>(), null);
			Stanza group = new Stanza("group").set("name", g.code).set("subject", g.subject == null ? "" : g.subject);
			group.children.addAll(e.children);
			list.add(group);
		}
		deliver(from, message("groupchat", GROUPS_DOMAIN, from, m.attr("id"), "listGroupsResponse").add(list), true);
	}

	/* ---------- presence and roster ---------- */

	/** Whether viewer wants user's presence: user is among viewer's app contacts or viewer subscribed. */
	private boolean watches(int viewer, User user) {
		Set<Integer> w = watchers.get(Integer.valueOf(user.id));
		if (w != null && w.contains(Integer.valueOf(viewer))) return true;
		synchronized (app) {
			User v = app.userById(viewer);
			return v != null && v.contacts.contains(user.phone);
		}
	}

	private synchronized void presence(Session s, Stanza p) {
		String to = p.attr("to");
		String type = p.attr("type");
		if (to != null && !bare(to).equals(DOMAIN)) {
			User t = user(to);
			if (t == null) return;
			Set<Integer> w = watchers.get(Integer.valueOf(t.id));
			if (w == null) {
				w = new HashSet<Integer>();
				watchers.put(Integer.valueOf(t.id), w);
			}
			if ("subscribe".equals(type)) w.add(Integer.valueOf(s.user.id));
			if ("unsubscribe".equals(type)) w.remove(Integer.valueOf(s.user.id));
			deliver(t.id, p.copy().set("from", jid(s.user.id, t.id) + "/" + s.resource).set("to", jid(t.id, t.id)), false);
			return;
		}
		boolean first = !s.available;
		if ("unavailable".equals(type)) {
			s.available = false;
			s.last = null;
		} else {
			s.available = true;
			if (type == null || "available".equals(type) || "background".equals(type)) s.last = p;
		}
		broadcast(s, p);
		if (first && s.available) {
			for (Session other : sessions.values()) {
				if (other != s && other.available && other.last != null && watches(s.user.id, other.user)) {
					s.send(other.last.copy().set("from", jid(other.user.id, s.user.id) + "/" + other.resource).set("to", s.jid()).toString());
				}
			}
			List<String> stored = offline.remove(Integer.valueOf(s.user.id));
			if (stored != null) {
				for (Iterator<String> it = stored.iterator(); it.hasNext();) {
					if (!s.send(it.next())) break;
					it.remove();
				}
				if (!stored.isEmpty()) offline.put(Integer.valueOf(s.user.id), stored);
			}
		}
	}

	private void broadcast(Session s, Stanza p) {
		for (Session other : sessions.values()) {
			if (other != s && other.available && watches(other.user.id, s.user)) {
				other.send(p.copy().set("from", jid(s.user.id, other.user.id) + "/" + s.resource).set("to", other.jid()).toString());
			}
		}
	}

	private Stanza roster(int userId) {
		Stanza query = new Stanza("query").set("xmlns", "jabber:iq:roster");
		List<String> phones;
		synchronized (app) {
			phones = new ArrayList<String>(app.userById(userId).contacts);
		}
		for (String phone : phones) {
			User c;
			synchronized (app) {
				c = app.userByPhone(phone);
			}
			if (c == null || !c.validated || c.banned) continue;
			query.add(new Stanza("item").set("jid", jid(c.id, userId)).set("name", c.name == null ? c.phone : c.name).set("subscription", "both"));
		}
		return query;
	}

	/* ---------- one connection ---------- */

	private final class Session implements Runnable {

		private Socket socket;
		private OutputStream out;
		private Stanza.Reader reader;
		private boolean secure;
		User user;
		String resource;
		/** Set by the first presence; messages are delivered from then on. */
		boolean available;
		/** The last availability presence sent to the others (answers probes of newcomers). */
		Stanza last;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			streams();
		}

		private void streams() throws IOException {
			out = socket.getOutputStream();
			reader = new Stanza.Reader(new BufferedInputStream(socket.getInputStream()));
		}

		String jid() {
			return ChatServer.this.jid(user.id, user.id) + "/" + resource;
		}

		public void run() {
			try {
				while (true) {
					Stanza e = reader.next();
					if (e == null) break;
					if (e.name.endsWith("stream")) {
						open();
					} else if (!secure) {
						if (!e.name.equals("starttls")) break;
						write("<proceed xmlns='" + TLS_NS + "'/>");
						SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, "127.0.0.1", socket.getPort(), true);
						ssl.setUseClientMode(false);
						ssl.startHandshake();
						socket = ssl;
						streams();
						secure = true;
					} else if (user == null) {
						if (!e.name.equals("auth") || !auth(e)) {
							write("<failure xmlns='" + SASL_NS + "'><not-authorized/></failure>");
						} else {
							write("<success xmlns='" + SASL_NS + "'/>");
						}
					} else if (e.name.equals("iq")) {
						iq(e);
					} else if (e.name.equals("message") && resource != null) {
						message(this, e);
					} else if (e.name.equals("presence") && resource != null) {
						presence(this, e);
					}
				}
			} catch (IOException ex) {
				// connection dropped
			} finally {
				close();
				end();
			}
		}

		private void open() throws IOException {
			StringBuilder features = new StringBuilder("<stream:features>");
			if (!secure) {
				features.append("<starttls xmlns='" + TLS_NS + "'><required/></starttls>");
			} else if (user == null) {
				features.append("<mechanisms xmlns='" + SASL_NS + "'><mechanism>PLAIN</mechanism></mechanisms>");
			} else {
				features.append("<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>");
			}
			write("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
					+ " from='" + DOMAIN + "' id='" + UUID.randomUUID().toString().substring(0, 8) + "' version='1.0'>" + features
					+ "</stream:features>");
		}

		/** SASL PLAIN: [authzid] NUL "{idUser}#{phone}" NUL "{phone}cysavik{sequentialId}". */
		private boolean auth(Stanza e) {
			if (!"PLAIN".equals(e.attr("mechanism"))) return false;
			String[] parts;
			try {
				parts = new String(Base64.getDecoder().decode(e.text().trim()), StandardCharsets.UTF_8).split("\u0000", -1);
			} catch (IllegalArgumentException ex) {
				return false;
			}
			if (parts.length != 3) return false;
			String name = parts[1];
			User u = user(name);
			if (u == null || name.indexOf('#') < 0 || parts[0].length() > 0 && !bare(parts[0]).equals(name) && !local(parts[0]).equals(name)) return false;
			String phone = name.substring(name.indexOf('#') + 1);
			synchronized (app) {
				if (!parts[2].equals(phone + "cysavik" + u.sequentialId)) return false;
			}
			user = u;
			return true;
		}

		private void iq(Stanza iq) throws IOException {
			String type = iq.attr("type");
			if (!"get".equals(type) && !"set".equals(type)) return;
			Stanza child = iq.elements().isEmpty() ? null : iq.elements().get(0);
			String ns = child == null ? "" : String.valueOf(child.attr("xmlns"));
			Stanza reply = new Stanza("iq").set("type", "result").set("id", iq.attr("id"));
			if (ns.equals("urn:ietf:params:xml:ns:xmpp-bind")) {
				String r = child.childText("resource");
				resource = r == null || r.trim().length() == 0 ? "standin" : r.trim();
				reply.set("to", jid());
				reply.add(new Stanza("bind").set("xmlns", ns).add("jid", jid()));
				bound();
			} else if (resource == null) {
				reply.set("type", "error").add(error("not-authorized"));
			} else if (ns.equals("jabber:iq:roster") && "get".equals(type)) {
				reply.set("to", jid()).add(roster(user.id));
			} else if (ns.equals("urn:xmpp:ping") || ns.equals("urn:ietf:params:xml:ns:xmpp-session") || ns.equals("jabber:iq:roster")) {
				reply.set("from", DOMAIN).set("to", jid());
			} else {
				reply.set("type", "error").set("from", iq.attr("to")).set("to", jid()).add(error("service-unavailable"));
			}
			write(reply.toString());
		}

		private Stanza error(String condition) {
			return new Stanza("error").set("type", "cancel").add(new Stanza(condition).set("xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas"));
		}

		/** A new session of the user replaces the old one (which gets a conflict stream error). */
		private void bound() {
			Session old;
			synchronized (ChatServer.this) {
				old = sessions.put(Integer.valueOf(user.id), this);
			}
			if (old != null && old != this) {
				old.send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
				old.close();
			}
		}

		private void end() {
			synchronized (ChatServer.this) {
				if (user != null && sessions.get(Integer.valueOf(user.id)) == this) {
					sessions.remove(Integer.valueOf(user.id));
					if (available) {
						available = false;
						broadcast(this, new Stanza("presence").set("type", "unavailable"));
					}
				}
			}
		}

		private void write(String xml) throws IOException {
			synchronized (this) {
				out.write(xml.getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		}

		/** Writes, closing the session when that fails; false if it failed. */
		boolean send(String xml) {
			try {
				write(xml);
				return true;
			} catch (IOException e) {
				close();
				return false;
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}
}
