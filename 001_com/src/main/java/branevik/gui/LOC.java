package branevik.gui;

/**
 * The text table of the user interface. G returns the text with $0..$n
 * replaced by the given values.
 */
public class LOC {

	public static String G(String key, String... vals) {
		String s = key;
		// highest index first, so that $1 does not eat the start of $10
		for (int x = vals.length - 1; x >= 0; x--) {
			s = s.replace("$" + x, vals[x] == null ? "" : vals[x]);
		}
		return s;
	}
}
