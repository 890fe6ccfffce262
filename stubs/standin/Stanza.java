package standin;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app maker's chat server (which cannot be had): one XML element of the XMPP
 * stream as ChatServer reads and writes it (name with any prefix as written, attributes, children
 * in order: Stanza or text), and the stream reader. Attribute values and text are kept unescaped
 * and escaped again on output, so stanzas pass through with their extensions and jive properties
 * (see Message's top comment in stubs/org/jivesoftware/smack/packet) as they came.
 */
final class Stanza {

	static final String PROPERTIES = "http://www.jivesoftware.com/xmlns/xmpp/properties";

	final String name;
	final Map<String, String> attrs = new LinkedHashMap<String, String>();
	final List<Object> children = new ArrayList<Object>();

	Stanza(String name) {
		this.name = name;
	}

	String attr(String key) {
		return attrs.get(key);
	}

	/** Sets an attribute (null removes it). */
	Stanza set(String key, String value) {
		if (value == null) {
			attrs.remove(key);
		} else {
			attrs.put(key, value);
		}
		return this;
	}

	Stanza add(Object child) {
		children.add(child);
		return this;
	}

	/** Adds a child element {@code <name>text</name>}, returning this. */
	Stanza add(String child, String text) {
		return add(new Stanza(child).add(text));
	}

	Stanza child(String childName) {
		for (Object o : children) {
			if (o instanceof Stanza && ((Stanza) o).name.equals(childName)) return (Stanza) o;
		}
		return null;
	}

	List<Stanza> elements() {
		List<Stanza> list = new ArrayList<Stanza>();
		for (Object o : children) {
			if (o instanceof Stanza) list.add((Stanza) o);
		}
		return list;
	}

	String text() {
		StringBuilder sb = new StringBuilder();
		for (Object o : children) {
			if (o instanceof String) sb.append(o);
		}
		return sb.toString();
	}

	String childText(String childName) {
		Stanza c = child(childName);
		return c == null ? null : c.text();
	}

	void remove(String childName) {
		for (Iterator<Object> it = children.iterator(); it.hasNext();) {
			Object o = it.next();
			if (o instanceof Stanza && ((Stanza) o).name.equals(childName)) it.remove();
		}
	}

	Stanza copy() {
		Stanza c = new Stanza(name);
		c.attrs.putAll(attrs);
		for (Object o : children) {
			c.children.add(o instanceof Stanza ? ((Stanza) o).copy() : o);
		}
		return c;
	}

	/** The string value of a jive property, or null. */
	String property(String key) {
		Stanza props = child("properties");
		if (props == null) return null;
		for (Stanza p : props.elements()) {
			if (key.equals(p.childText("name"))) return p.childText("value");
		}
		return null;
	}

	/** Sets a jive property as a string, replacing any old value. */
	void setProperty(String key, String value) {
		Stanza props = child("properties");
		if (props == null) {
			props = new Stanza("properties").set("xmlns", PROPERTIES);
			add(props);
		}
		for (Iterator<Object> it = props.children.iterator(); it.hasNext();) {
			Object o = it.next();
			if (o instanceof Stanza && key.equals(((Stanza) o).childText("name"))) it.remove();
		}
		props.add(new Stanza("property").add("name", key).add(new Stanza("value").set("type", "string").add(value)));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb);
		return sb.toString();
	}

	private void write(StringBuilder sb) {
		sb.append('<').append(name);
		for (Map.Entry<String, String> a : attrs.entrySet()) {
			sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
		}
		if (children.isEmpty()) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		for (Object o : children) {
			if (o instanceof Stanza) {
				((Stanza) o).write(sb);
			} else {
				sb.append(escape((String) o));
			}
		}
		sb.append("</").append(name).append('>');
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|lt|gt|amp|quot|apos);");

	static String unescape(String s) {
		if (s.indexOf('&') < 0) return s;
		Matcher m = ENTITY.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String r = e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("amp") ? "&" : e.equals("quot") ? "\"" : e.equals("apos") ? "'"
					: new String(Character.toChars(e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Reads an XMPP stream one top-level element at a time. A stream header (stream:stream start tag,
	 * also a restarted one) comes back as an empty Stanza named by it; the stream's end gives null.
	 * Reads byte by byte, so nothing past the current element is taken from the socket (STARTTLS).
	 */
	static final class Reader {

		private static final int MAX = 4 * 1024 * 1024;
		private static final Pattern ATTR = Pattern.compile("([^\\s=]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

		private final InputStream in;
		private int size;

		Reader(InputStream in) {
			this.in = in;
		}

		private int read() throws IOException {
			int c = in.read();
			if (c < 0) throw new EOFException();
			if (++size > MAX) throw new IOException("stanza too large");
			return c;
		}

		Stanza next() throws IOException {
			size = 0;
			Deque<Stanza> open = new ArrayDeque<Stanza>();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			while (true) {
				int c = read();
				if (c != '<') {
					buf.write(c);
					continue;
				}
				if (buf.size() > 0 && !open.isEmpty()) open.peek().add(unescape(buf.toString("UTF-8")));
				buf.reset();
				String tag = tag();
				if (tag.startsWith("?") || tag.startsWith("!")) continue;
				if (tag.startsWith("/")) {
					if (open.isEmpty()) return null;
					Stanza done = open.pop();
					if (open.isEmpty()) return done;
					continue;
				}
				boolean empty = tag.endsWith("/");
				Stanza e = parse(empty ? tag.substring(0, tag.length() - 1) : tag);
				if (open.isEmpty() && (e.name.equals("stream:stream") || e.name.equals("stream"))) return e;
				if (!open.isEmpty()) open.peek().add(e);
				if (!empty) {
					open.push(e);
				} else if (open.isEmpty()) {
					return e;
				}
			}
		}

		/** The text of a tag after '<' up to its '>' (outside quotes). */
		private String tag() throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			int quote = 0;
			while (true) {
				int c = read();
				if (quote == 0 && c == '>') break;
				if (c == '"' || c == '\'') quote = quote == 0 ? c : quote == c ? 0 : quote;
				b.write(c);
			}
			return new String(b.toByteArray(), StandardCharsets.UTF_8).trim();
		}

		private static Stanza parse(String tag) {
			int sp = 0;
			while (sp < tag.length() && !Character.isWhitespace(tag.charAt(sp))) sp++;
			Stanza e = new Stanza(tag.substring(0, sp));
			Matcher m = ATTR.matcher(tag.substring(sp));
			while (m.find()) {
				e.attrs.put(m.group(1), unescape(m.group(3) != null ? m.group(3) : m.group(4)));
			}
			return e;
		}
	}
}
