package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON reader for the web API stand-in (the JDK has none): objects become maps, arrays
 * lists, numbers Long or Double.
 */
final class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		Json p = new Json(text);
		Object v = p.value();
		if (p.take('\0') || p.i != text.length()) {
			throw new IllegalArgumentException("Bad JSON at " + p.i);
		}
		return v;
	}

	static String quote(String v) {
		// Only backslash and quote are escaped; JSON also requires escaping control characters
		// such as newline.
		return '"' + v.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	/** Skips white space, then takes c if it is next. */
	private boolean take(char c) {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
		boolean next = i < s.length() && s.charAt(i) == c;
		i += next ? 1 : 0;
		return next;
	}

	private void expect(char c) {
		if (!take(c)) {
			throw new IllegalArgumentException("Bad JSON at " + i + ": " + c + " expected");
		}
	}

	private Object value() {
		if (take('{')) {
			Map<String, Object> m = new LinkedHashMap<>();
			while (!take('}')) {
				if (!m.isEmpty()) {
					expect(',');
				}
				String k = string();
				expect(':');
				m.put(k, value());
			}
			return m;
		}
		if (take('[')) {
			List<Object> l = new ArrayList<>();
			while (!take(']')) {
				if (!l.isEmpty()) {
					expect(',');
				}
				l.add(value());
			}
			return l;
		}
		if (i < s.length() && s.charAt(i) == '"') {
			return string();
		}
		for (String w : new String[] {"true", "false", "null"}) {
			if (s.startsWith(w, i)) {
				i += w.length();
				return w.equals("null") ? null : Boolean.valueOf(w);
			}
		}
		int start = i;
		// Looser than JSON, which rejects a leading '+' or zero: "+1" gives Double 1.0 and "007"
		// Long 7.
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
			i++;
		}
		String n = s.substring(start, i);
		return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
	}

	private String string() {
		expect('"');
		StringBuilder sb = new StringBuilder();
		for (char c; (c = s.charAt(i++)) != '"';) {
			if (c == '\\') {
				c = s.charAt(i++);
				if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
					i += 4;
				} else {
					c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
