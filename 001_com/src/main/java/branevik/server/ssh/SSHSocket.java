package branevik.server.ssh;

import com.branevik.client.Worker;

import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.server.ServerSessionSSH;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Hashtable;

/**
 * The socket side of SSH connections: names a connection by its local port and remote address and
 * port, and ends the session of a connection once its socket is gone.
 */
public class SSHSocket {
	/** The SSH session id of each connection, by directKey. */
	public static Hashtable sessionKeys = new Hashtable();

	public static String directKey(int local_port, String remote_ip, int remote_port) {
		return local_port + ":" + remote_ip + ":" + remote_port;
	}

	/** The IP of a socket address, without host name or port. */
	public static String ip(SocketAddress address) {
		if(address instanceof InetSocketAddress) {
			InetSocketAddress a = (InetSocketAddress)address;
			return a.getAddress() != null ? a.getAddress().getHostAddress() : a.getHostString();
		}
		return address == null ? "" : address.toString();
	}

	/** Runs a teardown on a worker thread of its own, so the closing connection is not held up. */
	public static void startTeardown(Runnable r, String name) {
		try {
			Worker.startWorker(r, name);
		} catch(Exception e) {
			Log.log("SSH_SERVER", 1, e);
			r.run();
		}
	}

	/** Ends the session of the connection named by key; its socket channel is closed if still open. */
	public static void endSession(String key, Object channel) {
		try {
			if(channel instanceof java.nio.channels.Channel && ((java.nio.channels.Channel)channel).isOpen()) {
				((java.nio.channels.Channel)channel).close();
			}
		} catch(Exception e) {
			Log.log("SSH_SERVER", 2, e);
		}
		Object session_id = sessionKeys.remove(key);
		SessionCrush thisSession = session_id == null ? null : (SessionCrush)ServerSessionSSH.sessionLookup.remove(session_id);
		if(thisSession == null) {
			return;
		}
		thisSession.add_log_formatted("Connection closed.", "QUIT");
		thisSession.do_kill(thisSession.thread_killer_item);
	}
}
