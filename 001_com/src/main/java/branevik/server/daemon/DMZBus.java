package branevik.server.daemon;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.xml.XmlStreamHandler;

import branevik.handlers.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

/**
 * What the internal server's DMZ ports share: the running DMZ instances by
 * name, the replies the DMZs sent back (by message id), the list of DMZ
 * routes other code can connect through ("branevik.dmz.hosts" in
 * Common.System2), and the sending of commands and of each DMZ's prefs.
 */
public class DMZBus {

	/** Replies from the DMZs by message id; each carries "received", and is dropped after a minute. */
	public static Properties dmzResponses = new Properties();

	/** The last sent prefs file's modified time, by DMZ instance name. */
	public static Properties last_prefs_time = new Properties();

	/** Held while a prefs check or send is running. */
	public static Object stop_send_prefs = new Object();

	static Properties instances = new Properties();

	public static void register(String name, DMZServer6 server) {
		instances.put(name, server);
	}

	public static void unregister(String name, DMZServer6 server) {
		instances.remove(name, server);
	}

	/** Adds a "name:host:port:true" route to the DMZ host list. */
	public static void addDmzHost(String dmz_name_host_port) {
		synchronized (Common.System2) {
			Vector dmzs = (Vector) Common.System2.get("branevik.dmz.hosts");
			if (dmzs == null) {
				dmzs = new Vector();
				Common.System2.put("branevik.dmz.hosts", dmzs);
			}
			if (dmzs.indexOf(dmz_name_host_port) < 0)
				dmzs.addElement(dmz_name_host_port);
		}
	}

	public static void removeDmzHost(String dmz_name_host_port) {
		synchronized (Common.System2) {
			Vector dmzs = (Vector) Common.System2.get("branevik.dmz.hosts");
			if (dmzs != null)
				dmzs.removeElement(dmz_name_host_port);
		}
	}

	/** Keeps the socket's data streams in socks_in_out under the socket: "in" and "out". */
	public static void createInOutSockRef(Properties socks_in_out, Socket sock) throws Exception {
		Properties in_out = new Properties();
		in_out.put("in", new DataInputStream(sock.getInputStream()));
		in_out.put("out", new DataOutputStream(sock.getOutputStream()));
		socks_in_out.put(sock, in_out);
	}

	/**
	 * Sends a command to the named DMZ: a message of type, id and data. A
	 * failed send is handed to the instance, whose port then restarts.
	 */
	public static void sendCommand(String name, Properties data, String type, String id) {
		DMZInstance dmz = (DMZInstance) instances.get(name);
		if (dmz == null) {
			Log.log("DMZ", 1, "DMZ " + name + " is not running, " + type + " not sent.");
			return;
		}
		Properties p = new Properties();
		p.put("type", type);
		p.put("id", id);
		p.put("data", data);
		try {
			dmz.sendControl(p);
		} catch (Exception e) {
			Log.log("DMZ", 0, "DMZ " + name + " could not send " + type + ": " + e);
			dmz.noteSendError(e);
		}
	}

	/**
	 * Reads the DMZ's own prefs (prefs_NAME.XML in the prefs folder) and sends
	 * them as PUT:SERVER_SETTINGS, noting the file's time.
	 */
	public static void load_and_send_prefs(boolean verbose, Properties server_item) {
		String name = server_item.getProperty("server_item_name", "");
		File_S f = new File_S(System.getProperty("branevik.prefs") + "prefs_" + name + ".XML");
		last_prefs_time.put(name, "" + f.lastModified());
		if (!f.exists()) {
			Log.log("DMZ", 1, "DMZ " + name + " has no prefs file " + f + ", nothing sent.");
			return;
		}
		try {
			Properties prefs = (Properties) XmlStreamHandler.readXMLObject(f.toURI().toURL());
			Log.log("DMZ", verbose ? 0 : 1, "DMZ " + name + " sending its prefs " + f);
			sendCommand(name, prefs, "PUT:SERVER_SETTINGS", "");
		} catch (Exception e) {
			Log.log("DMZ", 0, "DMZ " + name + " could not read its prefs " + f + ": " + e);
		}
	}
}
