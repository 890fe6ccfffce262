// Replacement for Smack 3.2.1's Presence (this class shadows the jar's). The modified Smack the app
// was written against adds the presence types background, estadoapp and useravatar and a message
// text; that Smack can't be had, so this is own code. Everything the 3.2.1 jar itself calls on
// Presence (PacketParserUtils, Roster, ...) is kept, with the 3.2.1 behaviour.
//
// Wire encoding of the additions (a chat-server stand-in has to use the same):
//   Type.background / estadoapp / useravatar -> type="background" / "estadoapp" / "useravatar"
//              (the 3.2.1 parser reads the type with Type.valueOf, so these parse back).
//   message  -> the <status> child: setMessage/getMessage are the status text
//              (e.g. <presence type="useravatar"><status>12_600111222.jpg</status></presence>).
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class Presence extends Packet {

	private Type type = Type.available;
	private String status = null;
	private int priority = Integer.MIN_VALUE;
	private Mode mode = null;
	private String language;

	/**
	 * The only constructor; 3.2.1's Presence also has Presence(Type, String, int, Mode), and its
	 * isAway() and getLanguage() are not here either.
	 */
	public Presence(Type type) {
		setType(type);
	}

	public boolean isAvailable() {
		return type == Type.available;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		if (type == null) {
			throw new NullPointerException("Type cannot be null");
		}
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/** Addition of the modified Smack: the text carried by the presence, sent as its status. */
	public String getMessage() {
		return getStatus();
	}

	public void setMessage(String message) {
		setStatus(message);
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		if (priority < -128 || priority > 128) {
			throw new IllegalArgumentException("Priority value " + priority + " is not valid. Valid range is -128 through 128.");
		}
		this.priority = priority;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<presence");
		Message.appendAttributes(buf, this, language);
		if (type != Type.available) {
			buf.append(" type=\"").append(type).append("\"");
		}
		buf.append(">");
		if (status != null) {
			buf.append("<status>").append(StringUtils.escapeForXML(status)).append("</status>");
		}
		if (priority != Integer.MIN_VALUE) {
			buf.append("<priority>").append(priority).append("</priority>");
		}
		if (mode != null && mode != Mode.available) {
			buf.append("<show>").append(mode).append("</show>");
		}
		buf.append(getExtensionsXML());
		if (getError() != null) {
			buf.append(getError().toXML());
		}
		buf.append("</presence>");
		return buf.toString();
	}

	public enum Type {
		available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error,
		/** Additions of the modified Smack: app in background, app status text, avatar file name. */
		background, estadoapp, useravatar
	}

	public enum Mode {
		chat, available, away, xa, dnd
	}
}
