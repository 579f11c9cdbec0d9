/*
 * Replacement for the SSH client library (no registry serves it), handing on to the served
 * Apache MINA SSHD client: the keyboard-interactive method.
 */
package com.maverick.ssh2;

import com.maverick.ssh.SshAuthentication;

public class KBIAuthentication extends SshAuthentication {
	KBIRequestHandler handler;

	public void setKBIRequestHandler(KBIRequestHandler handler) {
		this.handler = handler;
	}

	public KBIRequestHandler getKBIRequestHandler() {
		return handler;
	}
}
