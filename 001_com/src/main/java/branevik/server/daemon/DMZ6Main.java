package branevik.server.daemon;

import com.branevik.client.BraneVikServerSocket;
import com.branevik.client.Worker;
import com.branevik.xml.XmlStreamHandler;

import branevik.handlers.Log;
import branevik.server.ServerStatus;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The DMZ side in DMZ mode: listens for the internal server's v6 links
 * (a leading '6', then the HELLO) and hands each to DMZ6Server.addLink, and
 * is DMZ6Server.dmzMain, doing what the internal server asks: control
 * messages, and the log lines of this process streamed back on a LOG channel.
 */
public class DMZ6Main implements DMZ6Server.CrushFTPDMZBridge {

	/** Log lines waiting for a LOG channel (the newest 1000). */
	static final Vector logQueue = new Vector();
	/** The LOG channel being served; an older one stops when a new one opens. */
	static volatile Socket logSocket = null;

	/** Starts the link listener on "[ip:]port"; TLS (the JVM's default key store) when dmz6_ssl is on. */
	public static ServerSocket listen(String ip_port) throws Exception {
		int i = ip_port.lastIndexOf(':');
		String ip = (i > 0) ? ip_port.substring(0, i) : "0.0.0.0";
		final ServerSocket ss = new BraneVikServerSocket(Integer.parseInt(ip_port.substring(i + 1).trim()), 100, InetAddress.getByName(ip), "dmz");
		DMZ6Server.dmzMain = new DMZ6Main();
		Log.log("DMZ", 0, "DMZ6 listening for the internal server on " + ip + ":" + ss.getLocalPort() + ", ssl=" + DMZ6.ssl());
		new Thread(new Runnable() {
			public void run() {
				while (!ss.isClosed() && !ServerStatus.shutting_down) {
					try {
						final Socket sock = ss.accept();
						Worker.startWorker(new Runnable() {
							public void run() {
								acceptLink(sock);
							}
						}, "DMZ6 link from " + sock.getInetAddress().getHostAddress());
					} catch (Exception e) {
						if (!ss.isClosed())
							Log.log("DMZ", 0, "DMZ6 link listener: " + e);
					}
				}
			}
		}, "DMZ6 link listener").start();
		return ss;
	}

	static void acceptLink(Socket sock) {
		try {
			if (DMZ6.ssl()) {
				SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(sock, null, sock.getPort(), true);
				ssl.setUseClientMode(false);
				sock = ssl;
			}
			sock.setSoTimeout(20000);
			int v = sock.getInputStream().read();
			if (v != '6')
				throw new Exception("not a v6 link (first byte " + v + ")");
			DMZ6Server.addLink(sock);
		} catch (Exception e) {
			Log.log("DMZ", 0, "DMZ6 refused a link from " + sock.getInetAddress().getHostAddress() + ": " + e);
			try {
				sock.close();
			} catch (Exception e1) {
			}
		}
	}

	/** A PING is answered with a PONG of the same id; settings and system properties are applied. */
	public void v6Control(Properties p) throws Exception {
		String type = p.getProperty("type", "");
		Properties data = (Properties) p.get("data");
		if (type.equals("PUT:PING")) {
			Properties pong = new Properties();
			pong.put("type", "PONG");
			pong.put("id", p.getProperty("id", ""));
			pong.put("data", data);
			DMZ6Server.sendControl(DMZ6Messages.encode(pong, DMZ6Messages.TAG_TO_INTERNAL));
		} else if (type.equals("PUT:SYSTEM.PROPERTIES"))
			System.setProperty(data.getProperty("key"), data.getProperty("val"));
		else if (type.equals("PUT:SERVER_SETTINGS"))
			ServerStatus.server_settings.putAll(data);
		else
			Log.log("DMZ", 1, "DMZ6 ignoring a " + type + " command from the internal server.");
	}

	/** Called by Log for each line written in DMZ mode. */
	public static void logged(String tag, int level, String s, long time) {
		Properties p = new Properties();
		p.put("tag", tag);
		p.put("level", "" + level);
		p.put("message", s);
		p.put("t", "" + time);
		synchronized (logQueue) {
			logQueue.addElement(p);
			if (logQueue.size() > 1000)
				logQueue.removeElementAt(0);
			logQueue.notifyAll();
		}
	}

	/** Streams the log lines to the newest LOG channel: XML batches (a length, then the bytes) or serialised Properties, as dmz_xml_serialization says. */
	public void v6SendLogData(Socket s) throws Exception {
		logSocket = s;
		boolean xml = ServerStatus.BG("dmz_xml_serialization");
		DataOutputStream dout = new DataOutputStream(s.getOutputStream());
		ObjectOutputStream oos = null;
		if (!xml) {
			oos = new ObjectOutputStream(s.getOutputStream());
			oos.flush();
		}
		while (!s.isClosed() && !ServerStatus.shutting_down) {
			Vector batch = new Vector();
			synchronized (logQueue) {
				if (logQueue.isEmpty())
					logQueue.wait(1000);
				if (logSocket != s)
					return;
				batch.addAll(logQueue);
				logQueue.clear();
			}
			if (batch.isEmpty())
				continue;
			if (xml) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				XmlStreamHandler.writeXMLObject(baos, batch, "log");
				dout.writeInt(baos.size());
				baos.writeTo(dout);
				dout.flush();
			} else {
				for (int x = 0; x < batch.size(); x++)
					oos.writeUnshared(batch.elementAt(x));
				oos.flush();
				oos.reset();
			}
		}
	}

	/** Running processes for the internal server is not served: the link has no login of its own. */
	public void v6DoExecuteProcess(Socket s) throws Exception {
		Log.log("DMZ", 0, "DMZ6 refused an EXEC channel: running processes for the internal server is not served.");
	}
}
