package com.elralin.pgp;

import java.security.SecureRandom;

/**
 * An OpenPGP Secure Random Source
 */
public interface SecureRandomSource {
	
	/**
	 * Provides a SecureRandom number generator
	 */
	public SecureRandom getSecureRandom();
	
}
