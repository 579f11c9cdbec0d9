/*
 * Stand-in for the SSH server library (no registry serves it): its checked SSH failure.
 */
package com.maverick.ssh;

public class SshException extends Exception {
	public SshException(String msg) {
		super(msg);
	}

	public SshException(Throwable cause) {
		super(cause);
	}
}
