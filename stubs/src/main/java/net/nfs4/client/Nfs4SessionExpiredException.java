/*
 * Stand-in for net.nfs4.client.Nfs4SessionExpiredException of the NFSv4.1 client library (no registry
 * serves it): the session is gone, the connection has to be rebuilt (NFS4ERR_BADSESSION).
 */
package net.nfs4.client;

import java.io.IOException;

public class Nfs4SessionExpiredException extends IOException {

	public Nfs4SessionExpiredException(String message) {
		super(message);
	}
}
