package branevik.server.as2v2;

import com.branevik.as2core.Limits;
import com.branevik.as2core.as2.As2Headers;
import com.branevik.as2core.as2.As2Version;
import com.branevik.as2core.crypto.CryptoPolicy;
import com.branevik.as2core.server.EndpointConfig;

import branevik.server.As2V2Hook;
import branevik.server.ServerStatus;

import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.Properties;

/**
 * One snapshot of the as2v2_* settings (see As2V2Hook.setDefaults), read
 * from the prefs. A value that cannot be used keeps its default and is named
 * in problems. hash identifies the settings it was read from; the default
 * snapshot has none, so the first reconcile applies the live settings.
 */
public class As2V2Config implements Cloneable {

	private static final long MIB = 1024L * 1024L;

	public String hash = "";
	public String path = "/as2v2/";
	public String store_dir = "";
	public String spool_dir = "";
	public String trusted_forwarders = "";
	public String task_version = "1.2";
	public String task_policy_floor = "legacy";
	public int async_threads = 4;
	public int auth_fail_block_mins = 30;
	public int auth_fail_limit = 20;
	public int auth_fail_window_secs = 600;
	public int delivery_retry_hours = 24;
	public int min_rate_bps = 1024;
	public int outbound_retention_days = 30;
	public int read_timeout_secs = 120;
	public int retention_days = 30;
	public int spool_min_free_percent = 5;
	public long spool_min_free_bytes = 2048L * MIB;
	public Vector stations = new Vector();
	public Vector partners = new Vector();
	public Vector problems = new Vector();

	long max_message_mb = 20480;
	long unauth_max_mb = 100;
	long chunked_reserve_mb = 1024;
	int max_concurrent_inbound = 32;
	boolean banner = true;
	String version = "1.2";
	String product = "";
	/** "" when the gate is on, else why it is off. */
	String gate_reason = "not applied yet";

	/** The snapshot in force before any settings were applied: gate off, no hash. */
	public static As2V2Config defaults() {
		As2V2Config c = new As2V2Config();
		c.store_dir = dir(defaultDir("store"));
		c.spool_dir = dir(defaultDir("spool"));
		return c;
	}

	/** Reads the snapshot from the settings. */
	public static As2V2Config read(Properties s) {
		As2V2Config c = defaults();
		if (s == null)
			s = new Properties();
		c.hash = hashOf(s);
		c.path = As2V2Hook.normalizePath(str(s, "as2v2_path", "/as2v2/"));
		String store = str(s, "as2v2_store_path", "").trim();
		String spool = str(s, "as2v2_spool_path", "").trim();
		c.store_dir = dir(store.equals("") ? defaultDir("store") : store);
		c.spool_dir = dir(spool.equals("") ? defaultDir("spool") : spool);
		c.trusted_forwarders = str(s, "as2v2_trusted_forwarders", "").trim();
		c.task_version = str(s, "as2v2_task_version", "1.2").trim();
		c.task_policy_floor = str(s, "as2v2_task_policy_floor", "legacy").trim();
		try {
			CryptoPolicy.parse(c.task_policy_floor);
		} catch (IllegalArgumentException e) {
			c.problems.addElement("as2v2_task_policy_floor must be modern, compat or legacy; legacy is used");
			c.task_policy_floor = "legacy";
		}
		c.async_threads = (int) num(s, "as2v2_async_threads", 4, 0, 64, c.problems);
		c.auth_fail_block_mins = (int) num(s, "as2v2_auth_fail_block_mins", 30, 1, 525600, c.problems);
		c.auth_fail_limit = (int) num(s, "as2v2_auth_fail_limit", 20, 0, 1000000, c.problems);
		c.auth_fail_window_secs = (int) num(s, "as2v2_auth_fail_window_secs", 600, 1, 86400, c.problems);
		c.delivery_retry_hours = (int) num(s, "as2v2_delivery_retry_hours", 24, 0, 8760, c.problems);
		c.min_rate_bps = (int) num(s, "as2v2_min_rate_bps", 1024, 0, Integer.MAX_VALUE, c.problems);
		c.outbound_retention_days = (int) num(s, "as2v2_outbound_retention_days", 30, 1, 36500, c.problems);
		c.read_timeout_secs = (int) num(s, "as2v2_read_timeout_secs", 120, 1, 86400, c.problems);
		c.retention_days = (int) num(s, "as2v2_retention_days", 30, 1, 36500, c.problems);
		c.spool_min_free_percent = (int) num(s, "as2v2_spool_min_free_percent", 5, 0, 99, c.problems);
		c.spool_min_free_bytes = num(s, "as2v2_spool_min_free_mb", 2048, 0, 1L << 30, c.problems) * MIB;
		c.max_message_mb = num(s, "as2v2_max_message_mb", 20480, 1, 1L << 23, c.problems);
		c.unauth_max_mb = num(s, "as2v2_unauth_max_mb", 100, 1, 1L << 23, c.problems);
		c.chunked_reserve_mb = num(s, "as2v2_chunked_reserve_mb", 1024, 1, 1L << 23, c.problems);
		c.max_concurrent_inbound = (int) num(s, "as2v2_max_concurrent_inbound", 32, 1, 100000, c.problems);
		c.banner = !str(s, "as2v2_banner", "true").trim().equalsIgnoreCase("false");
		c.version = str(s, "as2v2_version", "1.2").trim();
		c.product = str(s, "as2v2_product", "").trim();
		if (!c.product.equals("") && !EndpointConfig.isProduct(c.product)) {
			c.problems.addElement("as2v2_product must be [PEN-<n>:]name:version; the default is used");
			c.product = "";
		}
		Object o = s.get("as2v2_stations");
		c.stations = (o instanceof Vector) ? (Vector) o : new Vector();
		o = s.get("as2v2_partners");
		c.partners = (o instanceof Vector) ? (Vector) o : new Vector();
		c.gate_reason = gateReason(s);
		return c;
	}

	/** A digest of every setting the module reads, and of the gate's inputs. */
	public static String hashOf(Properties s) {
		if (s == null)
			return "";
		TreeMap sorted = new TreeMap();
		for (Enumeration e = s.keys(); e.hasMoreElements();) {
			String k = e.nextElement().toString();
			if (k.startsWith("as2v2_") || k.equals("v12_beta") || k.equals("fips140"))
				sorted.put(k, s.get(k));
		}
		StringBuffer sb = new StringBuffer();
		canonical(sb, sorted);
		try {
			return As2V2Keys.sha256Hex(sb.toString().getBytes("UTF8"));
		} catch (Exception e) {
			return String.valueOf(sb.toString().hashCode());
		}
	}

	/** A directory path with forward slashes and a trailing slash. */
	public static String dir(String d) {
		if (d == null)
			d = "";
		d = d.trim().replace('\\', '/');
		if (!d.equals("") && !d.endsWith("/"))
			d = d + "/";
		return d;
	}

	/** The version of this server, as the RPC names it. */
	public static String branevikVersion() {
		return branevik.handlers.Common.V() + "." + ServerStatus.sub_version_info_str;
	}

	/** The endpoint limits and identity these settings name. */
	public EndpointConfig endpointConfig() {
		String p = product;
		if (p.equals(""))
			p = As2Headers.product(null, "branevik", branevikVersion());
		return EndpointConfig.defaults().withGlobalMaxMessageBytes(max_message_mb * MIB).withUnauthenticatedMaxBytes(unauth_max_mb * MIB).withChunkedReservationBytes(chunked_reserve_mb * MIB).withMaxConcurrent(max_concurrent_inbound).withBanner(banner).withProduct(p).withLimits(Limits.defaults()).withVersion(As2Version.parse(version));
	}

	public boolean gate() {
		return gate_reason.equals("");
	}

	/** "" when the gate is on. */
	public String gateReason() {
		return gate_reason;
	}

	/** Whether the endpoint must be built again for these settings. */
	public boolean endpointDiffers(As2V2Config o) {
		return o == null || !endpointKey().equals(o.endpointKey());
	}

	/** Whether the store, spool or the objects built on them differ. */
	public boolean storageDiffers(As2V2Config o) {
		return o == null || !storageKey().equals(o.storageKey());
	}

	/** Whether the store or spool directory differs. */
	public boolean storageMoves(As2V2Config o) {
		return o == null || !store_dir.equals(o.store_dir) || !spool_dir.equals(o.spool_dir);
	}

	public As2V2Config withStorageDirs(String store, String spool) {
		As2V2Config c = copy();
		c.store_dir = dir(store);
		c.spool_dir = dir(spool);
		return c;
	}

	/** These settings on the storage of o. */
	public As2V2Config withStorageOf(As2V2Config o) {
		As2V2Config c = copy();
		if (o == null)
			return c;
		c.store_dir = o.store_dir;
		c.spool_dir = o.spool_dir;
		c.spool_min_free_bytes = o.spool_min_free_bytes;
		c.spool_min_free_percent = o.spool_min_free_percent;
		c.async_threads = o.async_threads;
		return c;
	}

	private String endpointKey() {
		return max_message_mb + "|" + unauth_max_mb + "|" + chunked_reserve_mb + "|" + max_concurrent_inbound + "|" + banner + "|" + version + "|" + product;
	}

	private String storageKey() {
		return store_dir + "|" + spool_dir + "|" + spool_min_free_bytes + "|" + spool_min_free_percent + "|" + async_threads;
	}

	private As2V2Config copy() {
		try {
			return (As2V2Config) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The gate as these settings and this process set it (see As2V2Hook.gateOn). */
	private static String gateReason(Properties s) {
		if (!As2V2Hook.thisJvmServes())
			return "AS2 v2 is not available in this process";
		if (branevik.handlers.Common.V() < 12 && !str(s, "v12_beta", "false").equalsIgnoreCase("true"))
			return "AS2 v2 needs v12_beta";
		if (!str(s, "as2v2_enabled", "false").equalsIgnoreCase("true"))
			return "as2v2_enabled is false";
		if (str(s, "as2v2_paused", "false").equalsIgnoreCase("true"))
			return "as2v2_paused is true";
		if (str(s, "fips140", "false").equalsIgnoreCase("true"))
			return "AS2 v2 is off in FIPS 140 mode";
		return "";
	}

	private static String defaultDir(String name) {
		return System.getProperty("branevik.prefs", "./") + "as2v2/" + name + "/";
	}

	private static String str(Properties s, String key, String def) {
		Object o = s.get(key);
		return (o == null) ? def : o.toString();
	}

	private static long num(Properties s, String key, long def, long min, long max, Vector problems) {
		String v = str(s, key, "").trim();
		if (v.equals(""))
			return def;
		try {
			long n = Long.parseLong(v);
			if (n >= min && n <= max)
				return n;
		} catch (NumberFormatException e) {
		}
		problems.addElement(key + " must be a number from " + min + " to " + max + "; " + def + " is used");
		return def;
	}

	/** Properties and maps by sorted key, lists in order, the rest as text. */
	private static void canonical(StringBuffer sb, Object o) {
		if (o instanceof Map) {
			TreeMap m = new TreeMap();
			for (Object e : ((Map) o).entrySet())
				m.put(String.valueOf(((Map.Entry) e).getKey()), ((Map.Entry) e).getValue());
			sb.append('{');
			for (Object e : m.entrySet()) {
				sb.append(((Map.Entry) e).getKey().toString().length()).append(':').append(((Map.Entry) e).getKey()).append('=');
				canonical(sb, ((Map.Entry) e).getValue());
				sb.append(';');
			}
			sb.append('}');
		} else if (o instanceof java.util.List) {
			sb.append('[');
			for (Object e : (java.util.List) o) {
				canonical(sb, e);
				sb.append(',');
			}
			sb.append(']');
		} else {
			String v = String.valueOf(o);
			sb.append(v.length()).append('"').append(v);
		}
	}
}
