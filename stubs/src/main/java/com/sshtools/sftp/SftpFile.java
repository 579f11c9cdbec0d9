/*
 * Replacement for the SSH client library (no registry serves it), handing on to the served
 * Apache MINA SSHD client: one directory entry.
 */
package com.sshtools.sftp;

public class SftpFile {
	final String filename;

	public SftpFile(String filename) {
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}
}
