/*
 * Stand-in for net.nfs4.client.Nfs4FileExistsException of the NFSv4.1 client library (no registry
 * serves it): the name is already taken (NFS4ERR_EXIST).
 */
package net.nfs4.client;

import java.io.IOException;

public class Nfs4FileExistsException extends IOException {

	public Nfs4FileExistsException(String message) {
		super(message);
	}
}
