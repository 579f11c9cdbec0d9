/*
 * Stand-in for net.nfs4.client.Nfs4Client of the NFSv4.1 client library (no registry serves it).
 * No NFS server is contacted: every host's export is the local folder named by the system property
 * nfs4.export_dir, and its connections work on that folder.
 */
package net.nfs4.client;

import java.io.File;
import java.util.Vector;

public class Nfs4Client {

	Nfs4Config config;
	Vector connections = new Vector();

	public Nfs4Client(Nfs4Config config) {
		this.config = config;
	}

	public Nfs4Connection connect(String host, Nfs4Credentials credentials) throws Exception {
		String dir = System.getProperty("nfs4.export_dir", "");
		if (dir.equals("") || !new File(dir).isDirectory())
			throw new java.net.ConnectException("No export folder for " + host + " (set nfs4.export_dir): " + dir);
		if (credentials.flavor.equals("gss"))
			throw new Nfs4AccessDeniedException("RPCSEC_GSS is not supported here");
		Nfs4Connection c = new Nfs4Connection(config, new File(dir).getCanonicalFile().toPath());
		connections.add(c);
		return c;
	}

	public void close() {
		for (int x = 0; x < connections.size(); x++)
			((Nfs4Connection) connections.get(x)).close();
		connections.clear();
	}
}
