/*
 * Stand-in for the SSH server library (no registry serves it): a refused request.
 */
package com.maverick.sshd.platform;

public class PermissionDeniedException extends Exception {
	public PermissionDeniedException(String msg) {
		super(msg);
	}
}
