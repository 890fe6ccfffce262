package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app maker's web server (which cannot be had): the small HTTP helpers the
 * stand-in AppServer needs - form and query parameters, a minimal multipart/form-data reader,
 * the app's Base64 text fields (ISO-8859-1 bytes), MD5 and a tiny JSON writer.
 */
final class Http {

	private Http() {
	}

	/** Request parameters; a name may come more than once (e.g. groupMedia in upload queries). */
	static final class Params {
		private final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();

		void add(String name, String value) {
			List<String> list = values.get(name);
			if (list == null) {
				list = new ArrayList<String>();
				values.put(name, list);
			}
			list.add(value);
		}

		/** First value, or null (also null for a bare key without '='). */
		String get(String name) {
			List<String> list = values.get(name);
			return list == null ? null : list.get(0);
		}

		String last(String name) {
			List<String> list = values.get(name);
			return list == null ? null : list.get(list.size() - 1);
		}

		/** The Base64 field decoded as the app encodes it; null when absent or not Base64. */
		String base64(String name) {
			String value = get(name);
			if (value == null) return null;
			try {
				return new String(Base64.getMimeDecoder().decode(value), StandardCharsets.ISO_8859_1);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
	}

	/**
	 * Adds "a=1&b=2" pairs to params. A form body (plusIsSpace) is fully URL-decoded; an upload
	 * query carries raw Base64, so there '+' stays '+'.
	 */
	static void parse(String text, boolean plusIsSpace, Params params) {
		if (text == null || text.length() == 0) return;
		for (String pair : text.split("&")) {
			if (pair.length() == 0) continue;
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq), plusIsSpace);
			params.add(name, eq < 0 ? null : decode(pair.substring(eq + 1), plusIsSpace));
		}
	}

	private static String decode(String s, boolean plusIsSpace) {
		if (!plusIsSpace) s = s.replace("+", "%2B");
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static byte[] readAll(InputStream in, int max) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
			if (out.size() > max) return null;
		}
		return out.toByteArray();
	}

	/** Parts of a multipart/form-data body by their form name (the part's filename is ignored). */
	static Map<String, byte[]> multipart(byte[] body, String contentType) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0) return parts;
		String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headersEnd < 0) break;
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd + 4);
			if (next < 0) break;
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			String name = null;
			int n = headers.indexOf(" name=\"");
			if (n >= 0) name = headers.substring(n + 7, headers.indexOf('"', n + 7));
			if (name != null) {
				byte[] data = new byte[next - headersEnd - 4];
				System.arraycopy(body, headersEnd + 4, data, 0, data.length);
				parts.put(name, data);
			}
			pos = next + 2;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", x & 0xFF));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** JSON text of maps, collections, strings, numbers, booleans and null. */
	static String json(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else if (value instanceof Map) {
			String sep = "{";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				sb.append(sep);
				quote(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
				sep = ",";
			}
			sb.append(sep.equals("{") ? "{}" : "}");
		} else if (value instanceof Collection) {
			String sep = "[";
			for (Object item : (Collection<?>) value) {
				sb.append(sep);
				write(sb, item);
				sep = ",";
			}
			sb.append(sep.equals("[") ? "[]" : "]");
		} else {
			quote(sb, value.toString());
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		sb.append('"');
	}

	/** An ordered JSON object from alternating keys and values. */
	static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
