/*
 * Stand-in for net.nfs4.client.Nfs4WrongTypeException of the NFSv4.1 client library (no registry
 * serves it): a directory where a file is needed, or the other way round (NFS4ERR_NOTDIR, NFS4ERR_ISDIR).
 */
package net.nfs4.client;

import java.io.IOException;

public class Nfs4WrongTypeException extends IOException {

	public Nfs4WrongTypeException(String message) {
		super(message);
	}
}
