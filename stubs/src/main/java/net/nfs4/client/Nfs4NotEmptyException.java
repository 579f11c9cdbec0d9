/*
 * Stand-in for net.nfs4.client.Nfs4NotEmptyException of the NFSv4.1 client library (no registry
 * serves it): the directory is not empty (NFS4ERR_NOTEMPTY).
 */
package net.nfs4.client;

import java.io.IOException;

public class Nfs4NotEmptyException extends IOException {

	public Nfs4NotEmptyException(String message) {
		super(message);
	}
}
