package branevik.server;

import com.branevik.client.File_B;
import com.branevik.utils.mail.Message;
import com.branevik.utils.mail.Session;
import com.branevik.utils.mail.Transport;
import com.branevik.utils.mail.internet.InternetAddress;
import com.branevik.utils.mail.internet.MimeMessage;
import com.branevik.xml.XmlStreamHandler;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.server.daemon.DMZServer6;
import branevik.server.daemon.GenericServer;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

/**
 * The running server: its settings (prefs.XML loaded over the defaults), its
 * live information and its ports.
 */
public class ServerStatus {

	public static ServerStatus thisObj = null;

	/** The prefs: the defaults below with prefs.XML loaded over them. */
	public static Properties server_settings = new Properties();

	/** Live information: counters, html5_transfers, enterprise_level, user_list... */
	public static Properties server_info = new Properties();

	public static volatile boolean shutting_down = false;

	public static String version_info_str = "Version " + Common.V() + ".";
	public static String sub_version_info_str = "0.0";

	public volatile boolean starting = false;

	public Common common_code = null;

	/** The port servers, at the index of their item in server_list. */
	public Vector main_servers = new Vector();

	/** The stats database; none in this build, so the callers' own fallbacks apply. */
	public branevik.db.StatTools statTools = null;

	public ServerStatus() {
		server_settings = defaults();
		load_server_settings();
		server_info.put("html5_transfers", new Properties());
		server_info.put("user_list", new Vector());
		// the licence gate: no code grants a level
		server_info.put("enterprise_level", "0");
		common_code = new Common();
		starting = true;
	}

	static Properties defaults() {
		Properties p = new Properties();
		p.put("log_debug_level", "0");
		p.put("server_list", new Vector());
		Vector ip_restrictions = new Vector();
		ip_restrictions.addElement(QuickConnect.add_ip_record("0.0.0.0", "255.255.255.255", "A"));
		ip_restrictions.addElement(QuickConnect.add_ip_record("0:0:0:0:0:0:0:0", "ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff", "A"));
		p.put("ip_restrictions", ip_restrictions);
		p.put("never_ban", "127.0.0.1");
		p.put("banned_ip_message", "Your IP is banned: ");
		p.put("hban_timeout", "5");
		p.put("max_ftp_auth_secs", "60");
		p.put("max_url_length", "2048");
		p.put("dmz_pong_timeout", "60");
		p.put("active_jobs_shutdown_wait_secs", "30");
		p.put("totp_hash_algorithm", "SHA1");
		p.put("totp_refresh_period", "30");
		p.put("ws_download_ack_timeout", "20000");
		p.put("ws_old_timeout_secs", "60");
		p.put("ws_inflight_wait_secs", "30");
		Vector server_groups = new Vector();
		server_groups.addElement("MainUsers");
		p.put("server_groups", server_groups);
		As2V2Hook.setDefaults(p);
		return p;
	}

	static String prefs_path() {
		return System.getProperty("branevik.prefs", "./") + "prefs.XML";
	}

	/** Loads prefs.XML over the settings: each key it has replaces the default. */
	void load_server_settings() {
		File f = new File(prefs_path());
		if (!f.exists()) {
			Log.log("SERVER", 0, "No " + f.getPath() + ": running on the default settings.");
			return;
		}
		try {
			Object o = XmlStreamHandler.readXMLObject(f.toURI().toURL());
			if (o instanceof Properties) {
				server_settings.putAll((Properties) o);
				Log.log("SERVER", 0, "Loaded settings from " + f.getPath());
			} else {
				Log.log("SERVER", 0, "Could not read " + f.getPath() + ": running on the default settings.");
			}
		} catch (Exception e) {
			Log.log("SERVER", 0, e);
		}
	}

	/** Writes the settings to prefs.XML. The flag tells whether the caller forces the write; it is written at once either way. */
	public void save_server_settings(boolean force) {
		try {
			String error = XmlStreamHandler.writeXMLObject(new File_B(prefs_path()), server_settings, "server_prefs");
			if (!error.equals(""))
				Log.log("SERVER", 0, "Could not save " + prefs_path() + ": " + error);
			As2V2Hook.configChanged();
			OIDCServer.publishIssuers();
		} catch (Exception e) {
			Log.log("SERVER", 0, e);
		}
	}

	public static String SG(String key) {
		Object o = server_settings.get(key);
		return o == null ? "" : o.toString();
	}

	public static boolean BG(String key) {
		return SG(key).equalsIgnoreCase("true");
	}

	public static int IG(String key) {
		try {
			return Integer.parseInt(SG(key).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static long LG(String key) {
		try {
			return Long.parseLong(SG(key).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static Vector VG(String key) {
		Object o = server_settings.get(key);
		if (o instanceof Vector)
			return (Vector) o;
		Vector v = new Vector();
		// a missing list, or one written by hand with no elements (an empty text), becomes an empty list
		if (o == null || o.toString().trim().equals(""))
			server_settings.put(key, v);
		return v;
	}

	public static int siIG(String key) {
		try {
			return Integer.parseInt(("" + server_info.getOrDefault(key, "0")).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static Properties siPG(String key) {
		Object o = server_info.get(key);
		return o instanceof Properties ? (Properties) o : null;
	}

	public static void siPUT(String key, Object val) {
		server_info.put(key, val);
	}

	public static void siPUT2(String key, Object val) {
		server_info.put(key, val);
	}

	/** (Re)starts port i of server_list: its server takes place i of main_servers. */
	public void start_this_server(int i) {
		Properties server_item = (Properties) VG("server_list").elementAt(i);
		synchronized (main_servers) {
			if (main_servers.size() <= i)
				main_servers.setSize(i + 1);
			GenericServer old = (GenericServer) main_servers.elementAt(i);
			if (old != null)
				old.stop();
			String serverType = server_item.getProperty("serverType", "").toUpperCase();
			GenericServer g = serverType.equals("DMZ") ? new DMZServer6(server_item) : new GenericServer(server_item);
			main_servers.setElementAt(g, i);
			new Thread(g, "Port " + server_item.getProperty("ip", "") + ":" + server_item.getProperty("port", "")).start();
		}
	}

	/** Stops every port and waits a moment for each to close (the shutdown). */
	public void stop_all_servers() {
		shutting_down = true;
		synchronized (main_servers) {
			for (int x = 0; x < main_servers.size(); x++) {
				GenericServer g = (GenericServer) main_servers.elementAt(x);
				if (g != null)
					g.stop();
			}
			for (int x = 0; x < main_servers.size(); x++) {
				GenericServer g = (GenericServer) main_servers.elementAt(x);
				try {
					if (g != null)
						g.join(2000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/** Refreshes each port's display line and matches its HTTP/3 bridge to its settings. */
	public void updateStatuses() {
		// A copy, so that Http3Ports (which takes main_servers under its own lock) is never called under this one.
		Vector servers;
		synchronized (main_servers) {
			servers = new Vector(main_servers);
		}
		for (int x = 0; x < servers.size(); x++) {
			GenericServer g = (GenericServer) servers.elementAt(x);
			if (g != null) {
				g.updateStatus();
				branevik.server.http3.Http3Ports.reconcile(g);
			}
		}
	}

	/** Raises an alert of the given type; alerts are written to the log. */
	public void runAlerts(String alert_type, Properties info, Properties user_info, Object session) {
		Log.log("ALERT", 0, "Alert " + alert_type + ": " + (info == null ? "" : info.toString()) + (user_info == null ? "" : " user=" + user_info.getProperty("user_name", "")));
	}

	/**
	 * Sends an e-mail described by email_info (server as host[:port], user, pass,
	 * ssl, html, from, reply_to, to, subject, body) through the SMTP transport.
	 */
	public void sendEmail(Properties email_info) {
		String to = email_info.getProperty("to", "");
		try {
			String host = email_info.getProperty("server", "").trim();
			int port = -1;
			if (host.lastIndexOf(':') > host.lastIndexOf(']') && host.substring(host.lastIndexOf(':') + 1).matches("[0-9]+")) {
				port = Integer.parseInt(host.substring(host.lastIndexOf(':') + 1));
				host = host.substring(0, host.lastIndexOf(':'));
			}
			String protocol = email_info.getProperty("ssl", "").equalsIgnoreCase("true") ? "smtps" : "smtp";
			Session session = Session.getInstance(new Properties());
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(email_info.getProperty("from", "")));
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			if (!email_info.getProperty("reply_to", "").equals(""))
				msg.setReplyTo(InternetAddress.parse(email_info.getProperty("reply_to")));
			msg.setSubject(email_info.getProperty("subject", ""), "UTF-8");
			if (email_info.getProperty("html", "").equalsIgnoreCase("true"))
				msg.setContent(email_info.getProperty("body", ""), "text/html; charset=UTF-8");
			else
				msg.setContent(email_info.getProperty("body", ""), "text/plain; charset=UTF-8");
			msg.setSentDate(new java.util.Date());
			msg.saveChanges();
			String user = email_info.getProperty("user", "");
			Transport t = session.getTransport(protocol);
			t.connect(host, port, user.equals("") ? null : user, user.equals("") ? null : common_code.decode_pass(email_info.getProperty("pass", "")));
			try {
				t.sendMessage(msg, msg.getAllRecipients());
			} finally {
				t.close();
			}
			Log.log("SMTP", 0, "E-mail sent to " + to + " (" + email_info.getProperty("subject", "") + ").");
		} catch (Exception e) {
			Log.log("SMTP", 0, "E-mail to " + to + " (" + email_info.getProperty("subject", "") + ") failed: " + e);
		}
	}

	/** Bans the session's IP for timeout minutes: a deny record in front of ip_restrictions. */
	public void ban(Properties user_info, int timeout, String reason) {
		String ip = user_info.getProperty("user_ip", "");
		if (ip.equals("") || SG("never_ban").indexOf(ip) >= 0)
			return;
		Properties ip_data = QuickConnect.add_ip_record(ip, ip, "D");
		ip_data.put("reason", reason);
		ip_data.put("expire", "" + (System.currentTimeMillis() + timeout * 60000L));
		VG("ip_restrictions").insertElementAt(ip_data, 0);
		Log.log("SERVER", 0, "Banned IP " + ip + " for " + timeout + " minutes: " + reason);
	}

	/** Takes a session off the live user list; the caller ends its connection. */
	public void kick(Properties user_info) {
		remove_user_pointer(user_info);
		Log.log("SERVER", 0, "Kicked " + user_info.getProperty("user_name", "") + " from " + user_info.getProperty("user_ip", ""));
	}

	/** Adds a session to the live user_list. */
	public void hold_user_pointer(Properties user_info) {
		Vector user_list = (Vector) server_info.get("user_list");
		if (user_list.indexOf(user_info) < 0)
			user_list.addElement(user_info);
	}

	public void remove_user_pointer(Properties user_info) {
		((Vector) server_info.get("user_list")).remove(user_info);
	}

	/** Counts a failed password. */
	public void note_password_failure() {
		synchronized (server_info) {
			server_info.put("password_failures", "" + (siIG("password_failures") + 1));
		}
	}
}
