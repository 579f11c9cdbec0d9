/*
 * Replacement for the SSH client library (no registry serves it), handing on to the served
 * Apache MINA SSHD client: an SFTP session on a logged-in
 * connection.
 */
package com.sshtools.sftp;

import com.maverick.ssh.SshException;
import com.maverick.ssh2.Ssh2Client;

import java.util.Vector;

import org.apache.sshd.sftp.client.SftpClientFactory;

public class SftpClient {
	final org.apache.sshd.sftp.client.SftpClient sftp;

	public SftpClient(Ssh2Client ssh) throws SshException {
		try {
			sftp = SftpClientFactory.instance().createSftpClient(ssh.getSession());
		} catch(Exception e) {
			throw new SshException(e);
		}
	}

	/** The entries of a directory, . and .. included as the server lists them. */
	public SftpFile[] ls(String path) throws SshException {
		try {
			Vector files = new Vector();
			for(org.apache.sshd.sftp.client.SftpClient.DirEntry e : sftp.readDir(path)) files.addElement(new SftpFile(e.getFilename()));
			return (SftpFile[])files.toArray(new SftpFile[0]);
		} catch(Exception e) {
			throw new SshException(e);
		}
	}

	public void quit() throws SshException {
		try {
			sftp.close();
		} catch(Exception e) {
			throw new SshException(e);
		}
	}
}
