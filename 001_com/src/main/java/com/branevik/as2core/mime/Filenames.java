/*
 * Turns a partner-supplied attachment name into a single path component. sanitize first picks the
 * last component that is still nonempty after clean and strip. It bounds that component in UTF-8
 * bytes with truncate, then checks it against the reserved device names and bounds it again if the
 * underscore prefix overflows the budget. Truncation and the reserved check only ever see cleaned
 * text. The only shared state is the RESERVED set, built once when the class loads; every method
 * is static.
 */
package com.branevik.as2core.mime;

import java.util.HashSet;
import java.util.Set;

/**
 * Filesystem-safe file names for attachments.
 *
 * <p>
 * A Content-Disposition filename comes from the trading partner and must be
 * sanitized before a path is built from it.
 *
 * <p>
 * The rules:
 * <ul>
 * <li>Only the last path component is kept, splitting on both {@code /} and
 * {@code \}; when that component has nothing usable left, the one before it
 * is tried.</li>
 * <li>Control characters (C0, DEL, C1), format characters, surrogates, line
 * and paragraph separators, {@code \ / : * ? " < > |} and a set of
 * slash-shaped characters are removed. Leading and trailing dots and spaces
 * are then stripped.</li>
 * <li>Reserved device names ({@code CON}, {@code PRN}, {@code AUX},
 * {@code NUL}, {@code CONIN$}, {@code CONOUT$}, {@code COM0-9},
 * {@code LPT0-9}, where the superscripts {@code ¹ ² ³} count as digits) are
 * matched case-insensitively on the part before the first dot, ignoring
 * trailing spaces; a match is prefixed with {@code _}.</li>
 * <li>The length is bounded in UTF-8 bytes ({@link #DEFAULT_MAX_UTF8_BYTES}
 * by default). When the name is too long, the extension is kept if it fits
 * beside a nonempty stem; otherwise the whole name is cut. The cut never
 * splits a code point.</li>
 * </ul>
 * A name with nothing left after these rules yields {@code null}.
 */
public final class Filenames {
	/** The default byte budget for a name. */
	public static final int DEFAULT_MAX_UTF8_BYTES = 255;

	/** ASCII characters removed from names: {@code \ / : * ? " < > |}. */
	private static final String FORBIDDEN = "\\/:*?\"<>|";

	/**
	 * Holds 32 upper-case entries: the 6 bases, plus COM and LPT each joined with the 13 suffixes,
	 * so a lookup must uppercase its key first.
	 */
	private static final Set<String> RESERVED = reservedNames();

	private Filenames() {
	}

	private static Set<String> reservedNames() {
		final var names = new HashSet<String>();
		for (final var base : new String[] { "CON", "PRN", "AUX", "NUL", "CONIN$", "CONOUT$" })
			names.add(base);
		// The superscript digits one, two and three count as port numbers too.
		for (final var suffix : new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
				String.valueOf('\u00B9'), String.valueOf('\u00B2'), String.valueOf('\u00B3') }) {
			names.add("COM" + suffix);
			names.add("LPT" + suffix);
		}
		// Set.copyOf returns an unmodifiable copy, so the shared set cannot be changed after class
		// loading.
		return Set.copyOf(names);
	}

	/**
	 * Returns a filesystem-safe name of at most {@link #DEFAULT_MAX_UTF8_BYTES}
	 * bytes of UTF-8.
	 *
	 * @return the safe name, or {@code null} when nothing survives the rules
	 */
	public static String sanitize(String raw){
		return sanitize(raw, DEFAULT_MAX_UTF8_BYTES);
	}

	/**
	 * Returns a filesystem-safe name no longer than {@code maxUtf8Bytes} bytes of UTF-8.
	 *
	 * @return the safe name, or {@code null} when nothing survives the rules
	 * @throws IllegalArgumentException if {@code maxUtf8Bytes} is below 1
	 */
	public static String sanitize(String raw, int maxUtf8Bytes){
		// The budget is checked before the null test, so a bad budget throws even when raw is
		// null.
		if(maxUtf8Bytes < 1)
			throw new IllegalArgumentException("maxUtf8Bytes must be positive: " + maxUtf8Bytes);
		if(raw == null)
			return null;
		var name = lastUsableComponent(raw);
		if(name == null)
			return null;
		// Truncation comes before the reserved check because a cut can produce a device name. With
		// a budget of 3, "CONSOLE" is cut to "CON", which is then prefixed to "_CON" and cut again
		// to "_CO".
		if(utf8Length(name) > maxUtf8Bytes){
			name = truncate(name, maxUtf8Bytes);
			// Empty when not even the first code point fits: with a budget of 1, a name of a
			// single two-byte character cuts to nothing and yields null.
			if(name.isEmpty())
				return null;
		}
		if(isReserved(name)){
			// The prefix may push the name over the budget again.
			name = "_" + name;
			// The cut keeps the leading underscore, because "_" always fits in a budget of at
			// least 1 byte and stripTrailing never touches the start. The result therefore never
			// matches a reserved name again.
			if(utf8Length(name) > maxUtf8Bytes){
				name = truncate(name, maxUtf8Bytes);
				if(name.isEmpty())
					return null;
			}
		}
		return name;
	}

	/**
	 * Returns {@code true} when {@link #sanitize} would change {@code raw}.
	 */
	public static boolean needsSanitizing(String raw){
		// A null raw gives false, and a raw that sanitizes to null gives true.
		return raw != null && !raw.equals(sanitize(raw));
	}

	/**
	 * Returns the last path component that is nonempty after cleaning and
	 * stripping, scanning back across {@code /} and {@code \}, or {@code null}
	 * when there is none.
	 */
	private static String lastUsableComponent(String raw){
		int end = raw.length();
		// Scans components right to left. For "a/b/..", the component ".." strips to empty, end
		// moves onto the '/', and "b" is returned. With no separator left, start falls to -1, the
		// whole prefix is tried, and end becomes -1, ending the loop.
		while(end > 0){
			int start = end - 1;
			while(start >= 0 && raw.charAt(start) != '/' && raw.charAt(start) != '\\'){
				start--;
			}
			// Cleaning runs before stripping, so dots and spaces hidden behind removed characters
			// are still stripped: "x." followed by a NUL cleans to "x." and strips to "x".
			final var name = strip(clean(raw.substring(start + 1, end)));
			if(!name.isEmpty())
				return name;
			end = start;
		}
		return null;
	}

	/** Drops every code point {@link #removed} rejects. */
	private static String clean(String s){
		final var out = new StringBuilder(s.length());
		for(int i = 0; i < s.length();){
			// Walks by code point, so a valid surrogate pair is judged as one supplementary
			// character; only unpaired surrogates reach the SURROGATE check below.
			final int cp = s.codePointAt(i);
			i += Character.charCount(cp);
			if(!removed(cp))
				out.appendCodePoint(cp);
		}
		return out.toString();
	}

	private static boolean removed(int cp){
		// C0 controls, DEL and the C1 range are removed before any category lookup.
		if(cp < 0x20 || cp == 0x7F || (cp >= 0x80 && cp <= 0x9F))
			return true;
		// The remaining ASCII characters are removed only when listed in FORBIDDEN.
		if(cp < 0x80)
			return FORBIDDEN.indexOf(cp) >= 0;
		return switch(cp){
			// Slash-shaped characters: fraction slash, division slash, reverse
			// solidus operator, big solidus, big reverse solidus, small reverse
			// solidus, fullwidth solidus and fullwidth reverse solidus.
			case 0x2044, 0x2215, 0x29F5, 0x29F8, 0x29F9, 0xFE68, 0xFF0F, 0xFF3C -> true;
			default -> {
				// Any other code point is removed by its Unicode general category.
				final int type = Character.getType(cp);
				yield type == Character.CONTROL || type == Character.FORMAT || type == Character.SURROGATE
						|| type == Character.LINE_SEPARATOR || type == Character.PARAGRAPH_SEPARATOR;
			}
		};
	}

	/** Removes leading and trailing dots and spaces. */
	private static String strip(String s){
		int start = 0;
		int end = s.length();
		// Only ASCII dot and space are stripped; tabs and other controls are already gone by the
		// time clean has run.
		while(start < end && (s.charAt(start) == '.' || s.charAt(start) == ' '))
			start++;
		while(end > start && (s.charAt(end - 1) == '.' || s.charAt(end - 1) == ' '))
			end--;
		return s.substring(start, end);
	}

	/** Removes trailing dots and spaces. */
	private static String stripTrailing(String s){
		int end = s.length();
		// Used after a cut, so the kept part cannot end in a dot or space. Leading characters were
		// already stripped, so only the end needs handling.
		while(end > 0 && (s.charAt(end - 1) == '.' || s.charAt(end - 1) == ' '))
			end--;
		return s.substring(0, end);
	}

	/** Whether the part before the first dot, less trailing spaces, is a reserved device name. */
	private static boolean isReserved(String name){
		// Uses the first dot, so "CON.tar.gz" tests "CON", and "nul .txt" tests "nul" once the
		// trailing space is trimmed.
		final int dot = name.indexOf('.');
		var stem = dot < 0 ? name : name.substring(0, dot);
		int end = stem.length();
		while(end > 0 && stem.charAt(end - 1) == ' ')
			end--;
		// The stem goes through MimeChars.upper before the lookup in the upper-case set.
		return RESERVED.contains(MimeChars.upper(stem.substring(0, end)));
	}

	/**
	 * Cuts {@code name} to {@code maxBytes} of UTF-8. The extension (from the
	 * last dot, unless that dot leads the name) is kept when it fits beside a
	 * nonempty stem; otherwise the whole name is cut. Trailing dots and spaces
	 * of the cut part are removed, so the result may be empty.
	 */
	private static String truncate(String name, int maxBytes){
		final int dot = name.lastIndexOf('.');
		// dot > 0 means a name that starts with a dot is treated as having no extension and is cut
		// whole.
		if(dot > 0){
			final var ext = name.substring(dot);
			final int extBytes = utf8Length(ext);
			// Strictly less, so at least one byte is left for the stem. With "abcdef.txt" and a
			// budget of 8, ".txt" takes 4 bytes, the stem is cut to "abcd", and the result is
			// "abcd.txt".
			if(extBytes < maxBytes){
				final var stem = stripTrailing(cutUtf8(name.substring(0, dot), maxBytes - extBytes));
				// The stem may be empty when its first code point does not fit in the bytes left,
				// or when the cut part is only dots and spaces. Either way the whole-name cut is
				// used instead.
				if(!stem.isEmpty())
					return stem + ext;
			}
		}
		return stripTrailing(cutUtf8(name, maxBytes));
	}

	/** The longest prefix of whole code points that fits in {@code maxBytes} of UTF-8. */
	private static String cutUtf8(String s, int maxBytes){
		int bytes = 0;
		int i = 0;
		// Stops at the first code point that would overflow, so a four-byte character with three
		// bytes left is dropped whole rather than split.
		while(i < s.length()){
			final int cp = s.codePointAt(i);
			final int size = utf8Length(cp);
			if(bytes + size > maxBytes)
				break;
			bytes += size;
			i += Character.charCount(cp);
		}
		return s.substring(0, i);
	}

	/** The UTF-8 length of {@code s}. */
	static int utf8Length(String s){
		int n = 0;
		for(int i = 0; i < s.length();){
			final int cp = s.codePointAt(i);
			n += utf8Length(cp);
			i += Character.charCount(cp);
		}
		return n;
	}

	/** The number of UTF-8 bytes for one code point. */
	private static int utf8Length(int cp){
		// Standard UTF-8 thresholds: 1 byte below 0x80, 2 below 0x800, 3 below 0x10000, otherwise
		// 4. An unpaired surrogate counts as 3 here.
		if(cp < 0x80)
			return 1;
		if(cp < 0x800)
			return 2;
		return cp < 0x10000 ? 3 : 4;
	}
}
