package branevik.server.as2v2;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * A JSON object built by chained puts, for the admin answers, the health
 * summary and the error results. Values are strings, booleans, numbers,
 * Properties and maps (objects), Vectors and lists (arrays) and other
 * As2V2Json objects; keys keep the order they were put in.
 */
public class As2V2Json {

	private final Vector keys = new Vector();
	private final Properties values = new Properties();

	public As2V2Json put(String key, Object value) {
		if (!values.containsKey(key))
			keys.addElement(key);
		values.put(key, value == null ? "" : value);
		return this;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append('{');
		for (int x = 0; x < keys.size(); x++) {
			if (x > 0)
				sb.append(',');
			quote(sb, keys.elementAt(x).toString());
			sb.append(':');
			value(sb, values.get(keys.elementAt(x)));
		}
		return sb.append('}').toString();
	}

	/** {"result":"error","message":..} */
	public static String error(String message) {
		return new As2V2Json().put("result", "error").put("message", message == null ? "" : message).toString();
	}

	/** {"result":"ok","message":..} */
	public static String ok(String message) {
		return new As2V2Json().put("result", "ok").put("message", message == null ? "" : message).toString();
	}

	private static void value(StringBuffer sb, Object o) {
		if (o == null)
			sb.append("null");
		else if (o instanceof As2V2Json || o instanceof Boolean || o instanceof Integer || o instanceof Long)
			sb.append(o.toString());
		else if (o instanceof Map) {
			Map m = (Map) o;
			sb.append('{');
			boolean first = true;
			for (Iterator i = new java.util.TreeMap(stringKeys(m)).entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				if (!first)
					sb.append(',');
				first = false;
				quote(sb, e.getKey().toString());
				sb.append(':');
				value(sb, e.getValue());
			}
			sb.append('}');
		} else if (o instanceof List) {
			List l = (List) o;
			sb.append('[');
			for (int x = 0; x < l.size(); x++) {
				if (x > 0)
					sb.append(',');
				value(sb, l.get(x));
			}
			sb.append(']');
		} else
			quote(sb, o.toString());
	}

	/** The map with its keys as strings (Properties keys are sorted by name in the answer). */
	private static Map stringKeys(Map m) {
		Properties p = new Properties();
		if (m instanceof Properties) {
			for (Enumeration e = ((Properties) m).keys(); e.hasMoreElements();) {
				Object k = e.nextElement();
				p.put(k.toString(), ((Properties) m).get(k));
			}
		} else {
			for (Iterator i = m.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				p.put(String.valueOf(e.getKey()), e.getValue() == null ? "" : e.getValue());
			}
		}
		return p;
	}

	private static void quote(StringBuffer sb, String s) {
		sb.append('"');
		for (int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c == '\n')
				sb.append("\\n");
			else if (c == '\r')
				sb.append("\\r");
			else if (c == '\t')
				sb.append("\\t");
			else if (c < 0x20 || c == 0x2028 || c == 0x2029)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		sb.append('"');
	}
}
