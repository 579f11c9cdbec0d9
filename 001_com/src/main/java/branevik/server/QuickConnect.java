package branevik.server;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.server.daemon.DMZ6Server;
import branevik.server.daemon.DMZServer6;
import branevik.server.daemon.GenericServer;

import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

/**
 * One accepted connection: checks the client's IP and hands the socket to the
 * session of the port's kind (serverType).
 */
public class QuickConnect implements Runnable {

	/** Open connections per client IP. */
	public static Properties connected_ips = new Properties();

	static int user_login_num = 0;

	GenericServer server = null;
	int listen_port = 0;
	Socket sock = null;
	String user_ip = "";
	String listen_ip_port = "";
	Properties server_item = null;

	/** The last three arguments are not used by any caller (always null). */
	public QuickConnect(GenericServer server, int listen_port, Socket sock, String user_ip, String listen_ip_port, Properties server_item, Object unused1, Object unused2, Object unused3) {
		this.server = server;
		this.listen_port = listen_port;
		this.sock = sock;
		this.user_ip = user_ip;
		this.listen_ip_port = listen_ip_port;
		this.server_item = server_item;
	}

	/** The number of the next session. */
	public static synchronized int getUserLoginNum() {
		return ++user_login_num;
	}

	/** An IP rule: type A (allow) or D (deny) for start_ip..stop_ip. */
	public static Properties add_ip_record(String start_ip, String stop_ip, String type) {
		Properties ip_data = new Properties();
		ip_data.put("type", type);
		ip_data.put("start_ip", start_ip);
		ip_data.put("stop_ip", stop_ip);
		return ip_data;
	}

	public static String validate_ip(String ip, Properties server_item) {
		return validate_ip(ip, server_item, true);
	}

	/**
	 * Returns "" when ip may connect to the port, else the reason: the server's
	 * ip_restrictions and then the port's own ip_restrictions, if it has some.
	 * The flag is whether a lookup of the address may be waited for; no lookup is
	 * made in this build.
	 */
	public static String validate_ip(String ip, Properties server_item, boolean lookup) {
		String reason = Common.check_ip(ServerStatus.VG("ip_restrictions"), ip);
		if (reason.equals("") && server_item != null && server_item.get("ip_restrictions") instanceof Vector) {
			Vector v = (Vector) server_item.get("ip_restrictions");
			if (v.size() > 0)
				reason = Common.check_ip(v, ip);
		}
		return reason;
	}

	public void run() {
		String serverType = server_item.getProperty("serverType", "").toUpperCase();
		synchronized (connected_ips) {
			connected_ips.put(user_ip, "" + (Integer.parseInt(connected_ips.getProperty(user_ip, "0")) + 1));
		}
		branevik.handlers.ConnectionRates.connection(user_ip, listen_ip_port);
		try {
			String reason = validate_ip(user_ip, server_item);
			if (!reason.equals("")) {
				Log.log("SERVER", 0, "[" + listen_ip_port + "] " + ServerStatus.SG("banned_ip_message") + user_ip + ": " + reason);
				branevik.handlers.ConnectionRates.refused(user_ip, reason);
			} else if (com.branevik.client.Common.dmz_mode) {
				// a port of the DMZ hands the client to the internal server; with no session to it the connection is refused
				try {
					Socket internal = DMZ6Server.getSocket("" + listen_port);
					com.branevik.client.Common.streamCopier(internal, sock, sock.getInputStream(), internal.getOutputStream(), true, true, true);
					com.branevik.client.Common.streamCopier(internal, sock, internal.getInputStream(), sock.getOutputStream(), false, true, true);
				} catch (java.io.IOException e) {
					Log.log("SERVER", 0, "[" + listen_ip_port + "] refused the connection from " + user_ip + ": " + e);
				}
			} else if (serverType.equals("HTTP") || serverType.equals("HTTPS")) {
				ServerSessionHTTP http = new ServerSessionHTTP(sock, listen_port, user_ip, listen_ip_port, server_item);
				http.from_dmz = server instanceof DMZServer6;
				http.run();
			} else if (serverType.equals("SMB")) {
				if (branevik.handlers.Common.V() >= 12 || ServerStatus.BG("v12_beta"))
					new branevik.server.smb.ServerSessionSMB(sock, getUserLoginNum(), user_ip, listen_port, server.listen_ip, listen_ip_port, server_item).run();
				else
					branevik.server.smb.ServerSessionSMB.log_disabled(server_item, user_ip);
			} else {
				Log.log("SERVER", 0, "[" + listen_ip_port + "] No " + serverType + " session in this build: closing the connection from " + user_ip + ".");
			}
		} finally {
			try {
				sock.close();
			} catch (Exception e) {
			}
			synchronized (connected_ips) {
				int n = Integer.parseInt(connected_ips.getProperty(user_ip, "1")) - 1;
				if (n <= 0)
					connected_ips.remove(user_ip);
				else
					connected_ips.put(user_ip, "" + n);
			}
			synchronized (server) {
				server.connected_users--;
				if (server.connected_users < 0)
					server.connected_users = 0;
			}
		}
	}
}
