/*
 * Stand-in for net.nfs4.client.Nfs4LockedException of the NFSv4.1 client library (no registry
 * serves it): the file is locked by another owner (NFS4ERR_LOCKED).
 */
package net.nfs4.client;

import java.io.IOException;

public class Nfs4LockedException extends IOException {

	public Nfs4LockedException(String message) {
		super(message);
	}
}
