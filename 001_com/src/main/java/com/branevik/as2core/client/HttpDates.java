package com.branevik.as2core.client;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsing of the HTTP date formats RFC 7231 § 7.1.1.1 accepts. Three fixed
 * positional formats: the preferred IMF-fixdate and two obsolete forms.
 * Anything that does not fit one of these exact shapes yields {@code null}.
 */
final class HttpDates {

	private HttpDates() {}

	// the three formats, matched case-insensitively; day names are checked after
	// the match and impossible calendar dates are rejected in instant()
	private static final Pattern IMF =
		Pattern.compile("([a-z]{3}) *, *(\\d{1,2}) +([a-z]{3}) +(\\d{4}) +(\\d{2}):(\\d{2}):(\\d{2}) +gmt",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern RFC850 =
		Pattern.compile("([a-z]{6,9}) *, *(\\d{1,2})-([a-z]{3})-(\\d{2}) +(\\d{2}):(\\d{2}):(\\d{2}) +gmt",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern ASCTIME =
		Pattern.compile("([a-z]{3}) +([a-z]{3}) +(\\d{1,2}) +(\\d{2}):(\\d{2}):(\\d{2}) +(\\d{4})",
			Pattern.CASE_INSENSITIVE);

	private static final Set<String> DAYS = Set.of("mon", "tue", "wed", "thu", "fri", "sat", "sun");
	private static final Set<String> LONG_DAYS = Set.of("monday", "tuesday", "wednesday", "thursday",
		"friday", "saturday", "sunday");

	private static final Map<String, Integer> MONTHS = Map.ofEntries(
		Map.entry("jan", 1), Map.entry("feb", 2), Map.entry("mar", 3), Map.entry("apr", 4),
		Map.entry("may", 5), Map.entry("jun", 6), Map.entry("jul", 7), Map.entry("aug", 8),
		Map.entry("sep", 9), Map.entry("oct", 10), Map.entry("nov", 11), Map.entry("dec", 12));

	/** Longer values are not parsed at all. */
	private static final int MAX_LENGTH = 64;

	/**
	 * Parses an HTTP date to an {@link Instant}, or {@code null} when the value is
	 * not one of the exact formats, or names an impossible calendar date. A
	 * two-digit-year (RFC 850) date resolves to the year with those last two
	 * digits that is not more than 50 years ahead of {@code now}.
	 */
	static Instant parse(String value, Instant now) {
		// the length is bounded before any regex runs
		if (value == null || value.isEmpty() || value.length() > MAX_LENGTH) return null;

		Matcher m = IMF.matcher(value);
		if (m.matches()) {
			if (!DAYS.contains(lower(m.group(1)))) return null;
			return instant(Integer.parseInt(m.group(4)), m.group(3), m.group(2), m, 5);
		}
		m = RFC850.matcher(value);
		if (m.matches()) {
			if (!LONG_DAYS.contains(lower(m.group(1)))) return null;
			return instant(fullYear(Integer.parseInt(m.group(4)), now), m.group(3), m.group(2), m, 5);
		}
		m = ASCTIME.matcher(value);
		if (m.matches()) {
			if (!DAYS.contains(lower(m.group(1)))) return null;
			return instant(Integer.parseInt(m.group(7)), m.group(2), m.group(3), m, 4);
		}
		return null;
	}

	/// The full year of an RFC 850 two-digit year; see [#parse(String, Instant)]
	static int fullYear(int twoDigits, Instant now) {
		int current = now.atOffset(ZoneOffset.UTC).getYear();
		int year = current - Math.floorMod(current, 100) + twoDigits;
		// more than 50 years ahead means the previous century
		return year > current + 50 ? year - 100 : year;
	}

	private static Instant instant(int year, String monthName, String day, Matcher m, int timeGroup) {
		Integer month = MONTHS.get(lower(monthName));
		if (month == null) return null;
		// 60 is a leap second, which LocalDateTime refuses; it is read as 59
		int second = Integer.parseInt(m.group(timeGroup + 2));
		try {
			return LocalDateTime.of(year, month, Integer.parseInt(day), Integer.parseInt(m.group(timeGroup)),
				Integer.parseInt(m.group(timeGroup + 1)), second == 60 ? 59 : second)
				.toInstant(ZoneOffset.UTC);
		} catch (DateTimeException e) {
			return null;
		}
	}

	private static String lower(String s) {
		return s.toLowerCase(Locale.ROOT);
	}
}
