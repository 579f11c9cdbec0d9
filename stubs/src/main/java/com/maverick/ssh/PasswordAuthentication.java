/*
 * Replacement for the SSH client library (no registry serves it), handing on to the served
 * Apache MINA SSHD client: the password method.
 */
package com.maverick.ssh;

public class PasswordAuthentication extends SshAuthentication {
	String password;

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}
}
