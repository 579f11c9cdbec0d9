/*
 * Stand-in for net.nfs4.rpc.gss.GssConfig of the NFSv4.1 client library (no registry serves it):
 * the Kerberos principal and keytab for RPCSEC_GSS, kept as given (the stand-in refuses GSS at
 * connect).
 */
package net.nfs4.rpc.gss;

public class GssConfig {

	String principal = null;
	String keytab = null;

	public static GssConfig defaults() {
		return new GssConfig();
	}

	public static GssConfig keytab(String principal, String keytab) {
		GssConfig c = new GssConfig();
		c.principal = principal;
		c.keytab = keytab;
		return c;
	}

	public GssConfig withPrincipal(String principal) {
		this.principal = principal;
		return this;
	}
}
