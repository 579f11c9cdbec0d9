/*
 * Stand-in for net.nfs4.client.Nfs4Credentials of the NFSv4.1 client library (no registry serves
 * it): AUTH_NONE, AUTH_SYS (machine name, uid, gid, groups) or RPCSEC_GSS. The stand-in accepts
 * the first two and refuses GSS at connect.
 */
package net.nfs4.client;

import net.nfs4.rpc.gss.GssConfig;
import net.nfs4.rpc.gss.GssService;

public class Nfs4Credentials {

	String flavor = "none";

	public static Nfs4Credentials anonymous() {
		return new Nfs4Credentials();
	}

	public static Nfs4Credentials sys(String machineName, int uid, int gid, int[] gids) {
		Nfs4Credentials c = new Nfs4Credentials();
		c.flavor = "sys";
		return c;
	}

	public static Nfs4Credentials gss(GssService service, GssConfig config, String servicePrincipal) {
		Nfs4Credentials c = new Nfs4Credentials();
		c.flavor = "gss";
		return c;
	}
}
