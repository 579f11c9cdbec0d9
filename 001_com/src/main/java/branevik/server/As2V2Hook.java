package branevik.server;

import com.branevik.client.Common;
import com.branevik.job.JobBroker;

import branevik.handlers.Log;
import branevik.server.as2v2.As2V2Mirror;

import java.lang.reflect.InvocationTargetException;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

/**
 * The entry point of the embedded AS2 v2 server. The implementation is loaded by name
 * (branevik.server.as2v2.As2V2Service) through Class.forName, only on Java 17 or later, and is
 * reached only through the Service interface.
 */
public class As2V2Hook {

	/**
	 * Everything the request handler and the administrator need from the embedded AS2 v2 server.
	 */
	public interface Service {
		/** Handles one request that was claimed, on the session's own thread. */
		public void handle(ServerSessionHTTP http_session, String reason);

		/** Seconds to send in a 503 Retry-After; 0 or less when requests can be served. */
		public int retryAfter();

		/** The configured AS2 path, slashed at both ends. */
		public String path();

		public boolean pairClaimed(String from, String to);

		public boolean aliasClaimed(String alias);

		public void reconcile();

		public void configChanged();

		public String admin(String command, Properties p, String site, Properties user, String server_user_name);

		public Properties rpc(Properties p);

		/** Metric lines for the Prometheus exporter, already formatted. */
		public String prometheus();

		public void shutdown(long wait_millis);
	}

	/** null until the service has been loaded. */
	private static volatile Service service = null;

	/** 0 nothing loaded yet, 1 loaded, -1 the load failed and stays failed until a restart. */
	private static volatile int load_state = 0;

	private static volatile String load_error = "";

	/** Set once the start-up check of the mirror has run in this JVM. */
	private static volatile boolean mirror_checked = false;

	/** Last message logged per subject, so that a repeating fault does not log the same line again. */
	private static final Properties logged_once = new Properties();

	/**
	 * Routes a request to the embedded AS2 v2 engine. Never throws.
	 *
	 * @return true if this request was AS2's and has been answered; the session is then done.
	 */
	public static boolean handle(ServerSessionHTTP s) {
		Properties server_item = s.server_item;
		if (server_item == null)
			return false;

		boolean allowed = server_item.getProperty("as2v2_allowed", "false").equalsIgnoreCase("true");
		boolean only = server_item.getProperty("as2v2_only", "false").equalsIgnoreCase("true");
		if (!allowed && !only)
			return false;

		// requests from a DMZ are never served by AS2 v2; an AS2-only listener answers 404
		if (s.from_dmz) {
			if (!only)
				return false;
			writeStatus(s, "404 Not Found", "");
			s.done = true;
			return true;
		}

		Service svc = service;
		String claim = null;
		try {
			claim = claim(s, svc);
		} catch (Throwable t) {
			logOnce("claim", 1, "AS2 v2 could not classify a request: " + t);
			claim = null;
		}
		if (claim == null) {
			// not an AS2 v2 request: an AS2-only listener answers 404 for it
			if (!only)
				return false;
			writeStatus(s, "404 Not Found", "");
			s.done = true;
			return true;
		}

		try {
			if (svc == null && gateOn())
				svc = load();

			// no service, or one that is not ready yet: 503 with a Retry-After
			int retry_after = (svc == null) ? (gateOn() ? 60 : 300) : svc.retryAfter();
			if (svc == null || retry_after > 0) {
				writeStatus(s, "503 Service Unavailable", "Retry-After: " + (retry_after > 0 ? retry_after : 60) + "\r\n");
			} else {
				svc.handle(s, claim);
			}
		} catch (Throwable t) {
			logOnce("handle", 0, "AS2 v2 request failed: " + t);
			try {
				s.sock.close();
			} catch (Throwable ignore) {
			}
		}
		s.done = true;
		return true;
	}

	/**
	 * Decides which part of the AS2 surface a request is: "path" (under the configured AS2 path),
	 * "pair" (a POST for a claimed partner pair), "alias" (a POST for a claimed alias) or null.
	 */
	private static String claim(ServerSessionHTTP s, Service svc) throws Exception {
		if (s.headers == null || s.headers.size() == 0)
			return null;

		String line = s.headers.elementAt(0).toString();
		int sp1 = line.indexOf(' ');
		int sp2 = line.lastIndexOf(' ');
		if (sp1 <= 0 || sp2 <= sp1)
			return null;
		String method = line.substring(0, sp1);
		String target = line.substring(sp1 + 1, sp2);
		if (target.indexOf('?') >= 0)
			target = target.substring(0, target.indexOf('?'));

		// plain HTTP is only accepted when the listener allows it
		if (!(s.sock instanceof SSLSocket)) {
			if (!s.server_item.getProperty("as2v2_allow_plain_http", "false").equalsIgnoreCase("true"))
				return null;
		}

		String path = Common.dots(target);
		String prefix = (svc != null) ? svc.path() : normalizePath(ServerStatus.server_settings.getProperty("as2v2_path", "/as2v2/"));
		if (path.equals(prefix.substring(0, prefix.length() - 1)) || path.startsWith(prefix))
			return "path";

		// outside the AS2 path, a POST is claimed by its AS2-From / AS2-To pair, or by an alias in AS2-To
		if (svc != null && method.equals("POST") && s.server_item.getProperty("as2v2_allowed", "false").equalsIgnoreCase("true")) {
			String as2_from = s.headerLookup.getProperty("AS2-FROM");
			String as2_to = s.headerLookup.getProperty("AS2-TO");
			if (as2_from == null || as2_to == null)
				return null;
			if (svc.pairClaimed(as2_from, as2_to))
				return "pair";
			if (as2_to.indexOf("-_-") >= 0 && svc.aliasClaimed(as2_to))
				return "alias";
			return null;
		}
		return null;
	}

	/** Registers the default settings of AS2 v2. */
	public static void setDefaults(Properties default_settings) {
		try {
			default_settings.put("as2v2_enabled", "false");
			default_settings.put("as2v2_paused", "false");
			default_settings.put("as2v2_path", "/as2v2/");
			default_settings.put("as2v2_store_path", "");
			default_settings.put("as2v2_spool_path", "");
			default_settings.put("as2v2_stations", new Vector());
			default_settings.put("as2v2_partners", new Vector());
			default_settings.put("as2v2_max_message_mb", "20480");
			default_settings.put("as2v2_unauth_max_mb", "100");
			default_settings.put("as2v2_chunked_reserve_mb", "1024");
			default_settings.put("as2v2_max_concurrent_inbound", "32");
			default_settings.put("as2v2_banner", "true");
			default_settings.put("as2v2_version", "1.2");
			default_settings.put("as2v2_product", "");
			default_settings.put("as2v2_spool_min_free_mb", "2048");
			default_settings.put("as2v2_spool_min_free_percent", "5");
			default_settings.put("as2v2_read_timeout_secs", "120");
			default_settings.put("as2v2_min_rate_bps", "1024");
			default_settings.put("as2v2_trusted_forwarders", "");
			default_settings.put("as2v2_async_threads", "4");
			default_settings.put("as2v2_retention_days", "30");
			default_settings.put("as2v2_outbound_retention_days", "30");
			default_settings.put("as2v2_delivery_retry_hours", "24");
			default_settings.put("as2v2_auth_fail_limit", "20");
			default_settings.put("as2v2_auth_fail_window_secs", "600");
			default_settings.put("as2v2_auth_fail_block_mins", "30");
			default_settings.put("as2v2_task_policy_floor", "legacy");
			default_settings.put("as2v2_task_version", "1.2");
		} catch (Throwable t) {
			// best-effort: a failure here must not stop the server from starting
			logOnce("defaults", 0, "AS2 v2 defaults could not be registered: " + t);
		}
	}

	/** Periodic pass: runs the mirror check once, loads the service when the gate is on, and reconciles it. Never throws. */
	public static void reconcile() {
		try {
			if (!thisJvmServes())
				return;

			if (ServerStatus.thisObj == null)
				return;

			// the start-up check of the mirror, exactly once per JVM, also while the gate is off
			if (!mirror_checked && !ServerStatus.thisObj.starting) {
				mirror_checked = true;
				As2V2Mirror.restoreIfNeeded();
			}

			Service svc = service;
			if (svc == null) {
				if (!gateOn())
					return;
				svc = load();
				if (svc == null)
					return;
			}

			svc.reconcile();
		} catch (Throwable t) {
			logOnce("reconcile", 0, "AS2 v2 reconcile failed: " + t);
		}

	}

	/** Set once the start-up check of the mirror has run in this JVM. */
	public static boolean mirrorChecked() {
		return mirror_checked;
	}

	/** Shuts a loaded service down. Never throws. */
	public static void shutdown() {
		try {
			Service svc = service;
			if (svc != null)
				svc.shutdown(30000);
		} catch (Throwable t) {
			logOnce("shutdown", 0, "AS2 v2 shutdown failed: " + t);
		}
	}

	/**
	 * Answers an AS2 v2 admin command after the role check, as a URL-encoded JSON result.
	 */
	public static boolean admin(ServerSessionAJAX ajax, Properties request, String site) throws Exception {
		String command = request.getProperty("command", "");
		Properties user_info = ajax.thisSessionHTTP.thisSession.user_info;

		if (!AdminControls.checkRole(command, site, user_info)) {
			return ajax.writeResponse("<commandResult><response>FAILURE:Access Denied.</response></commandResult>");
		}

		String result = null;
		try {
			if (!thisJvmServes())
				result = error("AS2 v2 is not available in this process");
			else if (!v12())
				result = error("AS2 v2 needs v12_beta");
			else {
				// answers even while the gate is off
				Service svc = (service != null) ? service : load();
				if (svc == null)
					result = error("AS2 v2 could not be loaded: " + load_error);
				else
					result = svc.admin(command, request, site, user_info, ajax.thisSessionHTTP.thisSession.uiSG("user_name"));
			}
		} catch (Throwable t) {
			logOnce("admin", 0, "AS2 v2 admin command failed: " + t);
			result = error("AS2 v2 admin command failed: " + t.getClass().getName());
		}

		if (result == null)
			result = error("no answer");

		return ajax.writeResponse("<commandResult><response>" + branevik.handlers.Common.url_encode(result) + "</response></commandResult>");
	}

	/**
	 * Passes an RPC request to the service.
	 *
	 * @return the service's answer, or, when there is none, one with ok and ready false and the reason.
	 */
	public static Properties rpc(Properties p) {
		Properties ret = null;
		String why = "AS2 v2 is off";
		try {
			if (!thisJvmServes())
				why = "AS2 v2 is not available in this process";
			else {
				Service svc = service;
				if (svc == null && gateOn())
					svc = load();
				if (svc != null)
					ret = svc.rpc(p);
				else if (load_state < 0)
					why = "AS2 v2 could not be loaded: " + load_error;
			}
		} catch (Throwable t) {
			logOnce("rpc", 0, "AS2 v2 RPC failed: " + t);
			why = "AS2 v2 RPC failed: " + t.getClass().getName();
			ret = null;
		}
		if (ret == null) {
			ret = new Properties();
			ret.put("ok", "false");
			ret.put("ready", "false");
			ret.put("error", why);
			ret.put("reason", why);
		}
		return ret;
	}

	/** The service's formatted metric lines, or empty. Never throws. */
	public static String prometheus() {
		try {
			Service svc = service;
			if (svc == null)
				return "";
			String s = svc.prometheus();
			return (s == null) ? "" : s;
		} catch (Throwable t) {
			logOnce("prometheus", 1, "AS2 v2 metrics failed: " + t);
			return "";
		}
	}

	/** Tells the service that the configuration changed, loading it first when the gate is on. Never throws. */
	public static void configChanged() {
		try {
			if (!thisJvmServes())
				return;

			Service svc = service;
			if (svc == null) {
				if (!gateOn())
					return;
				svc = load();
				if (svc == null)
					return;
			}

			svc.configChanged();
		} catch (Throwable t) {
			logOnce("config", 0, "AS2 v2 configuration change failed: " + t);
		}
	}

	/** The version gate: version 12 or later, or v12_beta. */
	public static boolean v12() {
		return branevik.handlers.Common.V() >= 12 || ServerStatus.BG("v12_beta");
	}

	/** On when this JVM serves, the version gate is open, AS2 v2 is enabled and not paused, and FIPS 140 is off. */
	public static boolean gateOn() {
		return thisJvmServes() && v12() && ServerStatus.BG("as2v2_enabled") && !ServerStatus.BG("as2v2_paused") && !ServerStatus.BG("fips140");
	}

	/** false in DMZ mode, in a job broker and in a remote job broker process. */
	public static boolean thisJvmServes() {
		if (Common.dmz_mode)
			return false;
		if (JobBroker.THIS_IS_JOB_BROKER)
			return false;

		return !System.getProperty("branevik.remote_job_broker", "false").equals("true");
	}

	/** The configured AS2 path: leading slash, trailing slash, dots and double slashes removed; "/" becomes "/as2v2/". */
	public static String normalizePath(String path) {
		if (path == null)
			path = "";
		path = path.trim().replace('\\', '/');
		if (!path.startsWith("/"))
			path = "/" + path;
		if (!path.endsWith("/"))
			path = path + "/";
		try {
			path = Common.dots(path);
		} catch (Throwable t) {
			path = "/";
		}
		while (path.indexOf("//") >= 0)
			path = path.replace("//", "/");
		if (!path.startsWith("/"))
			path = "/" + path;
		if (!path.endsWith("/"))
			path = path + "/";
		if (path.equals("/"))
			path = "/as2v2/";
		return path;
	}

	private static synchronized Service load() {
		if (service != null)
			return service;
		if (load_state < 0)
			return null;
		try {
			if (Common.javaFeatureVersion() < 17)
				throw new Exception("AS2 v2 needs Java 17 or later; this JVM is " + System.getProperty("java.version"));
			Object o = Class.forName("branevik.server.as2v2.As2V2Service").getMethod("instance").invoke(null);
			service = (Service) o;
			load_state = 1;
		} catch (Throwable t) {
			// a failed load stays failed until a restart
			if (t instanceof InvocationTargetException && t.getCause() != null)
				t = t.getCause();
			load_state = -1;
			load_error = t.toString();
			Log.log("SERVER", 0, "AS2 v2 could not be loaded and stays off until restart: " + t);
			Log.log("AS2V2", 1, t);
		}
		return service;
	}

	private static void writeStatus(ServerSessionHTTP s, String status, String extra_headers) {
		try {
			// an empty response that closes the connection
			String head = "HTTP/1.1 " + status + "\r\n" + extra_headers + "Content-Length: 0\r\nConnection: close\r\n\r\n";
			s.original_os.write(head.getBytes("UTF8"));
			s.original_os.flush();
		} catch (Throwable ignore) {
		}
	}

	/** An error result as JSON; quotes and backslashes are escaped, control characters become spaces. */
	private static String error(String message) {
		StringBuffer sb = new StringBuffer("{\"result\":\"error\",\"message\":\"");
		for (int x = 0; message != null && x < message.length(); x++) {
			char c = message.charAt(x);
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(' ');
			else
				sb.append(c);
		}
		return sb.append("\"}").toString();
	}

	/** Logs a message unless it is the same as the last one logged for its subject. */
	private static void logOnce(String subject, int level, String message) {
		synchronized (logged_once) {
			Object last = logged_once.put(subject, message);
			if (message.equals(last))
				return;
		}
		Log.log("SERVER", level, message);
		Log.log("AS2V2", level, message);
	}
}
