// Replacement for Smack 3.2.1's Message (this class shadows the jar's). The app was written against a
// modified Smack whose Message adds accion, tipo and idMessage and the type broadcastroster; that
// Smack can't be had, so this is own code. Everything the 3.2.1 jar itself calls on Message
// (PacketParserUtils, ChatManager, MultiUserChat, ...) is kept, with the 3.2.1 behaviour.
//
// Wire encoding of the additions (a chat-server stand-in has to use the same):
//   accion  -> Smack (jive) message property "accion", a string:
//              <properties xmlns="http://www.jivesoftware.com/xmlns/xmpp/properties">
//                <property><name>accion</name><value type="string">messageReceive</value></property>
//                <property><name>tipo</name><value type="string">0</value></property>
//              </properties>
//   tipo    -> property "tipo", a string, in the same <properties> element.
//              The 3.2.1 parser reads <properties> back into the packet's properties, so no
//              provider is needed on either side.
//   idMessage -> the stanza's id attribute. It is a plain field here: XMPPService.fillMessage
//              copies it into the packet id before sending, and XMPPService copies an incoming
//              id back into it (setIdMessage(getPacketID())) before dispatching.
//   Type.broadcastroster -> type="broadcastroster".
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.util.StringUtils;

public class Message extends Packet {

	private static final String PROPERTY_ACCION = "accion";
	private static final String PROPERTY_TIPO = "tipo";

	private Type type = Type.normal;
	private String thread = null;
	private String language;
	private String idMessage;

	private final Set<Subject> subjects = new HashSet<Subject>();
	private final Set<Body> bodies = new HashSet<Body>();

	public Message() {
	}

	public Message(String to) {
		setTo(to);
	}

	public Message(String to, Type type) {
		setTo(to);
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		if (type == null) {
			throw new IllegalArgumentException("Type cannot be null.");
		}
		this.type = type;
	}

	// --- additions of the modified Smack ---

	public String getAccion() {
		return (String) getProperty(PROPERTY_ACCION);
	}

	public void setAccion(String accion) {
		setStringProperty(PROPERTY_ACCION, accion);
	}

	public String getTipo() {
		return (String) getProperty(PROPERTY_TIPO);
	}

	public void setTipo(String tipo) {
		setStringProperty(PROPERTY_TIPO, tipo);
	}

	public String getIdMessage() {
		return idMessage;
	}

	public void setIdMessage(String idMessage) {
		this.idMessage = idMessage;
	}

	private void setStringProperty(String name, String value) {
		if (value == null) {
			deleteProperty(name);
		} else {
			setProperty(name, value);
		}
	}

	// --- subject ---

	public String getSubject() {
		return getSubject(null);
	}

	public String getSubject(String language) {
		Subject subject = findSubject(language);
		return subject == null ? null : subject.subject;
	}

	public void setSubject(String subject) {
		if (subject == null) {
			Subject old = findSubject(null);
			if (old != null) {
				subjects.remove(old);
			}
			return;
		}
		addSubject(null, subject);
	}

	/**
	 * Unlike 3.2.1's Message there is no getSubjects() or removeSubject; setSubject(null) removes
	 * only the subject in the message's own or default language.
	 */
	public Subject addSubject(String language, String subject) {
		Subject s = new Subject(languageOrDefault(language), subject);
		subjects.add(s);
		return s;
	}

	private Subject findSubject(String language) {
		String lang = languageOrDefault(language);
		for (Subject s : subjects) {
			if (lang.equals(s.language)) {
				return s;
			}
		}
		return null;
	}

	// --- body ---

	public String getBody() {
		return getBody(null);
	}

	public String getBody(String language) {
		Body body = findBody(language);
		return body == null ? null : body.message;
	}

	public Collection<Body> getBodies() {
		return Collections.unmodifiableCollection(new ArrayList<Body>(bodies));
	}

	public void setBody(String body) {
		if (body == null) {
			Body old = findBody(null);
			if (old != null) {
				bodies.remove(old);
			}
			return;
		}
		addBody(null, body);
	}

	public Body addBody(String language, String body) {
		Body b = new Body(languageOrDefault(language), body);
		bodies.add(b);
		return b;
	}

	/**
	 * Removal is only by Body; 3.2.1's removeBody(String language) and getBodyLanguages() are not
	 * here.
	 */
	public boolean removeBody(Body body) {
		return bodies.remove(body);
	}

	private Body findBody(String language) {
		String lang = languageOrDefault(language);
		for (Body b : bodies) {
			if (lang.equals(b.language)) {
				return b;
			}
		}
		return null;
	}

	// --- thread and language ---

	public String getThread() {
		return thread;
	}

	public void setThread(String thread) {
		this.thread = thread;
	}

	/**
	 * Unlike 3.2.1's Message there is no getLanguage(), so the language set here can't be read
	 * back.
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	/** "" means no language; null means the message's own language, else the default one. */
	private String languageOrDefault(String language) {
		String lang = "".equals(language) ? null : language;
		if (lang == null) {
			lang = this.language;
		}
		if (lang == null) {
			lang = getDefaultLanguage();
		}
		return lang;
	}

	/** The attributes of a stanza's opening tag that messages and presences share. */
	static void appendAttributes(StringBuilder buf, Packet packet, String language) {
		if (packet.getXmlns() != null) {
			buf.append(" xmlns=\"").append(packet.getXmlns()).append("\"");
		}
		if (language != null) {
			buf.append(" xml:lang=\"").append(language).append("\"");
		}
		if (packet.getPacketID() != null) {
			buf.append(" id=\"").append(packet.getPacketID()).append("\"");
		}
		if (packet.getTo() != null) {
			buf.append(" to=\"").append(StringUtils.escapeForXML(packet.getTo())).append("\"");
		}
		if (packet.getFrom() != null) {
			buf.append(" from=\"").append(StringUtils.escapeForXML(packet.getFrom())).append("\"");
		}
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<message");
		appendAttributes(buf, this, language);
		if (type != Type.normal) {
			buf.append(" type=\"").append(type).append("\"");
		}
		buf.append(">");

		// The subject and body in the message's language go first without xml:lang.
		Subject defaultSubject = findSubject(null);
		if (defaultSubject != null) {
			buf.append("<subject>").append(StringUtils.escapeForXML(defaultSubject.subject)).append("</subject>");
		}
		for (Subject s : subjects) {
			if (!s.equals(defaultSubject)) {
				buf.append("<subject xml:lang=\"").append(s.language).append("\">");
				buf.append(StringUtils.escapeForXML(s.subject)).append("</subject>");
			}
		}
		Body defaultBody = findBody(null);
		if (defaultBody != null) {
			buf.append("<body>").append(StringUtils.escapeForXML(defaultBody.message)).append("</body>");
		}
		for (Body b : bodies) {
			if (!b.equals(defaultBody)) {
				buf.append("<body xml:lang=\"").append(b.language).append("\">");
				buf.append(StringUtils.escapeForXML(b.message)).append("</body>");
			}
		}
		if (thread != null) {
			buf.append("<thread>").append(thread).append("</thread>");
		}
		if (type == Type.error && getError() != null) {
			buf.append(getError().toXML());
		}
		buf.append(getExtensionsXML());
		buf.append("</message>");
		return buf.toString();
	}

	public static class Subject {

		private final String language;
		private final String subject;

		private Subject(String language, String subject) {
			if (language == null || subject == null) {
				throw new NullPointerException("Language and subject cannot be null.");
			}
			this.language = language;
			this.subject = subject;
		}

		public String getLanguage() {
			return language;
		}

		public String getSubject() {
			return subject;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Subject)) {
				return false;
			}
			Subject other = (Subject) o;
			return language.equals(other.language) && subject.equals(other.subject);
		}

		@Override
		public int hashCode() {
			return 31 * language.hashCode() + subject.hashCode();
		}
	}

	public static class Body {

		private final String language;
		private final String message;

		private Body(String language, String message) {
			if (language == null || message == null) {
				throw new NullPointerException("Language and message cannot be null.");
			}
			this.language = language;
			this.message = message;
		}

		public String getLanguage() {
			return language;
		}

		public String getMessage() {
			return message;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Body)) {
				return false;
			}
			Body other = (Body) o;
			return language.equals(other.language) && message.equals(other.message);
		}

		@Override
		public int hashCode() {
			return 31 * language.hashCode() + message.hashCode();
		}
	}

	public enum Type {
		normal, chat, groupchat, headline, error,
		/** Addition of the modified Smack: a message for everyone in the sender's roster. */
		broadcastroster;

		/** Unknown or missing values give normal, as the 3.2.1 parser expects. */
		public static Type fromString(String name) {
			try {
				return Type.valueOf(name);
			} catch (Exception e) {
				return normal;
			}
		}
	}
}
