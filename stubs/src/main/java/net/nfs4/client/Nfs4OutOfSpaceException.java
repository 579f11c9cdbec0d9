/*
 * Stand-in for net.nfs4.client.Nfs4OutOfSpaceException of the NFSv4.1 client library (no registry
 * serves it): no space left on the export (NFS4ERR_NOSPC).
 */
package net.nfs4.client;

import java.io.IOException;

public class Nfs4OutOfSpaceException extends IOException {

	public Nfs4OutOfSpaceException(String message) {
		super(message);
	}
}
