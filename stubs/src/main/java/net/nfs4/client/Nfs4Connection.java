/*
 * Stand-in for net.nfs4.client.Nfs4Connection of the NFSv4.1 client library (no registry serves
 * it): a session on the export folder. Mounts made on it stop working once it is closed.
 */
package net.nfs4.client;

import java.nio.file.Path;
import java.util.UUID;

public class Nfs4Connection {

	Nfs4Config config;
	Path exportRoot;
	String sessionId = UUID.randomUUID().toString().replace("-", "");
	volatile boolean open = true;

	Nfs4Connection(Nfs4Config config, Path exportRoot) {
		this.config = config;
		this.exportRoot = exportRoot;
	}

	/** The export path (as the server shows it) mounted; "/" is the export folder itself. */
	public Nfs4Mount mount(String exportPath) throws Exception {
		return new Nfs4Mount(this, Nfs4Mount.resolve(exportRoot, exportPath));
	}

	public String sessionId() {
		return sessionId;
	}

	public int leaseSeconds() {
		return 90;
	}

	public Channel foreChannel() {
		return new Channel(config.slotCount);
	}

	public boolean isOpen() {
		return open;
	}

	public void close() {
		open = false;
	}

	/** The attributes of a session channel. */
	public static class Channel {
		int maxRequests;

		Channel(int maxRequests) {
			this.maxRequests = maxRequests;
		}

		public int maxRequests() {
			return maxRequests;
		}
	}
}
