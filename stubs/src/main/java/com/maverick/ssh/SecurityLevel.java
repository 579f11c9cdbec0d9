/*
 * Stand-in for the SSH server library (no registry serves it): the security level an algorithm or
 * a connector is rated at.
 */
package com.maverick.ssh;

public enum SecurityLevel {
	NONE, WEAK, STRONG, PARANOID
}
