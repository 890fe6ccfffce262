package com.cysavik.CysaVik;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONObject;

import android.util.Base64;

import standin.ChatServer;

/**
 * The other phone of a chat: a second user signed up on the stand-in over HTTP with the form
 * fields the app sends, then logged in with plain Smack 3.2.1, speaking the app's wire
 * conventions (accion and tipo as message properties, the local message id as the stanza id).
 */
public class OtherPhone {

	public final String phone, name, code;
	public final int id;
	private final XMPPConnection connection;
	private final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

	private OtherPhone(String phone, String name, int id, String sequentialId) throws Exception {
		this.phone = phone;
		this.name = name;
		this.id = id;
		// This is the address the app writes to: "<id>#<phone>@" plus USER_DOMAIN. For example, id
		// 5 and phone 34600222333 give "5#34600222333@" followed by the domain.
		this.code = id + "#" + phone + "@" + ChatServer.USER_DOMAIN;
		// The XMPP server is always on the local host. Its port comes from cysavik.xmpp.port, 5222
		// when unset.
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", Integer.getInteger("cysavik.xmpp.port", 5222), ChatServer.DOMAIN);
		config.setTruststoreType("AndroidCAStore");
		config.setTruststorePath(null);
		config.setTruststorePassword(null);
		config.setSendPresence(true);
		connection = new XMPPConnection(config);
		connection.connect();
		// The listener is registered before login, so messages delivered as the session starts are
		// queued too. Only Message packets pass the filter, which keeps the cast valid.
		connection.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				received.add((Message) packet);
			}
		}, new PacketTypeFilter(Message.class));
		// The username is "<id>#<phone>" and the password is the phone, "cysavik" and the
		// sequentialId. The resource is "otherphone".
		connection.login(id + "#" + phone, phone + "cysavik" + sequentialId, "otherphone");
	}

	/** Signs the user up (registerv3, then validateUserCode with the SMS code) and logs him in. */
	public static OtherPhone signUp(String phone, String name) throws Exception {
		// Each text field is base64 of its bytes, then URL-encoded, as b64 does.
		JSONObject reg = post("cmd=registerv3&pais=" + b64("es") + "&phone=" + b64(phone) + "&nombre=" + b64(name)
				+ "&identificador=" + b64("other-" + phone) + "&os=Android&codEmb=1").getJSONObject("respObj");
		int id = reg.getInt("idUser");
		String seq = reg.getString("sequentialId");
		// The server's /sms/<phone> page holds the code it sent. Its first token is the code.
		InputStream sms = new URL(server() + "/sms/" + phone).openStream();
		post("cmd=validateUserCode&userId=" + id + "&userPhone=" + b64(phone) + "&sequentialId=" + b64(seq) + "&code="
				+ new Scanner(sms, "UTF-8").next());
		sms.close();
		return new OtherPhone(phone, name, id, seq);
	}

	/** Sends a message with the given accion (and tipo "0" for text) to the app user of code. */
	public void send(String to, String accion, String body, String id) {
		Message m = new Message(to, Message.Type.chat);
		m.setAccion(accion);
		// A null body also leaves tipo unset, for messages that only carry an accion.
		if (body != null) {
			m.setBody(body);
			m.setTipo("0");
		}
		m.setPacketID(id);
		connection.sendPacket(m);
	}

	public void send(Packet packet) {
		connection.sendPacket(packet);
	}

	/** The next message received with that accion, running the app's main looper up to 20 s; null if none. */
	public Message next(String accion) throws InterruptedException {
		// This waits up to 20 s of wall time. Messages with another accion are taken off the queue
		// and dropped, so they can't be fetched later.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			Message m = received.poll();
			if (m == null) {
				// When the queue is empty, the app's main looper runs 50 ms so the app can answer.
				AppRunner.idle(50);
			} else if (accion.equals(m.getAccion())) {
				return m;
			}
		}
		return null;
	}

	public void presence(Presence.Type type) {
		connection.sendPacket(new Presence(type));
	}

	/** The stand-in this phone talks to: the one the app is pointed at, or a new one in this JVM. */
	private static String server() throws Exception {
		// AppRunner.server() sets cysavik.server when it starts a server here. Otherwise the value
		// given on the command line is used.
		if (System.getProperty("cysavik.server") == null) {
			AppRunner.server();
		}
		return System.getProperty("cysavik.server");
	}

	private static String b64(String text) throws Exception {
		// ISO-8859-1 gives one byte per character, and characters outside it become '?'. NO_WRAP
		// keeps the base64 on one line. URL encoding protects '+', '/' and '=' inside the form.
		return URLEncoder.encode(Base64.encodeToString(text.getBytes("ISO-8859-1"), Base64.NO_WRAP), "UTF-8");
	}

	private static JSONObject post(String form) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(server() + "/servPush/controller").openConnection();
		http.setDoOutput(true);
		OutputStream out = http.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		InputStream in = http.getInputStream();
		// The "\A" delimiter makes the whole reply one token.
		String reply = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return new JSONObject(reply);
	}
}
