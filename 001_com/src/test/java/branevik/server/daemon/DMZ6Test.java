package branevik.server.daemon;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.branevik.client.Common;

import branevik.handlers.Log;
import branevik.server.ServerStatus;

class DMZ6Test {

	@TempDir
	Path dir;

	@Test
	void dmzItemRefusedWithoutEnterpriseLicence() throws Exception {
		Files.writeString(dir.resolve("prefs.XML"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<server_prefs type=\"properties\">"
				+ "<server_list type=\"vector\"><server_list_subitem type=\"properties\"><serverType>DMZ</serverType><ip>127.0.0.1</ip><port>0</port><server_item_name>dmz1</server_item_name></server_list_subitem></server_list>"
				+ "</server_prefs>\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		System.setProperty("branevik.prefs", dir.toString() + File.separator);
		try {
			// the program's start (BraneVik is in the default package)
			Class.forName("BraneVik").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
			for (int x = 0; x < 100 && !out.toString().contains("DMZ only valid for Enterprise licenses."); x++)
				Thread.sleep(50);
		} finally {
			System.setOut(old);
			// no restart of the refused port
			ServerStatus.thisObj.main_servers.clear();
		}
		assertTrue(out.toString().contains("DMZ only valid for Enterprise licenses."), out.toString());
	}

	/** The internal side's handler: control messages and channels are queued for the test. */
	static class Internal implements DMZ6Handler {
		LinkedBlockingQueue<byte[]> controls = new LinkedBlockingQueue<byte[]>();
		LinkedBlockingQueue<Object[]> channels = new LinkedBlockingQueue<Object[]>();

		public void onChannel(String spec, Socket socket, DMZ6Channel channel) {
			channels.add(new Object[] { spec, socket });
		}

		public void onControl(byte[] payload) {
			controls.add(payload);
		}

		public void onSessionReset(String newSessionId) {
		}
	}

	@Test
	void webLoginOnTheDmzGoesToTheInternalServer() throws Exception {
		int http = freePort(), link = freePort();
		Files.writeString(dir.resolve("prefs.XML"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<server_prefs type=\"properties\">"
				+ "<server_list type=\"vector\"><server_list_subitem type=\"properties\"><serverType>HTTP</serverType><ip>127.0.0.1</ip><port>" + http + "</port><server_item_name>web</server_item_name></server_list_subitem></server_list>"
				+ "</server_prefs>\n");
		System.setProperty("branevik.prefs", dir.toString() + File.separator);
		System.setProperty("branevik.dmz6_ssl", "false");
		System.setProperty("branevik.dmz6_links", "1");
		DMZ6Session c = null;
		String login = "POST /WebInterface/function/ HTTP/1.1\r\nHost: dmz\r\nContent-Length: 42\r\n\r\ncommand=login&username=demo&password=demo1";
		try {
			// the DMZ side as the program starts it with -dmz
			Class.forName("BraneVik").getMethod("main", String[].class).invoke(null, (Object) new String[] { "-dmz", "127.0.0.1:" + link });
			GenericServer web = (GenericServer) ServerStatus.thisObj.main_servers.elementAt(0);
			for (int x = 0; x < 100 && !web.socket_created; x++)
				Thread.sleep(50);
			// no session to the internal server: refused
			try (Socket s = new Socket("127.0.0.1", http)) {
				s.setSoTimeout(10000);
				s.getOutputStream().write(login.getBytes("UTF8"));
				assertEquals(-1, s.getInputStream().read());
			}
			Internal internal = new Internal();
			c = new DMZ6Session(true, internal);
			c.startClient("127.0.0.1", link);
			try (Socket s = new Socket("127.0.0.1", http)) {
				s.setSoTimeout(10000);
				s.getOutputStream().write(login.getBytes("UTF8"));
				Object[] ch = internal.channels.poll(10, TimeUnit.SECONDS);
				assertEquals("DATA:" + http, ch[0]);
				Socket to = (Socket) ch[1];
				assertEquals(login, new String(to.getInputStream().readNBytes(login.length()), "UTF8"));
				to.getOutputStream().write("HTTP/1.1 200 OK\r\n".getBytes("UTF8"));
				to.getOutputStream().flush();
				assertEquals("HTTP/1.1 200 OK", new String(s.getInputStream().readNBytes(15), "UTF8"));
				to.close();
			}
		} finally {
			Common.dmz_mode = false;
			if (c != null)
				c.close();
			for (Object o : ServerStatus.thisObj.main_servers)
				((GenericServer) o).stop();
			ServerStatus.thisObj.main_servers.clear();
		}
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	void linkOverTcp() throws Exception {
		link(false);
	}

	@Test
	void linkOverMemorySocket() throws Exception {
		System.setProperty("branevik.dmz_allow_mem_socket", "true");
		try {
			link(true);
		} finally {
			System.clearProperty("branevik.dmz_allow_mem_socket");
		}
	}

	void link(boolean mem) throws Exception {
		System.setProperty("branevik.dmz6_ssl", "false");
		System.setProperty("branevik.dmz6_links", "1");
		ServerSocket dmz = DMZ6Main.listen("127.0.0.1:0");
		ServerSocket echo = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket s = echo.accept()) {
				s.getInputStream().transferTo(s.getOutputStream());
			} catch (Exception e) {
			}
		}).start();
		Internal internal = new Internal();
		DMZ6Session c = new DMZ6Session(true, internal);
		try {
			c.startClient("127.0.0.1", dmz.getLocalPort());
			assertEquals(mem, c.links[0].sock.toString().contains("MEM="));

			// a channel to a target the DMZ connects to, bytes both ways
			Socket ch = c.openChannel("PROXY:127.0.0.1:" + echo.getLocalPort());
			ch.getOutputStream().write("through the DMZ".getBytes("UTF8"));
			ch.getOutputStream().flush();
			assertEquals("through the DMZ", new String(ch.getInputStream().readNBytes(15), "UTF8"));
			ch.close();

			// a control message out, its answer back
			Properties ping = new Properties();
			ping.put("type", "PUT:PING");
			ping.put("id", "ping1");
			ping.put("data", new Properties());
			c.sendControl(DMZ6Messages.encode(ping, DMZ6Messages.TAG_TO_DMZ));
			Properties pong = DMZ6Messages.decode(internal.controls.poll(10, TimeUnit.SECONDS));
			assertEquals("PONG", pong.getProperty("type"));
			assertEquals("ping1", pong.getProperty("id"));

			// a line logged on the DMZ side arrives on the LOG channel
			Socket log = c.openChannel("LOG");
			log.setSoTimeout(10000);
			ObjectInputStream ois = new ObjectInputStream(log.getInputStream());
			Common.dmz_mode = true;
			try {
				Log.log("TEST", 0, "a DMZ log line");
			} finally {
				Common.dmz_mode = false;
			}
			Properties line = (Properties) ois.readUnshared();
			while (!line.getProperty("tag").equals("TEST"))
				line = (Properties) ois.readUnshared();
			assertEquals("a DMZ log line", line.getProperty("message"));
			log.close();
		} finally {
			c.close();
			dmz.close();
			echo.close();
		}
	}
}
