package branevik.server.ssh;

import branevik.handlers.SessionCrush;
import branevik.server.QuickConnect;
import branevik.server.ServerSessionSSH;
import branevik.server.ServerStatus;

import java.util.Properties;
import java.util.Vector;

/**
 * The SessionCrush of an SSH connection: made on the first look-up, for the SFTP port the
 * connection came in on, and kept in ServerSessionSSH.sessionLookup until SSHSocket ends it.
 */
public class SSHCrushAuthentication8 {
	public static SessionCrush getSession(SshConn conn) {
		synchronized(ServerSessionSSH.sessionLookup) {
			SessionCrush thisSession = (SessionCrush)ServerSessionSSH.sessionLookup.get(conn.getSessionId());
			if(thisSession == null) {
				Properties server_item = serverItem(conn.getLocalPort());
				String listen_ip = server_item.getProperty("ip", "0.0.0.0");
				thisSession = new SessionCrush(null, QuickConnect.getUserLoginNum(), conn.getRemoteIP(), conn.getLocalPort(), listen_ip, listen_ip + "_" + conn.getLocalPort(), server_item);
				thisSession.uiPUT("user_protocol", "SFTP");
				ServerSessionSSH.sessionLookup.put(conn.getSessionId(), thisSession);
				SSHSocket.sessionKeys.put(SSHSocket.directKey(conn.getLocalPort(), conn.getRemoteIP(), conn.getRemotePort()), conn.getSessionId());
			}
			return thisSession;
		}
	}

	/** The server_list item of the port, or an empty one. */
	static Properties serverItem(int port) {
		Vector server_list = ServerStatus.VG("server_list");
		for(int x = 0; x < server_list.size(); x++) {
			Properties server_item = (Properties)server_list.elementAt(x);
			if(server_item.getProperty("port", "").equals("" + port)) {
				return server_item;
			}
		}
		return new Properties();
	}
}
