package branevik.server.daemon;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import branevik.server.ServerStatus;
import branevik.server.ServerStatusTest;

class GenericServerTest {

	@TempDir
	Path dir;

	@Test
	void portStartsAnswersAndStops() throws Exception {
		ServerStatus st = ServerStatusTest.start(dir);
		Properties item = new Properties();
		item.put("serverType", "HTTP");
		item.put("ip", "127.0.0.1");
		item.put("port", "0");
		ServerStatus.VG("server_list").addElement(item);
		st.start_this_server(0);
		GenericServer g = (GenericServer) st.main_servers.elementAt(0);
		for (int x = 0; x < 100 && !g.socket_created; x++)
			Thread.sleep(50);
		assertTrue(g.socket_created);
		int port = g.server_sock.getLocalPort();
		try (Socket s = new Socket("127.0.0.1", port)) {
			// the HTTP session answers, and ends a HTTP/1.0 connection
			s.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes("UTF8"));
			assertTrue(new String(s.getInputStream().readAllBytes(), "UTF8").startsWith("HTTP/1.1 401 "));
		}
		g.stop();
		g.join(5000);
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
		assertTrue(item.getProperty("display").contains("stopped"));
	}
}
