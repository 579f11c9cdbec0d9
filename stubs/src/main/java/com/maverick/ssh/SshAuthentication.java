/*
 * Replacement for the SSH client library (no registry serves it), handing on to the served
 * Apache MINA SSHD client: one authentication method and the
 * user it logs in.
 */
package com.maverick.ssh;

public abstract class SshAuthentication {
	public static final int COMPLETE = 1;
	public static final int FAILED = 2;
	String username;

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}
}
