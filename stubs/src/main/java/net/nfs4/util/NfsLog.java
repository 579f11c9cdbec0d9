/*
 * Stand-in for net.nfs4.util.NfsLog of the NFSv4.1 client library (no registry serves it): one
 * level for the library and one sink that receives each line with the name of its source.
 */
package net.nfs4.util;

public class NfsLog {

	public enum Level {
		TRACE, DEBUG, INFO, WARN, ERROR, OFF
	}

	public enum Side {
		CLIENT, SERVER
	}

	public interface Sink {
		void accept(Level level, String source, String message);
	}

	static volatile Level level = Level.OFF;
	static volatile Sink sink = null;

	/** The level named by s (any case), or defaultLevel when s names none. */
	public static Level parseLevel(String s, Level defaultLevel) {
		try {
			return Level.valueOf(s.trim().toUpperCase());
		} catch (Exception e) {
			return defaultLevel;
		}
	}

	public static void setLevel(Level l) {
		level = l;
	}

	public static void setSourceSink(Sink s) {
		sink = s;
	}

	/** SERVER for a source in a server package, else CLIENT. */
	public static Side sideOf(String source) {
		return source != null && source.indexOf(".server.") >= 0 ? Side.SERVER : Side.CLIENT;
	}

	/** Hands the line to the sink when l is at or above the level. */
	public static void log(Level l, String source, String message) {
		Sink s = sink;
		if (s != null && l != Level.OFF && l.ordinal() >= level.ordinal())
			s.accept(l, source, message);
	}
}
