/*
 * Replacement for the SSH client library (no registry serves it), handing on to the served
 * Apache MINA SSHD client: the client's settings for a
 * connection: host key check and timeouts.
 */
package com.maverick.ssh2;

import com.maverick.ssh.HostKeyVerification;

public class Ssh2Context {
	HostKeyVerification hostKeyVerification;
	int socketTimeout = 30000;
	int idleConnectionTimeoutSeconds = 0;

	public void setHostKeyVerification(HostKeyVerification hostKeyVerification) {
		this.hostKeyVerification = hostKeyVerification;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public void setIdleConnectionTimeoutSeconds(int idleConnectionTimeoutSeconds) {
		this.idleConnectionTimeoutSeconds = idleConnectionTimeoutSeconds;
	}

	public HostKeyVerification getHostKeyVerification() {
		return hostKeyVerification;
	}

	public int getSocketTimeout() {
		return socketTimeout;
	}

	public int getIdleConnectionTimeoutSeconds() {
		return idleConnectionTimeoutSeconds;
	}
}
