package com.branevik.test;

import static org.junit.jupiter.api.Assertions.*;

import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.PublicKeyAuthentication;
import com.maverick.ssh.SecurityLevel;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.ssh2.KBIAuthentication;
import com.maverick.ssh2.KBIPrompt;
import com.maverick.ssh2.Ssh2Client;
import com.maverick.ssh2.Ssh2Context;
import com.sshtools.net.SocketWrapper;
import com.sshtools.publickey.SshKeyPairGenerator;
import com.sshtools.publickey.SshPrivateKeyFile;
import com.sshtools.publickey.SshPrivateKeyFileFactory;
import com.sshtools.publickey.SshPublicKeyFileFactory;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.keyboard.InteractiveChallenge;
import org.apache.sshd.server.auth.keyboard.KeyboardInteractiveAuthenticator;
import org.apache.sshd.server.auth.keyboard.PromptEntry;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SSH client calls that OtpSftpLogin and TestOtp make: key generation and key files, then a
 * public key login and SFTP listing against Debian's openssh-server on loopback, and password and
 * keyboard-interactive logins against an SSH server on loopback that checks passwords.
 */
public class SshClientTest {
	@TempDir
	File dir;

	static int freePort() throws Exception {
		try(ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static Ssh2Client connect(int port, String user) throws Exception {
		SshConnector con = SshConnector.createInstance(SecurityLevel.WEAK, false);
		con.setSoftwareVersionComments("BraneVikTest_java");
		Ssh2Context ctx = con.getContext();
		ctx.setSocketTimeout(20000);
		ctx.setIdleConnectionTimeoutSeconds(20);
		Socket sock = new Socket("127.0.0.1", port);
		sock.setSoTimeout(20000);
		return (Ssh2Client)con.connect(new SocketWrapper(sock), user);
	}

	static void keyLogin(Ssh2Client session, File key_file, String key_pass) throws Exception {
		SshPrivateKeyFile pkfile = SshPrivateKeyFileFactory.parse(new FileInputStream(key_file));
		SshKeyPair pair = (pkfile.isPassphraseProtected() ? pkfile.toKeyPair(key_pass) : pkfile.toKeyPair(null));
		PublicKeyAuthentication pk = new PublicKeyAuthentication();
		pk.setPrivateKey(pair.getPrivateKey());
		pk.setPublicKey(pair.getPublicKey());
		session.authenticate(pk);
	}

	@Test
	public void keyLoginAndListingOnOpensshServer() throws Exception {
		// the key as TestOtp.makeKey makes it, one more with a passphrase, one never authorized
		SshKeyPair pair = SshKeyPairGenerator.generateKeyPair("ssh-rsa", 2048);
		File key = new File(dir, "otp_test_key");
		SshPrivateKeyFileFactory.createFile(pair, "", "BraneVikTestUI OTP test", 0, key);
		String public_key = new String(SshPublicKeyFileFactory.create(pair.getPublicKey(), "BraneVikTestUI OTP test", 0).getFormattedKey(), "UTF8").trim();
		SshKeyPair pair2 = SshKeyPairGenerator.generateKeyPair("ssh-rsa", 2048);
		File key2 = new File(dir, "protected_key");
		SshPrivateKeyFileFactory.createFile(pair2, "secret", "", 0, key2);
		File stranger = new File(dir, "stranger_key");
		SshPrivateKeyFileFactory.createFile(SshKeyPairGenerator.generateKeyPair("ssh-rsa", 2048), "", "", 0, stranger);
		assertTrue(SshPrivateKeyFileFactory.parse(new FileInputStream(key2)).isPassphraseProtected());
		assertFalse(SshPrivateKeyFileFactory.parse(new FileInputStream(key)).isPassphraseProtected());
		Files.writeString(new File(dir, "authorized_keys").toPath(), public_key + "\n" + new String(SshPublicKeyFileFactory.create(pair2.getPublicKey(), "", 0).getFormattedKey(), "UTF8"));

		int port = freePort();
		Process ssh_keygen = new ProcessBuilder("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", new File(dir, "host_key").getPath()).inheritIO().start();
		assertEquals(0, ssh_keygen.waitFor());
		new File("/run/sshd").mkdirs();
		File config = new File(dir, "sshd_config");
		Files.writeString(config.toPath(), "Port " + port + "\nListenAddress 127.0.0.1\nHostKey " + new File(dir, "host_key") + "\nPidFile " + new File(dir, "sshd.pid") + "\nAuthorizedKeysFile " + new File(dir, "authorized_keys") + "\nPermitRootLogin prohibit-password\nPubkeyAuthentication yes\nPasswordAuthentication no\nKbdInteractiveAuthentication no\nUsePAM no\nStrictModes no\nSubsystem sftp internal-sftp\n");
		Process sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", config.getPath()).redirectErrorStream(true).redirectOutput(new File(dir, "sshd.log")).start();
		try {
			String user = System.getProperty("user.name");
			for(int x = 0; x < 50 && !listening(port); x++) Thread.sleep(100);
			// a key that isn't authorized, then a password the server doesn't take: no login
			Ssh2Client session = connect(port, user);
			try {
				keyLogin(session, stranger, null);
				assertFalse(session.isAuthenticated());
				PasswordAuthentication pa = new PasswordAuthentication();
				pa.setPassword("wrong");
				session.authenticate(pa);
				assertFalse(session.isAuthenticated());
				// the generated key logs in on the same connection
				keyLogin(session, key, null);
				assertTrue(session.isAuthenticated(), Files.readString(new File(dir, "sshd.log").toPath()));
			} finally {
				session.disconnect();
			}
			// OtpSftpLogin with the generated key lists "/"; the passphrase-protected key; a key never authorized
			Vector log = new Vector();
			assertTrue(OtpSftpLogin.login("127.0.0.1", port, user, null, key.getPath(), null, null, 20000, log) > 2, Files.readString(new File(dir, "sshd.log").toPath()));
			assertEquals("public key offered, authenticated=true", log.firstElement());
			assertTrue(OtpSftpLogin.login("127.0.0.1", port, user, null, key2.getPath(), "secret", null, 20000, log) > 2);
			Exception e = assertThrows(Exception.class, () -> OtpSftpLogin.login("127.0.0.1", port, user, null, stranger.getPath(), null, null, 20000, new Vector()));
			assertEquals("SFTP login failed.", e.getMessage());
		} finally {
			sshd.destroy();
			sshd.waitFor();
		}
	}

	@Test
	public void wrongPasswordOnOpensshServerFailsAfterOneTry() throws Exception {
		int port = freePort();
		Process ssh_keygen = new ProcessBuilder("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", new File(dir, "host_key").getPath()).inheritIO().start();
		assertEquals(0, ssh_keygen.waitFor());
		new File("/run/sshd").mkdirs();
		File config = new File(dir, "sshd_config");
		// password and keyboard-interactive offered; OtpSftpLogin's three keyboard-interactive rounds
		// after the password cost two tries each (MINA asks "none" first), so 8 tries are allowed
		Files.writeString(config.toPath(), "Port " + port + "\nListenAddress 127.0.0.1\nHostKey " + new File(dir, "host_key") + "\nPidFile " + new File(dir, "sshd.pid") + "\nPermitRootLogin yes\nPasswordAuthentication yes\nKbdInteractiveAuthentication yes\nUsePAM no\nMaxAuthTries 8\nLogLevel DEBUG1\n");
		Process sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", config.getPath()).redirectErrorStream(true).redirectOutput(new File(dir, "sshd.log")).start();
		try {
			for(int x = 0; x < 50 && !listening(port); x++) Thread.sleep(100);
			Exception e = assertThrows(Exception.class, () -> OtpSftpLogin.login("127.0.0.1", port, System.getProperty("user.name"), "wrong", null, null, null, 20000, new Vector()));
			assertEquals("SFTP login failed.", e.getMessage());
			// the password call tried the password alone, not keyboard-interactive with it
			String log = Files.readString(new File(dir, "sshd.log").toPath());
			assertFalse(log.substring(0, log.indexOf("Failed password")).contains("method keyboard-interactive"), log);
		} finally {
			sshd.destroy();
			sshd.waitFor();
		}
	}

	static boolean listening(int port) {
		try(Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch(Exception e) {
			return false;
		}
	}

	@Test
	public void passwordAndKeyboardInteractiveLogins() throws Exception {
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(0);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((user, password, session) -> "demo".equals(user) && "pass1".equals(password));
		// keyboard-interactive asks the password and a one-time code
		server.setKeyboardInteractiveAuthenticator(new KeyboardInteractiveAuthenticator() {
			public InteractiveChallenge generateChallenge(ServerSession session, String user, String lang, String subMethods) {
				InteractiveChallenge c = new InteractiveChallenge();
				c.addPrompt(new PromptEntry("Password:", false));
				c.addPrompt(new PromptEntry("Enter OTP/MFA challenge:", true));
				return c;
			}

			public boolean authenticate(ServerSession session, String user, List<String> responses) {
				return responses.size() == 2 && "pass1".equals(responses.get(0)) && "123456".equals(responses.get(1));
			}
		});
		server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		server.start();
		try {
			int port = server.getPort();
			Ssh2Client session = connect(port, "demo");
			try {
				PasswordAuthentication pa = new PasswordAuthentication();
				pa.setPassword("wrong");
				session.authenticate(pa);
				assertFalse(session.isAuthenticated());
				pa.setPassword("pass1");
				session.authenticate(pa);
				assertTrue(session.isAuthenticated());
			} finally {
				session.disconnect();
			}
			// the prompts come to the handler; a refused exchange and a wrong code don't log in
			Vector<String> asked = new Vector<>();
			String[] code = { null };
			KBIAuthentication kbi = new KBIAuthentication();
			kbi.setKBIRequestHandler((name, instruction, prompts) -> {
				for(KBIPrompt p : prompts) {
					asked.add(p.getPrompt());
					if(p.getPrompt().toUpperCase().indexOf("PASSWORD") >= 0) p.setResponse("pass1");
					else if(code[0] == null) return false;
					else p.setResponse(code[0]);
				}
				return true;
			});
			session = connect(port, "demo");
			try {
				session.authenticate(kbi);
				assertFalse(session.isAuthenticated());
				assertEquals(List.of("Password:", "Enter OTP/MFA challenge:"), asked);
				code[0] = "000000";
				session.authenticate(kbi);
				assertFalse(session.isAuthenticated());
				code[0] = "123456";
				session.authenticate(kbi);
				assertTrue(session.isAuthenticated());
			} finally {
				session.disconnect();
			}
		} finally {
			server.stop(true);
		}
	}
}
