/*
 * Replacement for the SSH client library (no registry serves it), handing on to the served
 * Apache MINA SSHD client: makes SSH connections. MINA opens
 * its own connection, so connect reaches the peer of the socket it is given (which stays the
 * caller's to close) rather than speaking over that socket.
 */
package com.maverick.ssh;

import com.maverick.ssh.components.jce.JCEKeys;
import com.maverick.ssh2.Ssh2Client;
import com.maverick.ssh2.Ssh2Context;
import com.sshtools.net.SocketWrapper;

import java.net.Socket;
import java.time.Duration;
import java.util.List;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.auth.keyboard.UserAuthKeyboardInteractive;
import org.apache.sshd.client.auth.keyboard.UserAuthKeyboardInteractiveFactory;
import org.apache.sshd.client.auth.password.UserAuthPasswordFactory;
import org.apache.sshd.client.auth.pubkey.UserAuthPublicKeyFactory;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;
import org.apache.sshd.core.CoreModuleProperties;

public class SshConnector {
	final Ssh2Context context = new Ssh2Context();
	String comments = null;

	public static SshConnector createInstance(SecurityLevel level, boolean managedSecurity) {
		return new SshConnector();
	}

	public void setSoftwareVersionComments(String comments) {
		this.comments = comments;
	}

	public Ssh2Context getContext() {
		return context;
	}

	public Ssh2Client connect(SocketWrapper socket, String username) throws SshException {
		final Ssh2Context ctx = context;
		Socket s = socket.getSocket();
		final String host = s.getInetAddress().getHostAddress();
		SshClient client = SshClient.setUpDefaultClient();
		client.setKeyIdentityProvider(KeyIdentityProvider.EMPTY_KEYS_PROVIDER);
		client.setServerKeyVerifier((session, address, key) -> {
			try {
				return ctx.getHostKeyVerification() == null || ctx.getHostKeyVerification().verifyHost(host, new JCEKeys.Public(key));
			} catch(SshException e) {
				return false;
			}
		});
		// Ssh2Client.authenticate offers only the method it is given: keyboard-interactive is
		// tried only on a call that brings its handler, so a password call never tries it with its password
		client.setUserAuthFactories(List.of(UserAuthPublicKeyFactory.INSTANCE, new UserAuthKeyboardInteractiveFactory() {
			public UserAuthKeyboardInteractive createUserAuth(ClientSession session) {
				return new UserAuthKeyboardInteractive() {
					protected boolean sendAuthDataRequest(ClientSession session, String service) throws Exception {
						return session.getUserInteraction().isInteractionAllowed(session) && super.sendAuthDataRequest(session, service);
					}
				};
			}
		}, UserAuthPasswordFactory.INSTANCE));
		// one keyboard-interactive try per authenticate call; the caller runs the rounds
		CoreModuleProperties.PASSWORD_PROMPTS.set(client, 1);
		if(comments != null) CoreModuleProperties.CLIENT_IDENTIFICATION.set(client, "SSHD-CORE_" + comments);
		if(ctx.getIdleConnectionTimeoutSeconds() > 0) CoreModuleProperties.IDLE_TIMEOUT.set(client, Duration.ofSeconds(ctx.getIdleConnectionTimeoutSeconds()));
		client.start();
		try {
			ClientSession session = client.connect(username, host, s.getPort()).verify(ctx.getSocketTimeout()).getSession();
			return new Ssh2Client(client, session, ctx.getSocketTimeout());
		} catch(Exception e) {
			client.stop();
			throw new SshException(e);
		}
	}
}
