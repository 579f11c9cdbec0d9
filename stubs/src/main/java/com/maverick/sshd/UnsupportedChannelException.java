/*
 * Stand-in for the SSH server library (no registry serves it): a channel or subsystem that can't
 * be opened.
 */
package com.maverick.sshd;

public class UnsupportedChannelException extends Exception {
	public UnsupportedChannelException() {
		super();
	}

	public UnsupportedChannelException(String msg) {
		super(msg);
	}
}
