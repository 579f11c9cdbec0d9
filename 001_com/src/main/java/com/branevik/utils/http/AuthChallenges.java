package com.branevik.utils.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parses <code>WWW-Authenticate</code> / <code>Proxy-Authenticate</code> header fields into challenges (schemes
 * plus auth-params). Parameter names are lowercased here; scheme names and parameter values keep their case.
 * Each element of the given list is parsed as one field value, which may hold several challenges.
 */
public final class AuthChallenges {
	private AuthChallenges() {
	}

	public static final class Challenge {
		public final String scheme;
		/** The base64-ish token68 payload when the challenge is not of the auth-param form, otherwise null. */
		public final String token68;
		/** Lowercased parameter names mapped to their (case-preserved) values (empty for token68 challenges). */
		public final Map<String, String> params;

		Challenge(String scheme, String token68, Map<String, String> params) {
			this.scheme = scheme;
			this.token68 = token68;
			this.params = Collections.unmodifiableMap(params);
		}

		@Override
		public String toString() {
			return scheme + (token68 != null ? " " + token68 : params.isEmpty() ? "" : " " + params);
		}
	}

	public static List<Challenge> parse(List<?> fieldValues) {
		List<Challenge> out = new ArrayList<>();
		if (fieldValues == null)
			return out;
		for (Object v : fieldValues) {
			if (v != null)
				parseField(v.toString(), out);
		}
		return out;
	}

	/** Returns the first challenge whose scheme matches (ASCII case-insensitive), or null. */
	public static Challenge find(List<Challenge> challenges, String scheme) {
		for (Challenge c : challenges) {
			if (c.scheme.equalsIgnoreCase(scheme))
				return c;
		}
		return null;
	}

	private static void parseField(String s, List<Challenge> out) {
		int[] pos = {0};
		int n = s.length();
		while (true) {
			// skip challenge separators and whitespace
			while (pos[0] < n && (s.charAt(pos[0]) == ',' || s.charAt(pos[0]) == ' ' || s.charAt(pos[0]) == '\t'))
				pos[0]++;
			if (pos[0] >= n)
				return;
			String scheme = token(s, pos);
			if (scheme.isEmpty()) {
				pos[0]++;
				continue;
			}
			Map<String, String> params = new LinkedHashMap<>();
			spaces(s, pos);
			int save = pos[0];
			String t68 = token68(s, pos);
			if (t68 != null) {
				spaces(s, pos);
				if (pos[0] < n && s.charAt(pos[0]) != ',') {
					// not a lone token68: re-read it as auth-params
					pos[0] = save;
				} else {
					out.add(new Challenge(scheme, t68, params));
					continue;
				}
			}
			// auth-param *( OWS "," OWS auth-param )
			while (true) {
				spaces(s, pos);
				int start = pos[0];
				String name = token(s, pos);
				spaces(s, pos);
				if (name.isEmpty() || pos[0] >= n || s.charAt(pos[0]) != '=') {
					pos[0] = start;
					break;
				}
				pos[0]++;
				spaces(s, pos);
				String value = (pos[0] < n && s.charAt(pos[0]) == '"') ? quoted(s, pos) : token(s, pos);
				params.put(name.toLowerCase(Locale.ROOT), value);
				spaces(s, pos);
				if (pos[0] < n && s.charAt(pos[0]) == ',') {
					pos[0]++; // another auth-param follows (or the list continues)
					continue;
				}
				break;
			}
			out.add(new Challenge(scheme, null, params));
			// skip a stray character that can neither start a challenge nor separate one
			if (pos[0] < n && s.charAt(pos[0]) != ',' && !isTchar(s.charAt(pos[0])))
				pos[0]++;
		}
	}

	private static void spaces(String s, int[] pos) {
		while (pos[0] < s.length() && (s.charAt(pos[0]) == ' ' || s.charAt(pos[0]) == '\t'))
			pos[0]++;
	}

	static boolean isTchar(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
				|| "!#$%&'*+-.^_`|~".indexOf(c) >= 0;
	}

	private static String token(String s, int[] pos) {
		int start = pos[0];
		while (pos[0] < s.length() && isTchar(s.charAt(pos[0])))
			pos[0]++;
		return s.substring(start, pos[0]);
	}

	private static String token68(String s, int[] pos) {
		int start = pos[0];
		while (pos[0] < s.length()) {
			char c = s.charAt(pos[0]);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~+/".indexOf(c) >= 0)
				pos[0]++;
			else
				break;
		}
		if (pos[0] == start)
			return null;
		while (pos[0] < s.length() && s.charAt(pos[0]) == '=')
			pos[0]++;
		return s.substring(start, pos[0]);
	}

	private static String quoted(String s, int[] pos) {
		StringBuilder sb = new StringBuilder();
		pos[0]++; // opening quote
		while (pos[0] < s.length()) {
			char c = s.charAt(pos[0]++);
			if (c == '"')
				break;
			if (c == '\\' && pos[0] < s.length())
				c = s.charAt(pos[0]++);
			sb.append(c);
		}
		return sb.toString();
	}
}
