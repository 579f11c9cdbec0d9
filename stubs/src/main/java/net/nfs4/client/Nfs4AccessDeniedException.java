/*
 * Stand-in for net.nfs4.client.Nfs4AccessDeniedException of the NFSv4.1 client library (no registry
 * serves it): the server refused the operation (NFS4ERR_ACCESS, NFS4ERR_PERM).
 */
package net.nfs4.client;

import java.io.IOException;

public class Nfs4AccessDeniedException extends IOException {

	public Nfs4AccessDeniedException(String message) {
		super(message);
	}
}
