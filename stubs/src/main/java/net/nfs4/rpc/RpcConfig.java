/*
 * Stand-in for net.nfs4.rpc.RpcConfig of the NFSv4.1 client library (no registry serves it): the
 * ONC-RPC transport settings. The stand-in has no transport; it keeps the values it is given.
 */
package net.nfs4.rpc;

public class RpcConfig {

	int connectTimeoutMs = 10000;
	int callTimeoutMs = 30000;
	boolean privilegedPort = true;

	public static RpcConfig defaults() {
		return new RpcConfig();
	}

	public RpcConfig connectTimeoutMs(int ms) {
		connectTimeoutMs = ms;
		return this;
	}

	public RpcConfig callTimeoutMs(int ms) {
		callTimeoutMs = ms;
		return this;
	}

	public RpcConfig privilegedPort(boolean privileged) {
		privilegedPort = privileged;
		return this;
	}
}
