package branevik.handlers;

import branevik.server.ServerStatus;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The server log. A line is written when its level is at or below
 * log_debug_level; log() returns whether that level is on, so callers test a
 * level with Log.log(tag, level, "") before building an expensive message.
 */
public class Log {

	public static boolean log(String tag, int level, String s) {
		return log(tag, level, s, System.currentTimeMillis());
	}

	public static boolean log(String tag, int level, Throwable e) {
		if (level > ServerStatus.IG("log_debug_level"))
			return false;
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return log(tag, level, sw.toString().trim(), System.currentTimeMillis());
	}

	public static boolean log(String tag, int level, String s, long time) {
		if (level > ServerStatus.IG("log_debug_level"))
			return false;
		if (s != null && !s.equals("")) {
			String line = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss.SSS aa").format(new Date(time)) + "|" + tag + "|" + s.trim();
			synchronized (Log.class) {
				System.out.println(line);
			}
			if (com.branevik.client.Common.dmz_mode)
				branevik.server.daemon.DMZ6Main.logged(tag, level, s.trim(), time);
		}
		return true;
	}
}
