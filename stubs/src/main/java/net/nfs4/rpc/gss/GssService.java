/*
 * Stand-in for net.nfs4.rpc.gss.GssService of the NFSv4.1 client library (no registry serves it):
 * the RPCSEC_GSS service levels by their mount option names krb5, krb5i and krb5p.
 */
package net.nfs4.rpc.gss;

public enum GssService {
	KRB5, KRB5I, KRB5P;

	/** "krb5", "krb5i" or "krb5p", in any case; anything else is refused. */
	public static GssService fromLabel(String label) {
		return valueOf(label.trim().toUpperCase());
	}
}
