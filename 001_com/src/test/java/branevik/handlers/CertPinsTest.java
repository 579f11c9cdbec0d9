package branevik.handlers;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.branevik.client.CertPinException;
import com.branevik.client.VRL;

import branevik.server.ServerStatus;
import branevik.server.ServerStatusTest;

public class CertPinsTest {

	@TempDir
	Path dir;

	/** Runs openssl s_server on a loopback port with a new self-signed key named name; returns the port. */
	Process serve(String name, int[] port) throws Exception {
		String key = dir.resolve(name + ".key").toString(), crt = dir.resolve(name + ".crt").toString();
		Process gen = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", crt, "-days", "2", "-subj", "/CN=127.0.0.1").redirectErrorStream(true).start();
		gen.getInputStream().readAllBytes();
		assertEquals(0, gen.waitFor());
		try (ServerSocket ss = new ServerSocket(0)) {
			port[0] = ss.getLocalPort();
		}
		Process p = new ProcessBuilder("openssl", "s_server", "-accept", "127.0.0.1:" + port[0], "-cert", crt, "-key", key, "-www").redirectErrorStream(true).start();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		while ((line = r.readLine()) != null && !line.startsWith("ACCEPT"))
			;
		return p;
	}

	Socket hop(int port) throws Exception {
		return CertPins.sessionHopSocket(new VRL("https://127.0.0.1:" + port + "/"));
	}

	@Test
	void pinnedCertificateChangeIsRefused() throws Exception {
		ServerStatus.thisObj = ServerStatusTest.start(dir);
		System.setProperty("branevik.prefs", dir.toString() + File.separator);
		try {
			CertPins.installHooks();
			int[] port = new int[1];
			Process first = serve("first", port);
			try {
				hop(port[0]).close(); // first use pins the certificate
				hop(port[0]).close(); // the same one again is accepted
			} finally {
				first.destroy();
				first.waitFor();
			}
			Process second = serve("second", port);
			try {
				assertThrows(CertPinException.class, () -> hop(port[0]));
				// a host in cert_pin_trusted_domains takes whatever certificate it presents
				ServerStatus.server_settings.put("cert_pin_trusted_domains", "127.0.0.1");
				hop(port[0]).close();
			} finally {
				second.destroy();
			}
		} finally {
			System.clearProperty("branevik.prefs");
		}
	}
}
