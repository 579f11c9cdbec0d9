/*
 * Parses and formats MIME parameter lists. parse scans the text into name/value pairs, and collect
 * files each pair under its base name by form (plain, extended or numbered segment) in a Collected
 * record. resolve then picks one value per name and decodes it through decodeExtended or
 * joinSegments. The Collected map is local to one parse call, and its insertion order fixes the
 * output order. format goes the other way for one parameter, choosing the lightest encoding that
 * can carry the value.
 */
package com.branevik.as2core.mime;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * Media-type and Content-Disposition parameters.
 *
 * <p>
 * Parsing:
 * <ul>
 * <li>unquoted values end at the next {@code ;}, and a trailing comment after
 * a token value is dropped;</li>
 * <li>names are case-insensitive and returned lowercased;</li>
 * <li>for each representation of a name (plain, extended {@code name*},
 * segmented {@code name*N}) the first occurrence is kept;</li>
 * <li>the extended form wins unless a segmented form with segment zero came
 * before it; segments win over the plain form;</li>
 * <li>extended values are percent-decoded and decoded in their declared
 * charset;</li>
 * <li>a segment number of more than {@link #MAX_SEGMENT_DIGITS} digits, or
 * with a leading zero, is ignored.</li>
 * </ul>
 * <p>
 * Formatting writes a token value unquoted, printable ASCII as a
 * quoted-string, and anything else in the RFC 2231 {@code *=UTF-8''} form.
 */
public final class MimeParameters {
	/** The longest accepted segment number, in digits. */
	private static final int MAX_SEGMENT_DIGITS = 4;

	private MimeParameters() {
	}

	/**
	 * Parses a parameter list into a map with lowercased names, in order of
	 * first appearance.
	 *
	 * @throws MimeException for an unterminated quoted-string
	 */
	public static Map<String, String> parse(String text) throws MimeException{
		return parse(text, null);
	}

	/**
	 * As {@link #parse(String)}; when {@code rfc2231Names} is given, the
	 * lowercased name of every returned parameter that had an extended value
	 * or a segment zero is added to it.
	 */
	static Map<String, String> parse(String text, Set<String> rfc2231Names) throws MimeException{
		Objects.requireNonNull(text, "text");
		final var collected = new LinkedHashMap<String, Collected>();
		int i = 0;
		final int n = text.length();
		int order = 0;
		// Each pass either skips one separator or whitespace character, or consumes one name=value
		// pair.
		while(i < n){
			final char ch = text.charAt(i);
			if(ch == ';' || MimeChars.isWsp(ch)){
				i++;
				continue;
			}
			final int nameStart = i;
			while(i < n && text.charAt(i) != '=' && text.charAt(i) != ';')
				i++;
			// A name without '=' is skipped: in "a; b=1" the loop stops at the ';' and the next
			// pass steps over it.
			if(i >= n || text.charAt(i) == ';')
				continue; // valueless: not a parameter
			// The name is not validated here; collect drops names that are not attributes.
			final String rawName = MimeChars.trimWsp(text.substring(nameStart, i));
			i++;
			while(i < n && MimeChars.isWsp(text.charAt(i)))
				i++;
			String value;
			if(i < n && text.charAt(i) == '"'){
				final var sb = new StringBuilder();
				i++;
				boolean closed = false;
				while(i < n){
					final char q = text.charAt(i);
					// A backslash takes the next character literally. A backslash at the very end
					// is appended as is, and the missing close quote then throws.
					if(q == '\\' && i + 1 < n){
						sb.append(text.charAt(i + 1));
						i += 2;
						continue;
					}
					if(q == '"'){
						closed = true;
						i++;
						break;
					}
					sb.append(q);
					i++;
				}
				if(!closed)
					throw new MimeException("unterminated quoted-string in a parameter list");
				// Whatever follows the closing quote up to the next ';' is
				// ignored.
				while(i < n && text.charAt(i) != ';')
					i++;
				// For "\"a\"junk; b=1" the value is "a"; the text between the closing quote and
				// ';' is discarded.
				value = sb.toString();
			}else{
				final int valueStart = i;
				while(i < n && text.charAt(i) != ';')
					i++;
				// "7bit (legacy)" becomes "7bit" after trimming and comment removal.
				value = dropTrailingComment(MimeChars.trimWsp(text.substring(valueStart, i)));
			}
			// The running order lets resolve tell whether the extended form or the segments
			// appeared first.
			collect(collected, rawName, value, order++);
		}
		final var out = new LinkedHashMap<String, String>();
		for(final var e : collected.entrySet()){
			final var c = e.getValue();
			final var v = resolve(c);
			if(v != null){
				out.put(e.getKey(), v);
				// The name is recorded whenever an extended value or segment zero exists. In both
				// cases resolve used one of those forms, never the plain value.
				if(rfc2231Names != null && (c.extended != null || hasSegmentZero(c)))
					rfc2231Names.add(e.getKey());
			}
		}
		return Collections.unmodifiableMap(out);
	}

	/**
	 * Formats an outbound parameter. A token value is written unquoted,
	 * printable ASCII as a quoted-string, anything else in the RFC 2231
	 * UTF-8 extended form.
	 *
	 * @throws IllegalArgumentException when the name is not an RFC 2231 attribute
	 */
	public static String format(String name, String value){
		if(!MimeChars.isAttribute(name))
			throw new IllegalArgumentException("parameter name is not an RFC 2231 attribute: " + name);
		Objects.requireNonNull(value, "value");
		// The cheapest encoding is tried first: "text" stays bare, "a b" is quoted, and a
		// non-ASCII value is percent-encoded in UTF-8.
		if(isToken(value))
			return name + "=" + value;
		if(MimeChars.isPrintableAscii(value))
			return name + "=" + MimeChars.quote(value);
		return name + "*=UTF-8''" + MimeChars.percentEncodeUtf8(value);
	}

	public static boolean isToken(String s){
		return MimeChars.isToken(s);
	}

	private static final class Collected {
		String plain;
		String extended;
		/**
		 * Keyed by segment number in ascending order; the second slot is "*" for an extended
		 * segment and "" for a plain one.
		 */
		TreeMap<Integer, String[]> segments; // number -> {value, "*" when extended}
		/**
		 * -1 until that form is first seen.
		 */
		int extendedOrder = -1;
		int segmentOrder = -1;
	}

	private static void collect(Map<String, Collected> collected, String rawName, String value,
			int order){
		// Lowercasing first lets mixed-case suffixes such as "Name*0*" parse the same way.
		String name = MimeChars.lower(rawName);
		// A trailing '*' marks the extended form, and any remaining '*' separates the segment
		// number. "title*1*" is extended segment 1, while "title*" is extended only.
		boolean extended = name.endsWith("*");
		if(extended)
			name = name.substring(0, name.length() - 1);
		int segment = -1;
		final int star = name.indexOf('*');
		if(star >= 0){
			final var digits = name.substring(star + 1);
			// "title*01", "title*12345" and "title*" with nothing after the star are all ignored.
			// The four-digit cap keeps parseInt in range and segment numbers at or below 9999.
			if(digits.isEmpty() || digits.length() > MAX_SEGMENT_DIGITS
					|| digits.length() > 1 && digits.charAt(0) == '0'){
				return;
			}
			for(int k = 0; k < digits.length(); k++){
				if(digits.charAt(k) < '0' || digits.charAt(k) > '9')
					return;
			}
			segment = Integer.parseInt(digits);
			name = name.substring(0, star);
		}
		// Checked after the suffixes are removed; an invalid base name is dropped silently.
		if(!MimeChars.isAttribute(name))
			return;
		final var c = collected.computeIfAbsent(name, k -> new Collected());
		if(segment >= 0){
			if(c.segments == null){
				c.segments = new TreeMap<>();
				// Records the position of the first segment of any number, not specifically of
				// segment zero.
				c.segmentOrder = order;
			}
			// putIfAbsent keeps the first occurrence of each segment number.
			c.segments.putIfAbsent(segment, new String[] { value, extended ? "*" : "" });
		}else if(extended){
			if(c.extended == null){
				c.extended = value;
				c.extendedOrder = order;
			}
		}else if(c.plain == null){
			c.plain = value;
		}
	}

	/** Whether the parameter has a segment numbered zero. */
	private static boolean hasSegmentZero(Collected c){
		return c.segments != null && c.segments.containsKey(0);
	}

	/**
	 * The extended value wins unless segments starting at zero came first;
	 * then the segments; then the plain value.
	 */
	private static String resolve(Collected c){
		final boolean haveSegments = hasSegmentZero(c);
		// "t*0=a; t*=b" gives "a", because the segments came first, while "t*=b; t*0=a" gives "b".
		// In "t*1=x; t*=b; t*0=a" the segment order is 0, so the segments win.
		if(c.extended != null && (!haveSegments || c.extendedOrder < c.segmentOrder))
			return decodeExtended(c.extended);
		if(haveSegments)
			return joinSegments(c.segments);
		// Segments without a segment zero are ignored. When there is no plain value either, the
		// result is null and the name is left out of the output.
		return c.plain;
	}

	private static String decodeExtended(String v){
		// The charset is the text before the first quote; the language between the quotes is
		// discarded.
		final int firstQuote = v.indexOf('\'');
		final int secondQuote = firstQuote < 0 ? -1 : v.indexOf('\'', firstQuote + 1);
		if(secondQuote < 0) // no charset'language' prefix — still percent-decode once
			return MimeChars.decodeCharset(null, percentDecode(v));
		final var charset = v.substring(0, firstQuote);
		return MimeChars.decodeCharset(charset, percentDecode(v.substring(secondQuote + 1)));
	}

	/**
	 * Joins segments from zero up to the first gap. Consecutive extended
	 * segments are percent-decoded, concatenated as bytes and then decoded
	 * together, so a multibyte sequence split across segments survives.
	 * Segment zero carries the charset'language' prefix only when it is
	 * extended.
	 */
	private static String joinSegments(TreeMap<Integer, String[]> segments){
		String charset = null;
		final var out = new StringBuilder();
		final var pending = new ByteArrayOutputStream();
		// Stops at the first missing number, so "t*0=a; t*2=c" gives "a".
		for(int idx = 0; segments.containsKey(idx); idx++){
			final var seg = segments.get(idx);
			var v = seg[0];
			if(seg[1].isEmpty()){
				// Plain segment: flush pending bytes before it, append verbatim.
				if(pending.size() > 0){
					out.append(MimeChars.decodeCharset(charset, pending.toByteArray()));
					pending.reset();
				}
				out.append(v);
				continue;
			}
			// Only an extended segment zero may carry the charset'language' prefix; later segments
			// are decoded as they are.
			if(idx == 0){
				final int firstQuote = v.indexOf('\'');
				final int secondQuote = firstQuote < 0 ? -1 : v.indexOf('\'', firstQuote + 1);
				if(secondQuote >= 0){
					charset = v.substring(0, firstQuote);
					v = v.substring(secondQuote + 1);
				}
			}
			// Bytes from consecutive extended segments accumulate, so the two bytes of one UTF-8
			// sequence can sit in "t*0*=UTF-8''%C3" and "t*1*=%A9" and still decode as one
			// character.
			final byte[] decoded = percentDecode(v);
			pending.write(decoded, 0, decoded.length);
		}
		if(pending.size() > 0)
			out.append(MimeChars.decodeCharset(charset, pending.toByteArray()));
		return out.toString();
	}

	private static byte[] percentDecode(String v){
		final var bos = new ByteArrayOutputStream(v.length());
		for(int i = 0; i < v.length(); i++){
			final char c = v.charAt(i);
			// Needs two hex digits after '%': "%41" at the end of the value decodes, while "%4" or
			// "%zz" stays literal text.
			if(c == '%' && i + 2 < v.length() && MimeChars.hexValue(v.charAt(i + 1)) >= 0
					&& MimeChars.hexValue(v.charAt(i + 2)) >= 0){
				bos.write(MimeChars.hexValue(v.charAt(i + 1)) << 4 | MimeChars.hexValue(v.charAt(i + 2)));
				i += 2;
			}else if(c < 0x80){
				bos.write(c);
			}else{
				// Raw non-ASCII is not valid here; keep its UTF-8 bytes for the
				// lenient decoder.
				final byte[] u = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				// A surrogate pair is encoded together so it yields its single four-byte UTF-8
				// sequence.
				if(Character.isHighSurrogate(c) && i + 1 < v.length()){
					final var cp = v.substring(i, i + 2).getBytes(StandardCharsets.UTF_8);
					bos.write(cp, 0, cp.length);
					i++;
				}else{
					bos.write(u, 0, u.length);
				}
			}
		}
		return bos.toByteArray();
	}

	/**
	 * Drops comments after a token value: {@code value (comment)} becomes
	 * {@code value}. Anything else after the token, or an unbalanced comment,
	 * leaves the value unchanged. Applied to unquoted values only.
	 */
	static String dropTrailingComment(String v){
		// Finds the leading run of token characters. A value that starts with a non-token
		// character, or is all token characters, is returned unchanged.
		int i = 0;
		while(i < v.length() && MimeChars.isTokenChar(v.charAt(i)))
			i++;
		if(i == 0 || i == v.length())
			return v;
		int j = i;
		boolean sawComment = false;
		while(j < v.length()){
			final char c = v.charAt(j);
			if(MimeChars.isWsp(c)){
				j++;
			}else if(c == '('){
				final int end = skipComment(v, j);
				if(end < 0)
					return v; // unbalanced: keep the value as it is
				sawComment = true;
				j = end;
			}else{
				return v; // not a token run then a comment tail
			}
		}
		// Only whitespace and balanced comments may follow the token: "text (a) (b)" gives "text",
		// but "text (a) x" stays as it is.
		return sawComment ? v.substring(0, i) : v;
	}

	/** The index after the comment starting at {@code start}, or -1 when it is unbalanced. */
	static int skipComment(String v, int start){
		// The character at start is '(', so depth becomes 1 there. A backslash skips the next
		// character, so an escaped parenthesis does not change the depth. For "(a(b)c)" the index
		// after the last ')' is returned.
		int depth = 0;
		for(int i = start; i < v.length(); i++){
			final char c = v.charAt(i);
			if(c == '\\'){
				i++;
			}else if(c == '('){
				depth++;
			}else if(c == ')' && --depth == 0){
				return i + 1;
			}
		}
		return -1;
	}
}
