package com.branevik.client;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** Verifies or pins the TLS certificates of outgoing links against
    cert_pins.txt next to the prefs files.

    The first certificate seen from a host is recorded: a CA valid one is
    recorded and renewals from trusted CAs that cover the same names are
    accepted automatically, anything else is pinned on first use. After
    that a certificate that does not match the pin and is not an accepted
    renewal refuses the connection. Removing a host line from the file
    lets that host pin again.

    The format is documented in the file it writes. */
public class CertPinStore {

	public static final String FILE_NAME = "cert_pins.txt";
	static final String HEADER = "#BraneVik certificate pins v2";
	static final String[] HELP = new String[] {
		"#One line per scope|host. Remove a line to let that host pin the next certificate it presents; remove the file to reset every host.",
		"#Change exact=false to exact=true on a line to refuse automatic renewals for that host. fp= may list extra SHA-256 fingerprints to accept exactly.",
		"#A line trusted_ca|label|base64 (a CA certificate's PEM body on one line) trusts that CA for these links the way the JVM truststore is trusted.",
		"#The other fields are kept by BraneVik. A line that cannot be read blocks its host until it is fixed or removed.",
		"#A line scope|host|type=any accepts whatever certificate that host presents, unchecked and never pinned. Use it only for hosts where that risk is accepted."};

	static final int MAX_ENTRIES = 1000;
	static final int MAX_OLD = 15;
	static final int MAX_ANCHORS = 8;
	static final int MAX_EXTRA = 16;
	static final int HANDSHAKE_TIMEOUT = 30000; // bounds a handshake with a server that accepts the TCP connection and then stays silent
	static final long LOG_THROTTLE = 60 * 1000L;
	static final long GRACE = 7L * 24L * 60L * 60L * 1000L;
	static final long SKEW = 60L * 60L * 1000L;
	static final long TRUST_TTL = 60L * 60L * 1000L;
	static final String SERVER_AUTH = "1.3.6.1.5.5.7.3.1";
	static final String ANY_EKU = "2.5.29.37.0";
	static final String MS_TEMPLATE = "1.3.6.1.4.1.311.21.7";
	static final String MS_TEMPLATE_NAME = "1.3.6.1.4.1.311.20.2";
	static final String TYPE_BUILTIN = "builtin";
	static final String TYPE_WEBPKI = "webpki";
	static final String TYPE_ANCHOR = "anchor";
	static final String TYPE_KEY = "key";
	static final String TYPE_ANY = "any";
	static final long ALERT_THROTTLE = 15L * 60L * 1000L;

	static final Pattern SCOPE_OK = Pattern.compile("[a-z0-9_]{1,32}");
	static final Pattern HOST_OK = Pattern.compile("[a-z0-9._:%-]{1,255}");
	static final Pattern FINGERPRINT_OK = Pattern.compile("[0-9A-F]{64}");
	static final Pattern NUMBER_OK = Pattern.compile("[0-9]{1,19}");
	static final Pattern B64_OK = Pattern.compile("[A-Za-z0-9+/]+={0,2}");
	static final Pattern INFO_OK = Pattern.compile("[0-9A-Za-z:.-]{0,80}");
	static final Pattern IPV4 = Pattern.compile("[0-9]{1,3}(\\.[0-9]{1,3}){3}");
	static final Pattern IPV6 = Pattern.compile("[0-9a-f:.]*:[0-9a-f:.]*(%[a-z0-9._-]+)?");
	static final HashSet builtin_spki = new HashSet(Arrays.asList(new String[] {
		// sha256 of the builtin certificate keys, kept here as well as read
		// from the bundled keystore below, so they are known even when the
		// keystore cannot be loaded.
		"46D4F4CF296BB788446C495FF26F3A774717E0DE57F8D2B4E4A41A0B267F5A6A",
		"4F5BD28A650BBA71449AD4203FE7A891434295DF7FDB284E89D8BAFBBBC7F4F1"}));
	static {
		try {
			InputStream in = CertPinStore.class.getResourceAsStream("/assets/builtin");
			if(in != null) {
				KeyStore ks = KeyStore.getInstance("JKS");
				try {
					ks.load(in, "branevik".toCharArray());
				} finally {
					in.close();
				}
				Enumeration aliases = ks.aliases();
				while(aliases.hasMoreElements()) {
					Certificate c = ks.getCertificate(aliases.nextElement().toString());
					if(c != null)
						builtin_spki.add(sha256(c.getPublicKey().getEncoded()));
				}
			}
		} catch(Exception e) {
			// Not fatal, the hardcoded fingerprints still apply.
		}
	}

	final static Object lock = new Object();
	static HashMap pins = new HashMap(); // scope|host -> Entry
	static Vector other_lines = new Vector(); // comment lines, written back unchanged
	static Vector trusted_cas = new Vector(); // X509Certificate, from the file
	static long file_modified = -1;
	static long file_length = -1;
	static boolean file_existed = false;
	static boolean load_failed = false; // true only right after a failed reload
	static boolean unkeyed_lines = false; // a non-comment line names no scope and host, block new pins until it is fixed or deleted
	static String file_digest = null;
	final static HashMap last_logged = new HashMap();
	static X509TrustManager default_tm = null;
	static long default_tm_time = 0;
	final static HashMap own_names = new HashMap(); // sha256 of own server cert -> {String[] names, Long when}

	/** A listener told when a pinned connection is refused. The store only ever calls it, throttled per host and fingerprint, inside its own try/catch. */
	public interface RefusalListener {
		public void refused(Properties info); // alert_type, alert_sub_type, alert_msg, cert_pin_key, cert_pin_scope, cert_pin_host, cert_pin_sha256, cert_pin_subject, cert_pin_issuer, cert_pin_valid, cert_pin_file
	}
	final static HashMap last_alerted = new HashMap();
	public static volatile RefusalListener refusal_listener = null;

	/** Optional trust finder: a link for a host it vouches for is accepted without any check. The store only ever calls it from inside its own try/catch. */
	public interface TrustOverride {
		public boolean trusted(String scope, String host);
		public String notTrusted(String scope, String host); // why the link is not trusted, or null, appended to a refusal message
	}

	public static volatile TrustOverride trust_override = null;

	// A failing override counts as not trusted, so the connection is checked as usual.
	static boolean overridden(String scope, String host) {
		TrustOverride o = trust_override;
		if(o == null) return(false);
		try {
			return(o.trusted(scope, host));
		} catch(Throwable t) {
			Common.log("SERVER", 1, "CertPin:trust override failed:" + t);
			return(false);
		}
	}

	// The note the override adds to a refusal, or "" when there is none.
	static String overrideNote(String scope, String host) {
		TrustOverride o = trust_override;
		if(o == null) return("");
		try {
			String note = o.notTrusted(scope, host);
			return(note == null || note.trim().equals("") ? "" : " " + note.trim());
		} catch(Throwable t) {
			return("");
		}
	}

	// Called only from inside the catches of verifyOrPin(), so it must never throw.
	static void notifyRefused(String key, Peer p, String msg) {
		RefusalListener l = refusal_listener;
		if(l == null) return;
		try {
			String fp = (p != null && p.fp != null ? p.fp : "");
			long now = System.currentTimeMillis();
			synchronized(last_alerted) {
				Long last = (Long)last_alerted.get(key + "|" + fp);
				if(last != null && now - last < ALERT_THROTTLE)
					return; // a pinned connection that keeps failing is alerted once per throttle period
				if(last_alerted.size() > MAX_ENTRIES)
					last_alerted.clear();
				last_alerted.put(key + "|" + fp, Long.valueOf(now));
			}
			int bar = key.indexOf('|');
			Properties info = new Properties();
			info.put("alert_type", "cert_pin");
			info.put("alert_sub_type", clean(bar < 0 ? key : key.substring(0, bar)));
			// Every field below is data taken off the connection or off the file, so it is cleaned.
			info.put("alert_msg", clean(msg == null ? "" : msg, 2000));
			info.put("cert_pin_key", clean(key));
			info.put("cert_pin_scope", clean(bar < 0 ? key : key.substring(0, bar)));
			info.put("cert_pin_host", clean(bar < 0 ? "" : key.substring(bar + 1)));
			info.put("cert_pin_sha256", fp);
			info.put("cert_pin_subject", (p != null && p.leaf != null ? subject(p.leaf) : ""));
			info.put("cert_pin_issuer", (p != null && p.leaf != null ? issuer(p.leaf) : ""));
			info.put("cert_pin_valid", (p != null && p.leaf != null ? day(p.leaf.getNotBefore()) + " to " + day(p.leaf.getNotAfter()) : ""));
			info.put("cert_pin_file", clean(path()));
			l.refused(info);
		} catch(Throwable t) {
			Common.log("SERVER", 1, "CertPin:refusal alert failed:" + t);
		}
	}

	static class Entry {
		String type = "key";
		boolean exact = false;
		long pinned = 0;
		long floor = 0; // the notBefore of every certificate this host may present must not be before this
		X509Certificate current = null;
		String current_fp = null; // null when the line lists only fp= fingerprints
		Vector old = new Vector(); // of Old, newest first
		Vector anchors = new Vector();
		LinkedHashSet extra = new LinkedHashSet();
		boolean unreadable = false; // never persisted, refuse until the line is fixed or removed
		Vector raw_lines = new Vector(); // original text, written back when unreadable
		String line = null; // the formatted and checked line, reused on later saves

		boolean matches(String fp, long now) {
			if(fp.equals(current_fp) || extra.contains(fp)) return(true);
			for(int x = 0; x < old.size(); x++) {
				Old o = (Old)old.elementAt(x);
				if(o.fp.equals(fp) && now <= o.until) return(true);
			}
			return(false);
		}

		Entry copy() {
			Entry n = new Entry();
			n.type = type;
			n.exact = exact;
			n.pinned = pinned;
			n.floor = floor;
			n.current = current;
			n.current_fp = current_fp;
			n.old.addAll(old);
			n.anchors.addAll(anchors);
			n.extra.addAll(extra);
			return(n);
		}
	}

	static class Old {
		X509Certificate cert;
		String fp;
		long until;
	}

	static class Peer {
		X509Certificate[] chain;
		X509Certificate leaf;
		String fp;
		String spki;
		boolean builtin;
		String auth_type; // JSSE key exchange class: ECDHE_RSA, RSA, ...
	}

	/** Connects, and for https URLs verifies or pins the server certificate
	    for scope + host. verify_names are extra names the certificate may
	    also carry, and allow_ca_renewal must be true only for links that are
	    really established to the requested host. */
	public static Socket getSockVRLPinned(VRL u, String scope, String[] verify_names, boolean allow_ca_renewal) throws Exception {
		int port = u.getPort();
		if(u.getProtocol().equalsIgnoreCase("HTTP") && port < 0)
			port = 80;
		if(u.getProtocol().equalsIgnoreCase("HTTPS") && port < 0)
			port = 443;
		if(u.getProtocol().equalsIgnoreCase("FTP") && port < 0)
			port = 21;
		Socket sock = new Socket(u.getHost(), port);
		if(u.getProtocol().equalsIgnoreCase("HTTPS")) {
			try {
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, new TrustManager[] {new TrustManagerCustom()}, new SecureRandom());
				sock = (SSLSocket)sc.getSocketFactory().createSocket(sock, u.getHost(), port, true);
				Common.configureSSLTLSSocket(sock, System.getProperty("branevik.tls_version_client", Common.DEFAULT_TLS_VERSION));
				((SSLSocket)sock).setUseClientMode(true);
				// An IP literal must not be sent as SNI (RFC 6066), and an
				// https://192.0.2.1/ link without SNI lands on the server's
				// default certificate and gets refused. Send the name the
				// caller proved instead, so that the address link can reach
				// a name based virtual host.
				String dialed = normalizeHost(u.getHost());
				String sni = (dialed != null && isIpLiteral(dialed) ? sniName(verify_names) : null);
				if(sni != null) {
					SSLParameters sp = ((SSLSocket)sock).getSSLParameters();
					List server_names = new ArrayList();
					server_names.add(new SNIHostName(sni));
					sp.setServerNames(server_names);
					((SSLSocket)sock).setSSLParameters(sp);
				}
			} catch(Exception e) {
				close(sock);
				throw e;
			}
			verifyOrPin(scope, u.getHost(), verify_names, allow_ca_renewal, sock);
		}
		return(sock);
	}

	/** Call with a socket this class did not connect itself. For a TLS
	    socket it completes the handshake and checks the certificate against
	    cert_pins.txt, pinning it on first use. Refuses the connection by
	    closing it and throwing CertPinException. */
	public static void verifyOrPin(String scope, String host, Socket sock) throws IOException {
		verifyOrPin(scope, host, null, false, sock);
	}

	public static void verifyOrPin(String scope, String host, String[] verify_names, boolean allow_ca_renewal, Socket sock) throws IOException {
		if(!(sock instanceof SSLSocket)) // ftp and plain tcp, nothing to do
			return;
		SSLSocket ssl = (SSLSocket)sock;
		// Hoisted so every failure below can tell the listener which link it was for: the raise sites sit inside this try, the notify call sits in the catches.
		String key = scope + "|" + host;
		Peer p = null;
		try {
			if(scope == null || !SCOPE_OK.matcher(scope).matches())
				throw new CertPinException("CertPin:invalid scope " + clean(scope));
			String h = normalizeHost(host);
			if(h == null)
				throw new CertPinException("CertPin:the host name '" + clean(host) + "' cannot be pinned, connection refused.");
			key = scope + "|" + h;
			handshake(ssl);
			SSLSession session = ssl.getSession();
			p = new Peer();
			p.chain = x509Chain(session.getPeerCertificates());
			if(p.chain == null)
				throw new CertPinException("CertPin:" + key + " sent no X.509 certificate, connection refused.");
			p.leaf = p.chain[0];
			p.fp = sha256(p.leaf.getEncoded());
			p.spki = sha256(p.leaf.getPublicKey().getEncoded());
			p.builtin = builtin_spki.contains(p.spki);
			p.auth_type = authType(session);
			String[] names = normalizeNames(verify_names);

			// A host the trust override vouches for is accepted without consulting the pin file.
			if(overridden(scope, h)) {
				logThrottled(key + "|trusted", "CertPin:" + h + " is in the always trusted domains, so the certificate of " + key + " is accepted without any check and without " + path() + " (sha256 " + p.fp + ", subject " + subject(p.leaf) + ", issuer " + issuer(p.leaf) + ").");
				return;
			}

			for(int attempt = 0; attempt < 3; attempt++) {
				long now = System.currentTimeMillis();
				Entry e = null;
				Vector cas = null;
				boolean exact = false;
				synchronized(lock) {
					reloadIfChanged();
					e = (Entry)pins.get(key);
					exact = (e != null && !e.unreadable && e.matches(p.fp, now));
					cas = trusted_cas;
				}
				if(e != null && !e.unreadable && e.type.equals(TYPE_ANY)) {
					logThrottled(key + "|any", "CertPin:" + key + " is set to type=any in " + path() + ", so its certificate is accepted without any check (sha256 " + p.fp + ", subject " + subject(p.leaf) + ", issuer " + issuer(p.leaf) + ").");
					return;
				}
				if(exact && now > p.leaf.getNotAfter().getTime())
					logThrottled(key + "|expired", "CertPin:" + key + " still presents its pinned certificate, which expired " + p.leaf.getNotAfter() + ". It is accepted, but that server should renew it. (sha256 " + p.fp + ")");
				if(exact)
					return;
				Decision d = evaluate(key, h, names, allow_ca_renewal, p, e, cas, now);
				if(d.action == ACCEPT) {
					if(d.msg != null)
						logThrottled(key + "|accept", d.msg);
					return;
				}
				if(d.action == REFUSE) {
					String msg = d.msg + overrideNote(scope, h);
					logThrottled(key, msg);
					throw new CertPinException(msg);
				}
				String refused = null;
				String note = "";
				boolean changed = false;
				synchronized(lock) {
					reloadIfChanged();
					if(pins.get(key) != e || trusted_cas != cas) {
						changed = true;
					} else if(load_failed) {
						note = " It could not be saved because " + path() + " cannot be read.";
					} else if(e == null && pins.size() >= MAX_ENTRIES) {
						note = " It could not be saved because " + path() + " already holds " + MAX_ENTRIES + " pins.";
					} else if(d.action == PIN && unkeyed_lines) {
						note = " " + path() + " has a line that names no scope and host, so no new host is pinned until that line is fixed or removed.";
					} else {
						HashMap next = new HashMap(pins);
						next.put(key, d.next);
						try {
							write(next, other_lines);
							pins = next;
						} catch(Exception ioe) {
							note = " It could not be saved to " + path() + " (" + ioe + ").";
						}
					}
				}
				if(changed)
					continue; // the pins changed while this one was judged, judge against the new record instead of overwriting it
				if(d.action == PIN && note.length() > 0)
					refused = "CertPin:the first certificate from " + key + " is refused because it could not be pinned." + note + " (seen sha256 " + p.fp + ")";
				if(refused != null) {
					logThrottled(key, refused);
					throw new CertPinException(refused);
				}
				if(note.length() > 0)
					logThrottled(key + "|record", d.msg + note + " It is accepted anyway and will be checked again next time.");
				else
					Common.log("SERVER", 0, d.msg);
				return;
			}
			String refused = "CertPin:the pin for " + key + " kept changing while it was being checked, so this connection is refused. The next one is checked again.";
			logThrottled(key, refused);
			throw new CertPinException(refused);
		} catch(IOException e) {
			// A refused or failed check never hands the socket back open.
			close(sock);
			// Only a CertPinException is a refusal of the certificate; any other IOException
			// is a connection broken for another reason and is not alerted.
			if(e instanceof CertPinException) notifyRefused(key, p, e.getMessage());
			throw e;
		} catch(Exception e) {
			close(sock);
			CertPinException ce = new CertPinException("CertPin:certificate check for " + key + " failed, connection refused:" + e);
			notifyRefused(key, p, ce.getMessage());
			throw ce;
		}
	}

	static final int ACCEPT = 0;
	static final int RECORD = 1;
	static final int PIN = 2;
	static final int REFUSE = 3;

	static class Decision {
		int action;
		Entry next;
		String msg;
		Decision(int action, Entry next, String msg) {
			this.action = action;
			this.next = next;
			this.msg = msg;
		}
	}

	// Why a certificate is not an accepted CA renewal of the pinned one, or null
	// when it is. Anything that could not be checked says so and refuses.
	static String renewalProblem(Entry e, Peer p, long now, boolean anchored) {
		X509Certificate cur = e.current;
		X509Certificate leaf = p.leaf;
		try {
			if(selfSigned(leaf))
				return("It is self-signed.");
			if(leaf.getBasicConstraints() >= 0)
				return("It is a CA certificate.");
			List cur_eku = cur.getExtendedKeyUsage();
			List new_eku = leaf.getExtendedKeyUsage();
			if(new_eku == null) {
				if(cur_eku != null)
					return("It lists no key purposes, but the pinned one did.");
			} else if(!new_eku.contains(SERVER_AUTH) &&
					!(new_eku.contains(ANY_EKU) && cur_eku != null && cur_eku.contains(ANY_EKU)))
				return("It is not issued for TLS servers.");
			if(anchored && cur_eku != null && (new_eku == null || !cur_eku.containsAll(new_eku)))
				return("It is issued for purposes the pinned one was not (" + new_eku + " against " + cur_eku + ").");
			// A pinned CA may issue for other purposes too, so an AD issued
			// certificate must come from the same certificate template.
			if(anchored) {
				String cur_template = template(cur);
				if(cur_template != null && !cur_template.equals(template(leaf)))
					return("It was issued from a different AD certificate template than the pinned one.");
			}
			if(leaf.getNotBefore().getTime() > now + SKEW)
				return("It is not valid until " + leaf.getNotBefore() + " and this server's clock says " + new Date(now) + ".");
			if(now > leaf.getNotAfter().getTime())
				return("It expired " + leaf.getNotAfter() + ".");
			if(leaf.getNotBefore().getTime() < e.floor)
				return("It was issued " + leaf.getNotBefore() + ", before a certificate this host has already replaced, so it could be a replayed old one.");
			Vector cur_names = sanList(cur);
			if(cur_names == null || cur_names.size() == 0)
				return("The pinned certificate names no host, so there is nothing to renew against.");
			Vector new_names = sanList(leaf);
			if(new_names == null)
				return("It names no host.");
			for(int x = 0; x < cur_names.size(); x++) {
				String name = cur_names.elementAt(x).toString();
				if(!covered(name, new_names))
					return("It does not cover " + name.substring(name.indexOf(':') + 1) + ", which the pinned one did.");
			}
			return(null);
		} catch(Exception ex) {
			return("It could not be checked (" + clean("" + ex) + ").");
		}
	}

	// Why a certificate is not accepted as a new certificate for the pinned key, or null when it is.
	static String sameKeyProblem(Entry e, Peer p, long now) {
		try {
			if(!sha256(e.current.getPublicKey().getEncoded()).equals(p.spki))
				return("It has a new key, and nothing this host trusts vouches for it.");
			if(p.leaf.getBasicConstraints() >= 0)
				return("It is a CA certificate.");
			if(p.leaf.getNotBefore().getTime() > now + SKEW)
				return("It is not valid until " + p.leaf.getNotBefore() + " and this server's clock says " + new Date(now) + ".");
			if(now > p.leaf.getNotAfter().getTime())
				return("It expired " + p.leaf.getNotAfter() + ".");
			return(null);
		} catch(Exception ex) {
			return("It could not be checked (" + clean("" + ex) + ").");
		}
	}

	/** The decision: accept without writing, refuse, or the entry to write: a new pin, or the current one with its previous certificates updated. */
	static Decision evaluate(String key, String host, String[] names, boolean allow_ca_renewal, Peer p, Entry e, Vector cas, long now) {
		boolean trusted = chainTrusted(p.chain, p.auth_type, cas, now);
		boolean name_ok = trusted && (safeHostMatches(p.leaf, host) || matchesAny(p.leaf, names));
		String seen = " (sha256 " + p.fp + ", subject " + subject(p.leaf) + ", issuer " + issuer(p.leaf) + ", valid " + day(p.leaf.getNotBefore()) + " to " + day(p.leaf.getNotAfter()) + ")";
		String fix = " Remove the " + key + " line from " + path() + " to let it pin the new certificate.";

		if(e != null && e.unreadable) {
			if(name_ok) // a bad record must not take down a host whose chain is CA valid for the name dialed
				return(new Decision(ACCEPT, null, "CertPin:the pin line for " + key + " in " + path() + " cannot be read, but this certificate is CA valid for the name dialed, so it is accepted. Fix or remove that line." + seen));
			return(new Decision(REFUSE, null, "CertPin:the pin for " + key + " in " + path() + " cannot be read, so " + host + " is refused until that line is fixed or removed." + seen));
		}

		// A chain that is CA valid for the name dialed is recorded, or replaces the pinned certificate.
		if(name_ok) {
			if(e == null)
				return(new Decision(RECORD, fresh(TYPE_WEBPKI, p, now, new Vector()), "CertPin:recorded the CA valid certificate of " + key + seen + ". A renewal from a trusted CA that covers the same names is accepted automatically."));
			if(e.exact)
				return(new Decision(ACCEPT, null, null));
			// A certificate older than the pinned one is accepted but does not replace it.
			if(e.current != null && p.leaf.getNotBefore().getTime() < e.current.getNotBefore().getTime())
				return(new Decision(ACCEPT, null, null));
			return(new Decision(RECORD, supersede(e, p, TYPE_WEBPKI, now), "CertPin:" + key + " presents a CA valid certificate for the name dialed, so it replaces the pinned one." + oldNew(e, p)));
		}

		if(e == null) {
			Vector anchors = new Vector();
			String type = TYPE_KEY;
			String note = "";
			if(p.builtin) {
				type = TYPE_BUILTIN;
				note = "It is the BraneVik builtin certificate, whose key ships in every install, so from now on only this exact certificate (or one that is CA valid for the name dialed) is accepted.";
			} else if(!allow_ca_renewal) {
				note = "A different certificate is accepted automatically only if it keeps the same key.";
			} else if(trusted) {
				// The chain is CA valid but does not carry the name dialed, e.g.
				// it is served on an address. Without any names it can never be
				// renewed, and that has to be said.
				type = TYPE_WEBPKI;
				if(!hasNames(p.leaf))
					note = "It is signed by a trusted CA but names no host, so a renewal cannot be matched to it and will need this line removed.";
				else
					note = "It is signed by a trusted CA, so a renewal from a trusted CA that covers the same names is accepted automatically.";
			} else {
				String[] why = new String[1];
				anchors = captureAnchors(p, why);
				if(anchors.size() > 0 && hasNames(p.leaf)) {
					type = TYPE_ANCHOR;
					note = "It is signed by " + subjects(anchors) + ", which is now trusted for this host, so a renewal from that CA that covers the same names is accepted automatically.";
				} else { // never pin a CA with no name signed under it, that would accept anything the CA signs
					anchors = new Vector();
					note = "It has no CA it can be renewed from (" + (why[0] != null ? why[0] : "the certificate names no host") + "), so a different certificate is accepted automatically only if it keeps the same key.";
				}
			}
			return(new Decision(PIN, fresh(type, p, now, anchors), "CertPin:no trusted CA vouches for the certificate of " + key + " as the name dialed, so it is UNTRUSTED. It has been pinned on first use and is accepted from now on" + seen + ", type " + type + ". " + note));
		}

		String refused = "CertPin:the certificate from " + key + " does not match its pin, connection refused" + seen + ". Pinned: " + (e.current_fp == null ? "fingerprints " + join(e.extra) : "sha256 " + e.current_fp + ", type " + e.type) + ". ";
		if(p.builtin)
			return(new Decision(REFUSE, null, refused + "It is the BraneVik builtin certificate, which usually means that server's own keystore failed to load. Check that server's log." + fix));
		if(e.exact)
			return(new Decision(REFUSE, null, refused + "The line is set to exact=true, so no automatic renewal is allowed." + fix));
		if(e.current == null)
			return(new Decision(REFUSE, null, refused + "The line only lists fixed fingerprints, so there is nothing to renew from." + fix));

		// A renewal is accepted by the same kind of trust the pin was made from.
		if(e.type.equals(TYPE_BUILTIN)) {
			// proves no identity, nothing is renewed from it
			refused += "The pin is the BraneVik builtin certificate, which proves no identity, so nothing is renewed from it.";
		} else {
			String why = null;
			String by = "";
			if(e.type.equals(TYPE_WEBPKI)) {
				if(!allow_ca_renewal)
					why = "CA renewals are not allowed on this kind of link.";
				else if(!trusted)
					why = "It is not signed by a trusted CA.";
				else
					why = renewalProblem(e, p, now, false);
				by = "a trusted CA";
			} else if(e.type.equals(TYPE_ANCHOR)) {
				// Only the pinned CA certificates that are valid right now can vouch for a renewal.
				Vector usable = validAnchors(e.anchors, now);
				if(!allow_ca_renewal)
					why = "CA renewals are not allowed on this kind of link.";
				else if(usable.size() == 0)
					why = "The CA pinned for this host (" + subjects(e.anchors) + ") has expired.";
				else if(!anchoredTrusted(p.chain, p.auth_type, usable, now))
					why = "It is not signed by the CA pinned for this host (" + subjects(e.anchors) + ").";
				else
					why = renewalProblem(e, p, now, true);
				by = "the CA pinned for this host (" + subjects(usable) + ")";
			} else { // TYPE_KEY
				why = sameKeyProblem(e, p, now);
				if(why == null && p.leaf.getNotBefore().getTime() <= e.current.getNotBefore().getTime())
					return(new Decision(ACCEPT, null, null)); // an older certificate of the same key, accepted without replacing the pin
				if(why == null) {
					Entry n = e.copy();
					n.current = p.leaf;
					n.current_fp = p.fp;
					return(new Decision(RECORD, n, "CertPin:" + key + " presents a new certificate with the same key as its pin, so it replaces the pinned one." + oldNew(e, p)));
				}
			}
			if(why == null)
				return(new Decision(RECORD, supersede(e, p, e.type, now), "CertPin:" + key + " renewed its certificate. It is accepted because it is signed by " + by + " and covers the same names." + oldNew(e, p)));
			refused += why;
		}
		return(new Decision(REFUSE, null, refused + fix));
	}

	static Entry fresh(String type, Peer p, long now, Vector anchors) {
		Entry n = new Entry();
		n.type = type;
		n.pinned = now;
		n.floor = Math.max(0, p.leaf.getNotBefore().getTime());
		n.current = p.leaf;
		n.current_fp = p.fp;
		n.anchors.addAll(anchors);
		return(n);
	}

	/** The old entry with p's leaf as current, the previous certificate kept for the grace, and the floor raised so that an older CA signed one can no longer be replayed. */
	static Entry supersede(Entry e, Peer p, String type, long now) {
		Entry n = e.copy();
		if(e.current != null && !isBuiltin(e.current)) {
			Old o = new Old();
			o.cert = e.current;
			o.fp = e.current_fp;
			o.until = Math.max(0, Math.min(e.current.getNotAfter().getTime(), now + GRACE));
			n.old.insertElementAt(o, 0);
			n.floor = Math.max(n.floor, e.current.getNotBefore().getTime() + 1);
		}
		for(int x = n.old.size() - 1; x >= 0; x--)
			if(now > ((Old)n.old.elementAt(x)).until || x >= MAX_OLD)
				n.old.removeElementAt(x);
		n.type = type;
		n.current = p.leaf;
		n.current_fp = p.fp;
		return(n);
	}

	/** The CA certificates sent with the chain that vouch for it, to pin as anchors. When there are none, why[0] says why. */
	static Vector captureAnchors(Peer p, String[] why) {
		Vector out = new Vector();
		try {
			if(p.chain.length < 2) {
				why[0] = "it was sent without a CA chain";
				return(out);
			}
			if(selfSigned(p.leaf)) {
				why[0] = "it is self-signed";
				return(out);
			}
		} catch(Exception e) {
			why[0] = "it could not be read";
			return(out);
		}
		// Any CA of the sent chain that on its own validates the chain is
		// pinned, intermediates included, since the root is often not sent.
		for(int x = p.chain.length - 1; x >= 1 && out.size() < MAX_ANCHORS; x--) {
			X509Certificate c = p.chain[x];
			try {
				if(Arrays.equals(c.getEncoded(), p.leaf.getEncoded()))
					continue;
				String c_spki = sha256(c.getPublicKey().getEncoded());
				if(c_spki.equals(p.spki) || builtin_spki.contains(c_spki)) // an attacker can put our own CA in a chain, that must not make this host trust builtin certificates
					continue;
				if(c.getVersion() != 3 || c.getBasicConstraints() < 0)
					continue;
				boolean[] ku = c.getKeyUsage();
				if(ku != null && !(ku.length > 5 && ku[5])) // keyCertSign
					continue;
				c.checkValidity(); // do not pin something already expired, and never pin something that does not vouch for this chain
				Vector one = new Vector();
				one.addElement(c);
				if(anchoredTrusted(p.chain, p.auth_type, one, System.currentTimeMillis()))
					out.addElement(c);
			} catch(Exception e) {
				// not a usable CA
			}
		}
		if(out.size() == 0)
			why[0] = "none of the CA certificates it was sent with can vouch for it";
		return(out);
	}

	/** The anchors whose validity window contains this moment. */
	static Vector validAnchors(Vector anchors, long now) {
		Vector out = new Vector();
		for(int x = 0; x < anchors.size(); x++) {
			X509Certificate c = (X509Certificate)anchors.elementAt(x);
			if(now >= c.getNotBefore().getTime() && now <= c.getNotAfter().getTime())
				out.addElement(c);
		}
		return(out);
	}

	/** PKIX validation against the given CA certificates only, without revocation checks. A chain that is not yet valid is checked again with the clock moved ahead by SKEW. */
	static boolean anchoredTrusted(X509Certificate[] chain, String auth_type, Vector anchors, long now) {
		try {
			anchoredTM(anchors, null).checkServerTrusted(chain, auth_type);
			return(true);
		} catch(Exception e) {
			if(!hasCause(e, CertificateNotYetValidException.class))
				return(false);
			try {
				anchoredTM(anchors, new Date(now + SKEW)).checkServerTrusted(chain, auth_type);
				return(true);
			} catch(Exception e1) {
				return(false);
			}
		}
	}

	static X509TrustManager anchoredTM(Vector anchors, Date date) throws Exception {
		HashSet ta = new HashSet();
		for(int x = 0; x < anchors.size(); x++)
			if(!isBuiltin((X509Certificate)anchors.elementAt(x)))
				ta.add(new TrustAnchor((X509Certificate)anchors.elementAt(x), null));
		PKIXBuilderParameters pb = new PKIXBuilderParameters(ta, new X509CertSelector());
		pb.setRevocationEnabled(false);
		if(date != null)
			pb.setDate(date);
		TrustManagerFactory f = TrustManagerFactory.getInstance("PKIX");
		f.init(new CertPathTrustManagerParameters(pb));
		TrustManager[] tms = f.getTrustManagers();
		for(int x = 0; x < tms.length; x++)
			if(tms[x] instanceof X509TrustManager)
				return((X509TrustManager)tms[x]);
		throw new Exception("no PKIX trust manager");
	}

	/** True when the chain is trusted either by the JVM truststore or directly by one of the certificates from the trusted_ca lines. */
	static boolean chainTrusted(X509Certificate[] chain, String auth_type, Vector cas, long now) {
		try {
			X509TrustManager tm = defaultTM();
			try {
				tm.checkServerTrusted(chain, auth_type);
				return(true);
			} catch(Exception e) {
				// A chain not yet valid by this clock is checked again against the same issuers with the skew allowed.
				if(hasCause(e, CertificateNotYetValidException.class) &&
						anchoredTrusted(chain, auth_type, new Vector(Arrays.asList(tm.getAcceptedIssuers())), now))
					return(true);
			}
		} catch(Exception e1) {
			// untrusted either way
		}
		return(cas != null && cas.size() > 0 && anchoredTrusted(chain, auth_type, cas, now));
	}

	static synchronized X509TrustManager defaultTM() throws Exception {
		if(default_tm != null && System.currentTimeMillis() - default_tm_time < TRUST_TTL)
			return(default_tm);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore)null);
		TrustManager[] tms = tmf.getTrustManagers();
		for(int x = 0; x < tms.length; x++)
			if(tms[x] instanceof X509TrustManager) {
				default_tm = (X509TrustManager)tms[x];
				default_tm_time = System.currentTimeMillis();
				return(default_tm);
			}
		throw new Exception("no default X509TrustManager");
	}

	/** The names this server's own certificate may be dialed under, taken
	    from its DNS SANs. Empty when the connection is not TLS or the
	    certificate is not trusted. */
	public static String[] ownVerifyNames(Socket client_sock) {
		try {
			if(!(client_sock instanceof SSLSocket))
				return(new String[0]);
			SSLSession session = ((SSLSocket)client_sock).getSession();
			X509Certificate[] chain = x509Chain(session.getLocalCertificates());
			if(chain == null)
				return(new String[0]);
			String fp = sha256(chain[0].getEncoded());
			synchronized(own_names) {
				Object[] cached = (Object[])own_names.get(fp);
				if(cached != null && System.currentTimeMillis() - ((Long)cached[1]).longValue() < 600000L)
					return((String[])cached[0]);
			}
			Vector cas = null;
			synchronized(lock) {
				reloadIfChanged();
				cas = trusted_cas;
			}
			Vector names = new Vector();
			if(chainTrusted(chain, authType(session), cas, System.currentTimeMillis())) {
				Vector sans = sanList(chain[0]);
				for(int x = 0; sans != null && x < sans.size(); x++) {
					String s = sans.elementAt(x).toString();
					if(s.startsWith("dns:"))
						names.addElement(s.substring(4));
				}
			}
			String[] out = normalizeNames((String[])names.toArray(new String[0]));
			synchronized(own_names) {
				if(own_names.size() > 100)
					own_names.clear();
				own_names.put(fp, new Object[] {out, Long.valueOf(System.currentTimeMillis())});
			}
			return(out);
		} catch(Exception e) {
			return(new String[0]); // no names is the safe default
		}
	}

	static X509Certificate[] x509Chain(Certificate[] certs) {
		if(certs == null || certs.length == 0)
			return(null);
		X509Certificate[] chain = new X509Certificate[certs.length];
		for(int x = 0; x < certs.length; x++) {
			if(!(certs[x] instanceof X509Certificate))
				return(null);
			chain[x] = (X509Certificate)certs[x];
		}
		return(chain);
	}

	/* Completes the handshake with a read timeout when the socket has none,
	   so a server that accepts the TCP connection and then says nothing
	   cannot block the thread indefinitely. The original timeout is restored
	   afterwards. */
	static void handshake(SSLSocket ssl) throws IOException {
		int timeout = ssl.getSoTimeout();
		if(timeout <= 0)
			ssl.setSoTimeout(HANDSHAKE_TIMEOUT);
		try {
			ssl.startHandshake();
		} finally {
			if(timeout <= 0)
				try {
					ssl.setSoTimeout(timeout);
				} catch(IOException e) {
					// The socket may already be unusable, the failure that was
					// coming is about to be thrown anyway.
				}
		}
	}

	static String authType(SSLSession session) {
		// JSSE key exchange class, RSA, ECDHE_RSA, DHE_RSA, ... taken from the
		// cipher suite name. TLS 1.3 suites do not name it, so "UNKNOWN".
		String proto = session.getProtocol();
		String suite = session.getCipherSuite();
		if(proto == null || suite == null || proto.startsWith("TLSv1.3"))
			return("UNKNOWN");
		int with = suite.indexOf("_WITH_");
		if((!suite.startsWith("TLS_") && !suite.startsWith("SSL_")) || with <= 4)
			return("UNKNOWN");
		return(suite.substring(4, with));
	}

	/** Only DNS and IP SANs are used, any wildcard is refused for IPs. */
	static boolean hostMatches(X509Certificate cert, String host) throws Exception {
		Collection names = cert.getSubjectAlternativeNames();
		if(names == null)
			return(false);
		boolean ip = isIpLiteral(host);
		for(Iterator it = names.iterator(); it.hasNext();) {
			List name = (List)it.next();
			if(name == null || name.size() < 2 || !(name.get(0) instanceof Integer) || !(name.get(1) instanceof String))
				continue;
			int type = ((Integer)name.get(0)).intValue();
			String value = ((String)name.get(1)).trim().toLowerCase(Locale.ROOT);
			if(ip && type == 7 && sameAddress(host, value))
				return(true);
			if(!ip && type == 2 && dnsMatches(host, value))
				return(true);
		}
		return(false);
	}

	/** hostMatches without propagating. A single unparseable SAN IP must fall back to the chain renewal checks instead of failing a whole address link. */
	static boolean safeHostMatches(X509Certificate cert, String host) {
		try {
			return(host != null && hostMatches(cert, host));
		} catch(Exception e) {
			return(false);
		}
	}

	static boolean matchesAny(X509Certificate cert, String[] names) {
		for(int x = 0; names != null && x < names.length; x++)
			if(safeHostMatches(cert, names[x]))
				return(true);
		return(false);
	}

	/** Comparable names (lowercase dns names, ip: + canonical address) or null when the names cannot be read reliably. A certificate with at least one such name is usable for renewal matching. */
	static Vector sanList(X509Certificate cert) {
		try {
			Collection names = cert.getSubjectAlternativeNames();
			if(names == null)
				return(null);
			Vector out = new Vector();
			for(Iterator it = names.iterator(); it.hasNext();) {
				List name = (List)it.next();
				if(name == null || name.size() < 2 || !(name.get(0) instanceof Integer) || !(name.get(1) instanceof String))
					continue;
				int type = ((Integer)name.get(0)).intValue();
				String value = ((String)name.get(1)).trim().toLowerCase(Locale.ROOT);
				if(type == 2) {
					if(value.endsWith("."))
						value = value.substring(0, value.length() - 1);
					boolean ascii = value.length() > 0;
					for(int x = 0; x < value.length(); x++)
						if(value.charAt(x) < '!' || value.charAt(x) > '~')
							ascii = false;
					if(ascii && !out.contains("dns:" + value))
						out.addElement("dns:" + value);
				} else if(type == 7 && isIpLiteral(value)) {
					String ip = "ip:" + InetAddress.getByName(value).getHostAddress();
					if(!out.contains(ip))
						out.addElement(ip);
				}
			}
			return(out);
		} catch(Exception e) {
			return(null);
		}
	}

	static boolean hasNames(X509Certificate cert) {
		Vector names = sanList(cert);
		return(names != null && names.size() > 0);
	}

	/** A pinned name is covered by the identical new name; a pinned DNS name also by a matching new wildcard name. */
	static boolean covered(String name, Vector new_names) {
		if(new_names.contains(name))
			return(true);
		if(!name.startsWith("dns:"))
			return(false);
		String dns = name.substring(4);
		if(dns.indexOf('*') >= 0) // a pinned wildcard is only covered by the identical name
			return(false);
		for(int x = 0; x < new_names.size(); x++) {
			String n = new_names.elementAt(x).toString();
			if(n.startsWith("dns:") && dnsMatches(dns, n.substring(4)))
				return(true);
		}
		return(false);
	}

	static boolean selfSigned(X509Certificate cert) {
		if(!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
			return(false);
		try {
			cert.verify(cert.getPublicKey());
			return(true);
		} catch(Exception e) {
			return(false);
		}
	}

	static boolean isBuiltin(X509Certificate cert) {
		try {
			return(builtin_spki.contains(sha256(cert.getPublicKey().getEncoded())));
		} catch(Exception e) {
			return(false);
		}
	}

	/** Template oid and name of an AD issued certificate, for renewal matching. */
	static String template(X509Certificate cert) {
		StringBuffer sb = new StringBuffer();
		byte[] v = cert.getExtensionValue(MS_TEMPLATE);
		if(v != null) {
			try {
				byte[] seq = derContents(derContents(v, 0x04), 0x30);
				sb.append("oid=").append(hex(derFirst(seq)));
			} catch(Exception e) {
				sb.append("raw=").append(hex(v));
			}
		}
		v = cert.getExtensionValue(MS_TEMPLATE_NAME);
		if(v != null) {
			try {
				sb.append(";name=").append(hex(derContents(v, 0x04)));
			} catch(Exception e) {
				sb.append(";raw=").append(hex(v));
			}
		}
		return(sb.length() == 0 ? null : sb.toString());
	}

	// Minimal DER reading, enough for the extension values above.

	static byte[] derContents(byte[] b, int tag) throws IOException {
		int[] hl_cl = derHeader(b, tag);
		return(Arrays.copyOfRange(b, hl_cl[0], hl_cl[0] + hl_cl[1]));
	}

	static byte[] derFirst(byte[] b) throws IOException {
		int[] hl_cl = derHeader(b, -1);
		return(Arrays.copyOfRange(b, 0, hl_cl[0] + hl_cl[1]));
	}

	static int[] derHeader(byte[] b, int tag) throws IOException {
		if(b.length < 2)
			throw new IOException("short DER");
		if(tag >= 0 && (b[0] & 0xff) != tag)
			throw new IOException("unexpected DER tag");
		int len = b[1] & 0xff;
		int hl = 2;
		if(len >= 0x80) {
			int n = len & 0x7f;
			if(n < 1 || n > 3 || b.length < 2 + n)
				throw new IOException("bad DER length");
			len = 0;
			for(int x = 0; x < n; x++)
				len = (len << 8) | (b[2 + x] & 0xff);
			hl += n;
		}
		if(b.length < hl + len)
			throw new IOException("short DER");
		return(new int[] {hl, len});
	}

	static boolean hasCause(Throwable t, Class c) {
		for(int x = 0; t != null && x < 20; x++, t = t.getCause())
			if(c.isInstance(t))
				return(true);
		return(false);
	}

	static boolean isIpLiteral(String host) {
		if(IPV4.matcher(host).matches()) {
			String[] octets = host.split("\\.");
			for(int x = 0; x < octets.length; x++)
				if(Integer.parseInt(octets[x]) > 255)
					return(false);
			return(true);
		}
		return(host.length() > 0 && (Character.digit(host.charAt(0), 16) >= 0 || host.charAt(0) == ':') && IPV6.matcher(host).matches());
	}

	static boolean sameAddress(String host, String value) {
		try {
			if(!isIpLiteral(host) || !isIpLiteral(value))
				return(false);
			return(InetAddress.getByName(host).equals(InetAddress.getByName(value)));
		} catch(Exception e) {
			return(false);
		}
	}

	/** Exact name or a single leading wildcard label for the whole name only ("*.example.com"); "f*oo" is never a pattern. */
	static boolean dnsMatches(String host, String pattern) {
		if(pattern.endsWith("."))
			pattern = pattern.substring(0, pattern.length() - 1);
		if(pattern.length() == 0)
			return(false);
		if(pattern.indexOf('*') < 0)
			return(pattern.equals(host));
		if(!pattern.startsWith("*.") || pattern.indexOf('*', 1) >= 0)
			return(false);
		String suffix = pattern.substring(1);
		if(suffix.indexOf('.', 1) < 0)
			return(false);
		if(!host.endsWith(suffix) || host.length() <= suffix.length())
			return(false);
		return(host.substring(0, host.length() - suffix.length()).indexOf('.') < 0);
	}

	static String normalizeHost(String host) {
		if(host == null)
			return(null);
		String h = host.trim().toLowerCase(Locale.ROOT);
		if(h.startsWith("[") && h.endsWith("]"))
			h = h.substring(1, h.length() - 1);
		if(h.length() > 1 && h.endsWith("."))
			h = h.substring(0, h.length() - 1);
		if(h.endsWith("."))
			return(null);
		if(!HOST_OK.matcher(h).matches())
			return(null);
		return(h);
	}

	static String[] normalizeNames(String[] names) {
		Vector out = new Vector();
		for(int x = 0; names != null && x < names.length; x++) {
			if(names[x] == null)
				continue;
			String n = names[x].trim().toLowerCase(Locale.ROOT);
			String wild = "";
			if(n.startsWith("*.")) {
				wild = "*.";
				n = n.substring(2);
			}
			n = normalizeHost(n);
			if(n != null && !out.contains(wild + n))
				out.addElement(wild + n);
		}
		return((String[])out.toArray(new String[0]));
	}

	/** The name to send as SNI: the first entry of verify_names that is a real host name. */
	static String sniName(String[] names) {
		names = normalizeNames(names);
		for(int x = 0; x < names.length; x++)
			if(!names[x].startsWith("*.") && !isIpLiteral(names[x])) {
				try {
					new SNIHostName(names[x]); // some names are not DNS labels (underscores), the handshake must not die over SNI
					return(names[x]);
				} catch(Exception e) {
				}
			}
		return(null);
	}

	static String path() {
		return(System.getProperty("branevik.prefs", System.getProperty("crushclient.prefs", "./")) + FILE_NAME);
	}

	/** The file is re-read whenever its timestamp or size changed, so external edits take effect. */
	static void reloadIfChanged() {
		File_S f = new File_S(path());
		if(!f.exists()) {
			if(file_existed && pins.size() > 0)
				Common.log("SERVER", 0, "CertPin:" + path() + " was removed, so all " + pins.size() + " certificate pin(s) are cleared and each host pins again the next time it connects.");
			if(file_existed || pins.size() > 0 || other_lines.size() > 0 || trusted_cas.size() > 0) {
				pins = new HashMap();
				other_lines = new Vector();
				trusted_cas = new Vector();
			}
			unkeyed_lines = false;
			file_digest = null;
			file_existed = false;
			file_modified = -1;
			file_length = -1;
			load_failed = false;
			return;
		}
		if(file_existed && !load_failed && f.lastModified() == file_modified && f.length() == file_length)
			return;
		load(f);
	}

	static void load(File_S f) {
		try {
			long modified = f.lastModified();
			long length = f.length();
			byte[] bytes = Files.readAllBytes(f.toPath());
			String text = new String(bytes, "UTF8");
			if(text.startsWith("\uFEFF"))
				text = text.substring(1);
			String[] lines = text.split("\n");
			HashMap loaded = new HashMap();
			Vector others = new Vector();
			Vector cas = new Vector();
			boolean unkeyed = false;
			List help = Arrays.asList(HELP);
			for(int x = 0; x < lines.length; x++) {
				String line = lines[x].trim();
				if(line.length() == 0 || line.equals(HEADER) || help.contains(line))
					continue;
				if(line.startsWith("#")) {
					others.addElement(line);
					continue;
				}
				String[] fields = line.split("\\|", -1);
				String scope = fields[0].trim().toLowerCase(Locale.ROOT);
				if(scope.equals("trusted_ca")) {
					others.addElement(line);
					X509Certificate ca = parseTrustedCA(fields);
					if(ca == null)
						Common.log("SERVER", 0, "CertPin:line " + (x + 1) + " of " + path() + " is not a trusted_ca|label|base64 line with a usable CA certificate, so it trusts nothing. (The BraneVik builtin certificate is never usable: its key ships in every install.):" + clean(line));
					else
						cas.addElement(ca);
					continue;
				}
				String host = (fields.length > 1 ? normalizeHost(fields[1]) : null);
				if(!SCOPE_OK.matcher(scope).matches() || host == null) {
					others.addElement(line);
					unkeyed = true;
					Common.log("SERVER", 0, "CertPin:line " + (x + 1) + " of " + path() + " does not name a scope and host. It blocks no host, and no new host is pinned until it is fixed or removed:" + clean(line));
					continue;
				}
				String key = scope + "|" + host;
				Entry e = (Entry)loaded.get(key);
				if(e != null) { // two lines per host is unusable
					e.unreadable = true;
					e.raw_lines.addElement(line);
					continue;
				}
				e = parseEntry(fields);
				if(e == null) {
					e = new Entry();
					e.unreadable = true;
				}
				e.raw_lines.addElement(line);
				loaded.put(key, e);
			}
			// When the trusted_ca certificates cannot be used together, none of them is trusted.
			if(cas.size() > 0) {
				try {
					anchoredTM(cas, null);
				} catch(Exception e) {
					Common.log("SERVER", 0, "CertPin:the trusted_ca lines in " + path() + " could not be used, so none of them is trusted:" + e);
					cas = new Vector();
				}
			}
			for(Iterator it = loaded.keySet().iterator(); it.hasNext();) {
				String key = it.next().toString();
				if(((Entry)loaded.get(key)).unreadable)
					Common.log("SERVER", 0, "CertPin:the pin for " + key + " in " + path() + " cannot be read, so that host is refused (unless its certificate is CA valid for the name dialed) until the line is fixed or removed.");
			}
			pins = loaded;
			other_lines = others;
			trusted_cas = cas;
			unkeyed_lines = unkeyed;
			file_digest = sha256(bytes);
			file_modified = modified;
			file_length = length;
			file_existed = true;
			load_failed = false;
		} catch(Exception e) {
			load_failed = true;
			logThrottled("load", "CertPin:" + path() + " could not be read (" + e + "). The pins already known still apply, but nothing new is pinned until it can be read.");
		}
	}

	static Entry parseEntry(String[] fields) {
		try {
			Entry e = new Entry();
			HashSet seen = new HashSet();
			for(int x = 2; x < fields.length; x++) {
				String f = fields[x].trim();
				int eq = f.indexOf('=');
				if(eq <= 0)
					return(null);
				String name = f.substring(0, eq).trim().toLowerCase(Locale.ROOT);
				String value = f.substring(eq + 1).trim();
				if(!seen.add(name))
					return(null);
				if(name.equals("type")) {
					if(!value.equals(TYPE_BUILTIN) && !value.equals(TYPE_WEBPKI) && !value.equals(TYPE_ANCHOR) && !value.equals(TYPE_KEY) && !value.equals(TYPE_ANY))
						return(null);
					e.type = value;
				} else if(name.equals("exact")) {
					if(!value.equals("true") && !value.equals("false"))
						return(null);
					e.exact = value.equals("true");
				} else if(name.equals("pinned") || name.equals("floor")) {
					if(!NUMBER_OK.matcher(value).matches())
						return(null);
					if(name.equals("pinned"))
						e.pinned = Long.parseLong(value);
					else
						e.floor = Long.parseLong(value);
				} else if(name.equals("cert")) {
					e.current = parseCert(value);
					e.current_fp = sha256(e.current.getEncoded());
				} else if(name.equals("old")) {
					String[] items = value.split(",", -1);
					if(items.length > MAX_OLD)
						return(null);
					for(int xx = 0; xx < items.length; xx++) {
						int at = items[xx].lastIndexOf('@');
						if(at <= 0 || !NUMBER_OK.matcher(items[xx].substring(at + 1)).matches())
							return(null);
						Old o = new Old();
						o.cert = parseCert(items[xx].substring(0, at));
						o.fp = sha256(o.cert.getEncoded());
						o.until = Long.parseLong(items[xx].substring(at + 1));
						e.old.addElement(o);
					}
				} else if(name.equals("anchors")) {
					String[] items = value.split(",", -1);
					if(items.length > MAX_ANCHORS)
						return(null);
					for(int xx = 0; xx < items.length; xx++)
						e.anchors.addElement(parseCert(items[xx]));
				} else if(name.equals("fp")) {
					String[] items = value.split(",", -1);
					if(items.length > MAX_EXTRA)
						return(null);
					for(int xx = 0; xx < items.length; xx++) {
						String fp = Common.replace_str(items[xx].trim(), ":", "").toUpperCase(Locale.ROOT);
						if(!FINGERPRINT_OK.matcher(fp).matches())
							return(null);
						e.extra.add(fp);
					}
				} else if(name.equals("sha256") || name.equals("expires")) {
					if(!INFO_OK.matcher(value).matches()) // never trusted, but still bounded
						return(null);
				} else {
					return(null);
				}
			}
			if(!seen.contains("type"))
				return(null);
			// type=any needs no certificate or fingerprint
			if(e.type.equals(TYPE_ANY))
				return(e);
			if(e.current == null && e.extra.size() == 0)
				return(null);
			return(e);
		} catch(Exception ex) {
			return(null);
		}
	}

	static X509Certificate parseCert(String b64) throws Exception {
		String s = b64.trim();
		if(!B64_OK.matcher(s).matches())
			throw new IOException("not base64");
		return((X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(java.util.Base64.getDecoder().decode(s))));
	}

	/** A trusted_ca line must be a real CA; the builtin key is refused because its private key ships in every install. */
	static X509Certificate parseTrustedCA(String[] fields) {
		try {
			if(fields.length != 3 || !LABEL_OK.matcher(fields[1].trim().toLowerCase(Locale.ROOT)).matches())
				return(null);
			String b64 = Common.replace_str(Common.replace_str(fields[2], "-----BEGIN CERTIFICATE-----", ""), "-----END CERTIFICATE-----", "").replaceAll("\\s", "");
			X509Certificate ca = parseCert(b64);
			if(isBuiltin(ca))
				return(null);
			// A version 1 self-signed root carries no basic constraints, so it is accepted as well.
			if(ca.getBasicConstraints() >= 0 || (ca.getVersion() == 1 && selfSigned(ca)))
				return(ca);
			return(null);
		} catch(Exception e) {
			return(null);
		}
	}

	static final Pattern LABEL_OK = Pattern.compile("[a-z0-9._-]{1,64}");

	static String format(String key, Entry e) throws Exception {
		// A line already formatted and checked for this entry is reused.
		if(e.line != null)
			return(e.line);
		StringBuffer sb = new StringBuffer();
		sb.append(key).append("|type=").append(e.type);
		if(!e.type.equals(TYPE_ANY)) {
			sb.append("|exact=").append(e.exact);
			if(e.current != null)
				sb.append("|sha256=").append(e.current_fp).append("|expires=").append(day(e.current.getNotAfter()));
			sb.append("|pinned=").append(e.pinned).append("|floor=").append(e.floor);
			if(e.extra.size() > 0)
				sb.append("|fp=").append(join(e.extra));
			if(e.current != null)
				sb.append("|cert=").append(java.util.Base64.getEncoder().encodeToString(e.current.getEncoded()));
			if(e.old.size() > 0) {
				sb.append("|old=");
				for(int x = 0; x < e.old.size(); x++) {
					Old o = (Old)e.old.elementAt(x);
					if(x > 0)
						sb.append(",");
					sb.append(java.util.Base64.getEncoder().encodeToString(o.cert.getEncoded())).append("@").append(o.until);
				}
			}
			if(e.anchors.size() > 0) {
				sb.append("|anchors=");
				for(int x = 0; x < e.anchors.size(); x++) {
					if(x > 0)
						sb.append(",");
					sb.append(java.util.Base64.getEncoder().encodeToString(((X509Certificate)e.anchors.elementAt(x)).getEncoded()));
				}
			}
		}
		// Check the line against the reader before it is persisted: an entry
		// that would reload as unreadable must never be written at all.
		String line = sb.toString();
		String[] fields = line.split("\\|", -1);
		String scope = key.substring(0, key.indexOf("|"));
		String host = key.substring(key.indexOf("|") + 1);
		if(!SCOPE_OK.matcher(scope).matches() || !host.equals(normalizeHost(host)) || fields.length < 3 || !fields[0].equals(scope) || !fields[1].equals(host) || parseEntry(fields) == null)
			throw new IOException("refusing to write an invalid pin for " + clean(key));
		e.line = line;
		return(line);
	}

	static void write(HashMap entries, Vector others) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append(HEADER).append("\r\n");
		for(int x = 0; x < HELP.length; x++)
			sb.append(HELP[x]).append("\r\n");
		for(int x = 0; x < others.size(); x++)
			sb.append(others.elementAt(x)).append("\r\n");
		Vector keys = new Vector(entries.keySet());
		Collections.sort(keys);
		for(int x = 0; x < keys.size(); x++) {
			String key = keys.elementAt(x).toString();
			Entry e = (Entry)entries.get(key);
			if(e.unreadable) // written back unchanged, until an admin fixes it
				for(int xx = 0; xx < e.raw_lines.size(); xx++)
					sb.append(e.raw_lines.elementAt(xx)).append("\r\n");
			else
				sb.append(format(key, e)).append("\r\n");
		}
		File_S target = new File_S(path());
		File_S tmp = new File_S(path() + ".tmp");
		byte[] bytes = sb.toString().getBytes("UTF8");
		long modified = -1;
		long length = -1;
		try {
			FileOutputStream out = new FileOutputStream(tmp);
			try {
				out.write(bytes);
				out.flush();
				out.getFD().sync();
			} finally {
				out.close();
			}
			modified = tmp.lastModified();
			length = tmp.length();
			// Another process may have changed the file since it was read, the
			// rename must not silently replace what it wrote.
			if(target.exists() != file_existed || (file_existed && (target.lastModified() != file_modified || target.length() != file_length || !sha256(Files.readAllBytes(target.toPath())).equals(file_digest))))
				throw new IOException(path() + " changed while a pin was being saved");
			try {
				Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch(AtomicMoveNotSupportedException e) {
				Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch(Exception e) {
			tmp.delete();
			throw e;
		}
		try { // make the rename itself durable, best effort
			FileChannel dir = FileChannel.open(target.getAbsoluteFile().getParentFile().toPath(), StandardOpenOption.READ);
			try {
				dir.force(true);
			} finally {
				dir.close();
			}
		} catch(Exception e) {
			// not supported on every platform
		}
		file_modified = modified;
		file_length = length;
		file_digest = sha256(bytes);
		file_existed = true;
	}

	static String oldNew(Entry e, Peer p) {
		return(" Old sha256 " + e.current_fp + " (valid to " + (e.current == null ? "?" : day(e.current.getNotAfter())) + "), new sha256 " + p.fp + ", subject " + subject(p.leaf) + ", issuer " + issuer(p.leaf) + ", names " + clean("" + sanList(p.leaf)) + ", valid " + day(p.leaf.getNotBefore()) + " to " + day(p.leaf.getNotAfter()) + ".");
	}

	static String day(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return(f.format(d));
	}

	static String sha256(byte[] b) throws Exception {
		return(hex(MessageDigest.getInstance("SHA-256").digest(b)));
	}

	static String hex(byte[] d) {
		StringBuffer sb = new StringBuffer();
		for(int x = 0; x < d.length; x++)
			sb.append(Character.forDigit((d[x] >> 4) & 0xf, 16)).append(Character.forDigit(d[x] & 0xf, 16));
		return(sb.toString().toUpperCase(Locale.ROOT));
	}

	static String join(Collection c) {
		StringBuffer sb = new StringBuffer();
		for(Iterator it = c.iterator(); it.hasNext();)
			sb.append(sb.length() > 0 ? "," : "").append(it.next());
		return(sb.toString());
	}

	static String subject(X509Certificate cert) {
		try {
			return(clean(cert.getSubjectX500Principal().getName()));
		} catch(Exception e) {
			return("?");
		}
	}

	static String issuer(X509Certificate cert) {
		try {
			return(clean(cert.getIssuerX500Principal().getName()));
		} catch(Exception e) {
			return("?");
		}
	}

	static String subjects(Vector certs) {
		StringBuffer sb = new StringBuffer();
		for(int x = 0; x < certs.size(); x++)
			sb.append(x > 0 ? " / " : "").append(subject((X509Certificate)certs.elementAt(x)));
		return(sb.toString());
	}

	/** Log fields are kept to one printable ascii line. */
	static String clean(String s) {
		return(clean(s, 200));
	}

	static String clean(String s, int max) {
		if(s == null)
			return("null");
		StringBuffer sb = new StringBuffer();
		for(int x = 0; x < s.length() && x < max; x++) {
			char c = s.charAt(x);
			sb.append(c >= ' ' && c <= '~' && "<>&\"'".indexOf(c) < 0 ? c : '?');
		}
		return(sb.toString());
	}

	static void logThrottled(String key, String msg) {
		long now = System.currentTimeMillis();
		synchronized(last_logged) {
			Long last = (Long)last_logged.get(key);
			if(last != null && now - last < LOG_THROTTLE)
				return;
			// The keys come from the connections, so the map is cleared
			// wholesale once it grows too large.
			if(last_logged.size() > MAX_ENTRIES)
				last_logged.clear();
			last_logged.put(key, Long.valueOf(now));
		}
		Common.log("SERVER", 0, msg);
	}

	static void close(Socket sock) {
		try {
			if(sock != null)
				sock.close();
		} catch(Exception e) {
			// nothing to do
		}
	}
}
