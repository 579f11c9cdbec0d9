package branevik.server;

import java.util.Hashtable;

/**
 * The SSH/SFTP side of the server's sessions: the SessionCrush of each SSH connection, by the
 * connection's SSH session id (SSHCrushAuthentication8.getSession fills it, SSHSocket.endSession
 * empties it).
 */
public class ServerSessionSSH {
	public static Hashtable sessionLookup = new Hashtable();
}
