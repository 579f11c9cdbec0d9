package branevik.server.ssh;

import static org.junit.jupiter.api.Assertions.*;

import com.maverick.ssh2.KBIPrompt;
import com.maverick.sshd.Connection;
import com.maverick.sshd.PasswordAuthenticationProvider;
import com.maverick.sshd.SshContext;
import com.maverick.sshd.TransportProtocol;
import com.maverick.sshd.platform.PasswordChangeException;

import branevik.handlers.SessionCrush;
import branevik.server.ServerSessionSSH;
import branevik.server.ServerStatus;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SSH logins as the SSH host would run them on the stand-in, against a copy of the demo user
 * (MainUsers/demo, password demo): the password provider, keyboard-interactive, the expired
 * password and its change, OTP from behind the licence gate, and the session's end.
 */
public class SSHAuthTest {
	@TempDir
	Path dir;
	File user_xml;
	ServerSocketChannel listener;

	@BeforeEach
	void setup() throws Exception {
		File demo = new File(dir.toFile(), "users/MainUsers/demo");
		demo.mkdirs();
		for(String f : new String[] { "user.XML", "VFS.XML" }) Files.copy(new File("../users/MainUsers/demo/" + f).toPath(), new File(demo, f).toPath());
		user_xml = new File(demo, "user.XML");
		System.setProperty("branevik.users", dir.resolve("users").toString() + "/");
		System.setProperty("branevik.home", dir.toString() + "/");
		ServerStatus.thisObj = new ServerStatus();
		listener = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
		Properties server_item = new Properties();
		server_item.put("serverType", "SFTP");
		server_item.put("port", "" + listener.socket().getLocalPort());
		server_item.put("linkedServer", "MainUsers");
		ServerStatus.VG("server_list").addElement(server_item);
	}

	@AfterEach
	void close() throws Exception {
		listener.close();
	}

	/** One accepted loopback connection of the demo user, as the host hands it on. */
	CrushSocketConnection socket;

	Connection conn() throws Exception {
		SocketChannel client = SocketChannel.open(listener.getLocalAddress());
		socket = new CrushSocketConnection();
		socket.init(listener.accept());
		return new Connection(new SshContext(), new TransportProtocol(socket, "SSH-2.0-test"), "demo");
	}

	void expirePassword() throws Exception {
		Files.writeString(user_xml.toPath(), Files.readString(user_xml.toPath()).replace("</user>", "\t<expire_password_when>01/01/2000</expire_password_when>\n</user>"));
	}

	@Test
	public void passwordProviderChecksTheDemoUser() throws Exception {
		PasswordAuthenticationProviderImpl provider = new PasswordAuthenticationProviderImpl();
		Connection con = conn();
		assertFalse(provider.verifyPassword(con, "demo", "wrong"));
		SessionCrush thisSession = (SessionCrush)ServerSessionSSH.sessionLookup.get(con.getSessionId());
		assertEquals("Password incorrect.", thisSession.uiSG("lastLog"));
		assertTrue(provider.verifyPassword(con, "demo", "demo"));
		assertTrue(thisSession.uiBG("user_logged_in"));
		// the connection's close ends its session
		socket.closeConnection();
		for(int x = 0; x < 200 && thisSession.not_done; x++) Thread.sleep(10);
		assertFalse(thisSession.not_done);
		assertNull(ServerSessionSSH.sessionLookup.get(con.getSessionId()));
	}

	@Test
	public void expiredPasswordIsChangedOverKeyboardInteractive() throws Exception {
		expirePassword();
		Connection con = conn();
		assertThrows(PasswordChangeException.class, () -> new PasswordAuthenticationProviderImpl().verifyPassword(con, "demo", "demo"));
		// the host's keyboard-interactive by password: asked for a new one, it is changed
		OtpKeyboardInteractiveProvider kbi = new OtpKeyboardInteractiveProvider(new PasswordAuthenticationProvider[] { new PasswordAuthenticationProviderImpl() }, con);
		assertEquals("Password:", kbi.init(con, null)[0].getPrompt());
		KBIPrompt[] change = kbi.setResponse(new String[] { "demo" });
		assertTrue(change[0].getPrompt().contains("Password expired"));
		kbi.setResponse(new String[] { "fresh1", "fresh1" });
		assertTrue(kbi.hasAuthenticated());
		assertTrue(Files.readString(user_xml.toPath()).indexOf("<password>ExfBGlnqjNc=</password>") < 0);
		assertFalse(new PasswordAuthenticationProviderImpl().changePassword(conn(), "demo", "demo", "fresh2"));
		assertTrue(new PasswordAuthenticationProviderImpl().changePassword(conn(), "demo", "fresh1", "fresh2"));
	}

	@Test
	public void kbiPasswordLogsInAndWalksThroughTheChange() throws Exception {
		SshConn con = LegacySshConn.of(conn());
		SSHKbiPassword kbi = new SSHKbiPassword();
		kbi.setResponse(con, new String[] { "wrong" });
		assertFalse(kbi.hasAuthenticated(con));
		kbi = new SSHKbiPassword();
		kbi.setResponse(con, new String[0]);
		assertFalse(kbi.hasAuthenticated(con));
		kbi = new SSHKbiPassword();
		kbi.setResponse(con, new String[] { "demo" });
		assertTrue(kbi.hasAuthenticated(con));

		expirePassword();
		con = LegacySshConn.of(conn());
		kbi = new SSHKbiPassword();
		assertEquals("Password:", kbi.init(con)[0].text);
		kbi.setResponse(con, new String[] { "demo" });
		assertFalse(kbi.hasAuthenticated(con));
		// the next round asks for the new password twice
		kbi = new SSHKbiPassword();
		SSHAuthCore.Prompt[] prompts = kbi.init(con);
		assertEquals(2, prompts.length);
		assertTrue(prompts[0].text.startsWith("Password expired."));
		prompts = kbi.setResponse(con, new String[] { "new1", "new2" });
		assertTrue(prompts[0].text.startsWith("Passwords do not match!"));
		prompts = kbi.setResponse(con, new String[] { "demo", "demo" });
		assertTrue(prompts[0].text.startsWith("Password not changed."));
		prompts = kbi.setResponse(con, new String[] { "new1", "new1" });
		assertTrue(prompts[0].text.startsWith("Password Changed."), prompts[0].text);
		SessionCrush check = new SessionCrush(null, 1, "127.0.0.1", 0, "127.0.0.1", "", (Properties)ServerStatus.VG("server_list").elementAt(0));
		assertTrue(check.verify_user("demo", "new1", false, false));
		assertFalse(check.verify_user("demo", "demo", false, false));
	}

	@Test
	public void otpAsksNothingBehindTheLicenceGate() throws Exception {
		Files.writeString(user_xml.toPath(), Files.readString(user_xml.toPath()).replace("</user>", "\t<otp_auth>true</otp_auth>\n</user>"));
		assertEquals(0, ServerStatus.siIG("enterprise_level"));
		Connection con = conn();
		SshConn c = LegacySshConn.of(con);
		assertFalse(SSHAuthCore.otpRequiredForUser(SSHAuthCore.findUserForSSH("demo", c), c));
		assertTrue(SSHAuthCore.verifyPassword(c, "demo", "demo"));
		assertNull(SSHAuthCore.otpInit(c));
		OtpKeyboardInteractiveProvider kbi = new OtpKeyboardInteractiveProvider(new PasswordAuthenticationProvider[] { new PasswordAuthenticationProviderImpl() }, con);
		assertEquals("Password:", kbi.init(con, null)[0].getPrompt());
		assertNull(kbi.setResponse(new String[] { "demo" }));
		assertTrue(kbi.hasAuthenticated());
	}
}
