/*
 * Stand-in for net.nfs4.client.Nfs4NoSuchFileException of the NFSv4.1 client library (no registry
 * serves it): no such file or directory (NFS4ERR_NOENT).
 */
package net.nfs4.client;

import java.io.IOException;

public class Nfs4NoSuchFileException extends IOException {

	public Nfs4NoSuchFileException(String message) {
		super(message);
	}
}
