/*
 * Stand-in for the SSH server library (no registry serves it): the keyboard-interactive method
 * of one connection, handed to the provider it runs.
 */
package com.maverick.sshd;

public class KeyboardInteractiveAuthentication {
	final Connection con;

	public KeyboardInteractiveAuthentication(Connection con) {
		this.con = con;
	}

	public Connection getConnection() {
		return con;
	}
}
