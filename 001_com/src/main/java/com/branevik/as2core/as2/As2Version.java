package com.branevik.as2core.as2;

/** AS2 protocol versions 1.0 through 1.3. */
public enum As2Version {
	V1_0("1.0"), V1_1("1.1"), V1_2("1.2"), V1_3("1.3");

	private final String headerValue;

	As2Version(String headerValue) {
		this.headerValue = headerValue;
	}

	public String headerValue() {
		return headerValue;
	}

	/**
	 * Parses AS2-Version headers leniently, tolerating "1", "1.1", and
	 * leading zeros such as "0001.0030". Unparseable values resolve to 1.0.
	 */
	public static As2Version parse(String header) {
		if (header == null) {
			return V1_0;
		}
		String s = HeaderText.unquote(header.strip());
		// major.minor numeric prefix (leading zeros tolerated); anything else -> 1.0
		int i = 0;
		int majorStart = i;
		while (i < s.length() && isDigit(s.charAt(i))) {
			i++;
		}
		int majorEnd = i;
		if (majorEnd == majorStart || !isOne(s, majorStart, majorEnd)) {
			return V1_0;
		}
		if (i >= s.length() || s.charAt(i) != '.') {
			return V1_0;
		}
		i++;
		int minorStart = i;
		while (i < s.length() && isDigit(s.charAt(i))) {
			i++;
		}
		if (i == minorStart) {
			return V1_0;
		}
		int minor = minorValue(s, minorStart, i);
		return switch (minor) {
			case 0 -> V1_0;
			case 1 -> V1_1;
			case 2 -> V1_2;
			default -> V1_3;
		};
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	/** True when the digits in [b, e) are 1, ignoring leading zeros. */
	private static boolean isOne(String s, int b, int e) {
		int k = b;
		while (k < e - 1 && s.charAt(k) == '0') k++;
		return e - k == 1 && s.charAt(k) == '1';
	}

	private static int minorValue(String s, int b, int e) {
		int v = 0;
		for (int k = b; k < e; k++) {
			v = v * 10 + (s.charAt(k) - '0');
			if (v > 3) {
				return 4; // any minor >= 3 collapses to the 1.3 tier
			}
		}
		return v;
	}

	public boolean atLeast(As2Version other) {
		return compareTo(other) >= 0;
	}

	public boolean supportsCompression() {
		return atLeast(V1_1);
	}

	public boolean supportsFeaturesHeader() {
		return atLeast(V1_2);
	}
}
