package branevik.server.daemon;

import com.branevik.client.Worker;

import branevik.gui.LOC;
import branevik.handlers.Log;
import branevik.server.QuickConnect;
import branevik.server.ServerStatus;
import branevik.server.http3.Http3Ports;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

/**
 * One port of server_list. run() binds the port and accepts connections,
 * handing each socket to a QuickConnect on a worker; a non-empty die_now stops
 * it. Port kinds with their own loop (DMZ) override run().
 */
public class GenericServer implements Runnable {

	public static Object updateServerStatuses = new Object();

	public Properties server_item = null;
	public String listen_ip = "0.0.0.0";
	public int listen_port = 0;
	public String the_ip = "";
	public StringBuffer die_now = new StringBuffer();
	public boolean socket_created = false;
	public ServerSocket server_sock = null;
	public String busyMessage = "";
	public int connected_users = 0;
	public boolean restart = false;
	public boolean started = false;
	volatile Thread thread = null;

	public GenericServer(Properties server_item) {
		this.server_item = server_item;
	}

	/** Reads the port's address from its item. */
	public void init() {
		listen_ip = server_item.getProperty("ip", "0.0.0.0").trim();
		if (listen_ip.equals("") || listen_ip.equalsIgnoreCase("lookup"))
			listen_ip = "0.0.0.0";
		listen_port = Integer.parseInt(server_item.getProperty("port", "0").trim());
		started = true;
	}

	/** Binds server_sock to listen_ip:listen_port. */
	public void getSocket() throws Exception {
		server_sock = new ServerSocket();
		server_sock.setReuseAddress(true);
		server_sock.bind(new InetSocketAddress(InetAddress.getByName(listen_ip), listen_port), 1000);
		socket_created = true;
	}

	public void run() {
		thread = Thread.currentThread();
		init();
		String name = server_item.getProperty("serverType", "") + " " + listen_ip + ":" + listen_port;
		try {
			getSocket();
			Log.log("SERVER", 0, "Port " + name + " (" + server_item.getProperty("server_item_name", "") + ") is listening.");
			if (server_item.getProperty("serverType", "").equalsIgnoreCase("HTTPS"))
				Http3Ports.portStarted(this);
			updateStatus();
			while (socket_created && die_now.length() == 0 && !ServerStatus.shutting_down) {
				Socket sock = server_sock.accept();
				the_ip = sock.getInetAddress().getHostAddress();
				synchronized (this) {
					connected_users++;
				}
				QuickConnect quicky = new QuickConnect(this, listen_port, sock, the_ip, listen_ip + "_" + listen_port, server_item, null, null, null);
				boolean handed_on = false;
				try {
					handed_on = Worker.startWorker(quicky, listen_ip + "_" + listen_port + " --> " + the_ip);
				} catch (IOException e) {
					Log.log("SERVER", 0, e);
				}
				// Refuse the connection when no worker thread is available
				if (!handed_on) {
					Log.log("SERVER", 0, "Port " + name + ": no workers left, refusing the connection from " + the_ip);
					sock.close();
					synchronized (this) {
						connected_users--;
					}
				}
			}
		} catch (Exception e) {
			if (die_now.length() == 0 && !ServerStatus.shutting_down) {
				busyMessage = "" + e;
				Log.log("SERVER", 0, "Port " + name + " failed: " + e);
			}
		}
		socket_created = false;
		try {
			if (server_sock != null)
				server_sock.close();
		} catch (Exception e) {
		}
		Http3Ports.portStopped(this);
		if (server_item.getProperty("serverType", "").equalsIgnoreCase("SMB"))
			branevik.server.smb.SmbPortBridge.stopPort(server_item);
		Log.log("SERVER", 0, "Port " + name + " is stopped.");
		updateStatus();
	}

	/** Stops the port: die_now is set and the socket closed, which ends accept(). */
	public void stop() {
		die_now.append(System.currentTimeMillis());
		try {
			if (server_sock != null)
				server_sock.close();
		} catch (Exception e) {
		}
	}

	/** Waits up to ms for the port's thread to end. */
	public void join(long ms) throws InterruptedException {
		if (thread != null)
			thread.join(ms);
	}

	/** Puts the port's counters into its item. */
	public void updateStatusInit() {
		server_item.put("connected_users", "" + connected_users);
		server_item.put("running", "" + socket_created);
	}

	/** Writes the port's display line into its item. */
	public void updateStatus() {
		synchronized (updateServerStatuses) {
			if (!started)
				return;
			updateStatusInit();
			String msg = ((socket_created) ? "running" : "stopped");
			server_item.put("display", (busyMessage.equals("") ? "" : "(" + busyMessage + ")  ") + LOC.G("$0://$1:$2/  ($3) is $4, $5 connected.", server_item.getProperty("serverType", "").toLowerCase(), server_item.getProperty("ip", ""), server_item.getProperty("port", ""), server_item.getProperty("server_item_name", ""), msg, "" + connected_users));
		}
	}
}
