/*
 * Stand-in for the SSH server library (no registry serves it): the password check the host calls
 * for the password method and for keyboard-interactive password prompts.
 */
package com.maverick.sshd;

import com.maverick.sshd.platform.PasswordChangeException;

public abstract class PasswordAuthenticationProvider {
	public abstract boolean verifyPassword(Connection conn, String username, String password) throws PasswordChangeException;

	public abstract boolean changePassword(Connection conn, String username, String oldpassword, String newpassword) throws PasswordChangeException;
}
