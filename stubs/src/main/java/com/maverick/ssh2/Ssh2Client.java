/*
 * Replacement for the SSH client library (no registry serves it), handing on to the served
 * Apache MINA SSHD client: one connection and its logins.
 * authenticate offers only the method it is given: the password, the key, or the
 * keyboard-interactive handler.
 */
package com.maverick.ssh2;

import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.PublicKeyAuthentication;
import com.maverick.ssh.SshAuthentication;
import com.maverick.ssh.SshException;
import com.maverick.ssh.components.jce.JCEKeys;

import java.security.KeyPair;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.auth.keyboard.UserInteraction;
import org.apache.sshd.client.session.ClientSession;

public class Ssh2Client {
	final SshClient client;
	final ClientSession session;
	final int timeout;

	public Ssh2Client(SshClient client, ClientSession session, int timeout) {
		this.client = client;
		this.session = session;
		this.timeout = timeout;
	}

	public ClientSession getSession() {
		return session;
	}

	public int authenticate(SshAuthentication auth) throws SshException {
		if(isAuthenticated()) return SshAuthentication.COMPLETE;
		String password = null;
		KeyPair pair = null;
		KBIRequestHandler kbi = null;
		if(auth instanceof PasswordAuthentication) password = ((PasswordAuthentication)auth).getPassword();
		if(auth instanceof PublicKeyAuthentication) pair = JCEKeys.jce(((PublicKeyAuthentication)auth).getPrivateKey(), ((PublicKeyAuthentication)auth).getPublicKey());
		if(auth instanceof KBIAuthentication) kbi = ((KBIAuthentication)auth).getKBIRequestHandler();
		if(password != null) session.addPasswordIdentity(password);
		if(pair != null) session.addPublicKeyIdentity(pair);
		session.setUserInteraction(new Prompts(kbi));
		try {
			session.auth().verify(timeout);
		} catch(Exception e) {
			if(!session.isOpen()) throw new SshException(e);
		} finally {
			if(password != null) session.removePasswordIdentity(password);
			if(pair != null) session.removePublicKeyIdentity(pair);
		}
		return isAuthenticated() ? SshAuthentication.COMPLETE : SshAuthentication.FAILED;
	}

	public boolean isAuthenticated() {
		return session.isAuthenticated();
	}

	public void disconnect() {
		try {
			session.close(false).await(timeout);
		} catch(Exception e) {
		} finally {
			client.stop();
		}
	}

	/** Keyboard-interactive prompts go to the handler; without one nothing is asked. */
	static class Prompts implements UserInteraction {
		final KBIRequestHandler handler;

		Prompts(KBIRequestHandler handler) {
			this.handler = handler;
		}

		public boolean isInteractionAllowed(ClientSession session) {
			return handler != null;
		}

		public String[] interactive(ClientSession session, String name, String instruction, String lang, String[] prompt, boolean[] echo) {
			KBIPrompt[] prompts = new KBIPrompt[prompt.length];
			for(int x = 0; x < prompt.length; x++) prompts[x] = new KBIPrompt(prompt[x], echo[x]);
			if(!handler.showPrompts(name, instruction, prompts)) return null;
			String[] answers = new String[prompts.length];
			for(int x = 0; x < prompts.length; x++) answers[x] = prompts[x].getResponse() == null ? "" : prompts[x].getResponse();
			return answers;
		}

		public String getUpdatedPassword(ClientSession session, String prompt, String lang) {
			return null;
		}
	}
}
