/*
 * Stand-in for net.nfs4.client.Nfs4StaleHandleException of the NFSv4.1 client library (no registry
 * serves it): the file handle is no longer valid (NFS4ERR_STALE).
 */
package net.nfs4.client;

import java.io.IOException;

public class Nfs4StaleHandleException extends IOException {

	public Nfs4StaleHandleException(String message) {
		super(message);
	}
}
