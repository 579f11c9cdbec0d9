/*
 * Stand-in for the SSH server library (no registry serves it): a packet compression plug-in.
 * type 1 is the compressing side, 0 the uncompressing side.
 */
package com.maverick.ssh.compression;

import com.maverick.ssh.SecurityLevel;

import java.io.IOException;

public interface SshCompression {
	int INFLATER = 0;
	int DEFLATER = 1;

	String getAlgorithm();

	void init(int type, int level);

	boolean isDelayed();

	byte[] compress(byte[] data, int start, int len) throws IOException;

	byte[] uncompress(byte[] data, int start, int len) throws IOException;

	SecurityLevel getSecurityLevel();

	int getPriority();
}
