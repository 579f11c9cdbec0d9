package branevik.server.daemon;

import branevik.handlers.Log;
import branevik.server.ServerStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Properties;

// Constants and small helpers shared by the DMZ6 multiplexer peers.  Many channels
// ride over a handful of links in a single multiplexed session.
public class DMZ6 {

	// frame types
	public static final int HELLO = 'H';
	public static final int WELCOME = 'W';
	public static final int OPEN = 'O'; // open a channel
	public static final int DATA = 'D'; // channel data
	public static final int ACK = 'A'; // channel acknowledgement (flow control)
	public static final int CLOSE = 'C'; // close a channel
	public static final int RESUME = 'R';
	public static final int PING = 'P'; // link keepalive probe
	public static final int PONG = 'Q'; // keepalive reply
	public static final int ABORT = 'X';
	public static final int STOP = 'S';

	public static final int CONTROL_CHANNEL = 0; // reserved id for the control channel

	public static final int HEADER_LEN = 9; // 1 type + 4 channel + 4 length

	public static final int FLAG_BYTE       = 0x36;
	public static final String SPEC_DATA = "DATA:";
	public static final String SPEC_REVERSE = "REVERSE:";
	public static final String SPEC_PROXY = "PROXY:";
	public static final String SPEC_EXEC = "EXEC";
	public static final String SPEC_LOG = "LOG";

	public static final int MAX_DATA = 32 * 1024; // soft cap for a single DATA payload
	public static final int MAX_PAYLOAD = 64 * 1024 * 1024; // hard sanity cap on any frame body

	// ---- tunables (all bounded; read live from ServerStatus with safe defaults) ----

	// How many TCP links a multiplexer dials.
	public static int links() {
		return bounded(setting("dmz6_links", 4), 1, 64);
	}

	public static int window() {
		// data bytes a sender may have unacknowledged on one channel before it must stop.
		return bounded(setting("dmz6_window", 1048576), 64 * 1024, 64 * 1024 * 1024);
	}

	public static int pingSeconds() {
		return bounded(setting("dmz6_ping", 5), 1, 300);
	}

	public static int timeoutSeconds() {
		return bounded(setting("dmz6_timeout", 20), 5, 600);
	}

	public static boolean resume() {
		return setting("dmz6_resume", 1) != 0;
	}

	public static int parkSeconds() {
		return bounded(setting("dmz6_park", 120), 5, 3600);
	}

	public static int dumpSeconds() {
		return bounded(setting("dmz6_dump", 60), 5, 3600);
	}

	public static boolean ssl() {
		return setting("dmz6_ssl", 1) != 0;
	}

	private static int bounded(int v, int min, int max) {
		if (v < min) {
			return min;
		}
		if (v > max) {
			return max;
		}
		return v;
	}

	// Read a numeric/boolean setting: the running ServerStatus server_settings first, then
	// the System property "branevik.<name>", then the supplied default.
	private static int setting(String name, int def) {
		try {
			if (ServerStatus.thisObj != null && ServerStatus.server_settings != null && ServerStatus.server_settings.get(name) != null) {
				String s = ServerStatus.server_settings.get(name).toString().trim();
				if (s.equalsIgnoreCase("true")) {
					return 1;
				}
				if (s.equalsIgnoreCase("false")) {
					return 0;
				}
				if (!s.equals("")) {
					return Integer.parseInt(s);
				}
			}
		} catch (Throwable t) {
			// ignore, fall through
		}
		try {
			String s = System.getProperty("branevik." + name, "").trim();
			if (s.equalsIgnoreCase("true")) {
				return 1;
			}
			if (s.equalsIgnoreCase("false")) {
				return 0;
			}
			return (s.equals("") ? def : Integer.parseInt(s));
		} catch (Throwable t) {
			return def;
		}
	}

	// One parsed frame.  A holder so handlers can switch on type uniformly.
	public static class Frame {
		public int type = 0;
		public int channel = 0;
		public byte[] b = null;

		public Frame(int type, int channel, byte[] b) {
			this.type = type;
			this.channel = channel;
			this.b = b;
		}

		public String text() {
			try {
				return new String(b, "UTF8");
			} catch (Exception e) {
				return new String(b);
			}
		}

		public String toString() {
			String s = "" + (char) type + " ch=" + channel + " len=" + b.length;
			if (type != DATA && b.length > 0 && b.length < 256) {
				s += " [" + text() + "]";
			}
			return s;
		}
	}

	// Read one frame from the stream.  Blocks.  Throws on EOF/corruption.  Payloads are
	// read fully so a reader never sees a torn frame.
	public static Frame read(DataInputStream in) throws IOException {
		int type = in.readUnsignedByte();
		int channel = in.readInt();
		int len = in.readInt();
		if (len < 0 || len > MAX_PAYLOAD) {
			throw new IOException("DMZ6: bad frame length " + len + " for type " + (char) type + " on channel " + channel);
		}
		byte[] b = new byte[len];
		in.readFully(b);
		return new Frame(type, channel, b);
	}

	// Write one frame.  Synchronized on the stream so exactly one frame is on the wire
	// at a time — the header and payload have to go out back-to-back or the receiving
	// parser loses its place.
	public static void write(DataOutputStream out, int type, int channel, byte[] b, int off, int len) throws IOException {
		synchronized (out) {
			out.writeByte(type);
			out.writeInt(channel);
			out.writeInt(len);
			if (len > 0) {
				out.write(b, off, len);
			}
			out.flush();
		}
	}

	public static void write(DataOutputStream out, int type, int channel, String payload) throws IOException {
		byte[] b = text(payload);
		write(out, type, channel, b, 0, b.length);
	}

	public static byte[] text(String s) {
		try {
			return s.getBytes("UTF8");
		} catch (Exception e) {
			return s.getBytes();
		}
	}

	// Tiny space-separated, key=value payload parser.  Parts without a key are skipped.
	public static Properties kv(String s) {
		Properties p = new Properties();
		String[] parts = s.trim().split(" ");
		for (int x = 0; x < parts.length; x++) {
			int eq = parts[x].indexOf("=");
			if (eq > 0) {
				p.put(parts[x].substring(0, eq), parts[x].substring(eq + 1));
			}
		}
		return p;
	}

	public static void log(int level, String where, String what) {
		Log.log("DMZ", level, "DMZ6 " + where + " " + what);
	}

	public static void log(int level, String where, Throwable t) {
		Log.log("DMZ", level, "DMZ6 " + where + " " + t);
		Log.log("DMZ", (level + 1 > 3 ? 3 : level + 1), t);
	}

	// True once the host app is shutting down
	public static boolean stopping() {
		try {
			return ServerStatus.shutting_down;
		} catch (Throwable t) {
			return false;
		}
	}

	// True when this debug level is enabled for the DMZ log subsystem
	public static boolean logging(int level) {
		return Log.log("DMZ", level, "");
	}

	// Short correlation tags so per-channel messages can be grepped out across many
	// concurrent channels.
	public static String tag(String session, int link) {
		return "[sess=" + session + " link=" + link + "]";
	}

	public static String tag(String session, int link, int channel) {
		return "[sess=" + session + " link=" + link + " ch=" + channel + "]";
	}

	// Human-friendly byte count with thousands separators (e.g. 2,429,422,164) for log lines.
	public static String bytes(long n) {
		String s = Long.toString(n);
		StringBuffer out = new StringBuffer();
		int count = 0;
		for (int x = s.length() - 1; x >= 0; x--) {
			out.insert(0, s.charAt(x));
			count++;
			if ((count % 3) == 0 && x > 0) {
				out.insert(0, ",");
			}
		}
		return out.toString();
	}
}
