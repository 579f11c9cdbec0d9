/*
 * Stand-in for net.nfs4.client.Nfs4Config of the NFSv4.1 client library (no registry serves it):
 * the session settings. The stand-in uses the read and write sizes as stream buffer sizes and the
 * slot count as the fore channel's request limit; it keeps the others as given.
 */
package net.nfs4.client;

import net.nfs4.rpc.RpcConfig;

public class Nfs4Config {

	int port = 2049;
	RpcConfig rpc = RpcConfig.defaults();
	int maxReadSize = 1048576;
	int maxWriteSize = 1048576;
	int slotCount = 64;
	String idDomain = "localdomain";
	String clientOwnerId = "";

	public static Nfs4Config defaults() {
		return new Nfs4Config();
	}

	public Nfs4Config port(int port) {
		this.port = port;
		return this;
	}

	public Nfs4Config rpc(RpcConfig rpc) {
		this.rpc = rpc;
		return this;
	}

	public Nfs4Config maxReadSize(int size) {
		maxReadSize = size;
		return this;
	}

	public Nfs4Config maxWriteSize(int size) {
		maxWriteSize = size;
		return this;
	}

	public Nfs4Config slotCount(int slots) {
		slotCount = slots;
		return this;
	}

	public Nfs4Config idDomain(String domain) {
		idDomain = domain;
		return this;
	}

	public Nfs4Config clientOwnerId(String id) {
		clientOwnerId = id;
		return this;
	}
}
