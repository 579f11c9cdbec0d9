/*
 * Stand-in for the SSH server library (no registry serves it): a password that was right but must
 * be changed before the login goes on.
 */
package com.maverick.sshd.platform;

public class PasswordChangeException extends Exception {
	public PasswordChangeException(String msg) {
		super(msg);
	}
}
