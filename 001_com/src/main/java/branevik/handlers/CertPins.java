package branevik.handlers;

import com.branevik.client.CertPinStore;
import com.branevik.client.VRL;
import com.branevik.client.Worker;

import branevik.server.ServerStatus;

import java.io.IOException;
import java.net.Socket;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import javax.net.ssl.SSLSocket;

// Server-side glue for CertPinStore: wires the store to the server's policy
// (cert_pin_trusted_domains), installs the refusal -> cert_pin_blocked alert, and supplies the
// session-hop verify names.
public class CertPins {
    public static final String SCOPE_SESSION_HOP = "session_hop";
    public static final String SCOPE_REPLICATION = "replication";
    public static final String SCOPE_DMZ = "dmz";

    // sockets already checked by verifyReplication(); weak keys so closed sockets drop out
    static final Map verified_replication = Collections.synchronizedMap(new WeakHashMap());

    /**
     * Install process-wide hooks on CertPinStore. Calling it again overwrites the previous hooks.
     */
    public static void installHooks() {
        CertPinStore.trust_override = new CertPinStore.TrustOverride() {
            public boolean trusted(String scope, String host) {
                return trustedHost(host);
            }

            public String notTrusted(String scope, String host) {
                return notTrustedNote(host);
            }
        };
        CertPinStore.refusal_listener = new CertPinStore.RefusalListener() {
            public void refused(final Properties info) {
                // the alert runs on a worker thread and every failure is only logged, so the
                // refusal path itself never throws
                try {
                    Worker.startWorker(new Runnable() {
                        public void run() {
                            try {
                                if (ServerStatus.thisObj != null) {
                                    ServerStatus.thisObj.runAlerts("cert_pin_blocked", info, null, null);
                                }
                            } catch (Exception e) {
                                Log.log("SERVER", 1, e);
                            }
                        }
                    }, "CertPin alert:" + info.getProperty("cert_pin_key", ""));
                } catch (Exception e) {
                    Log.log("SERVER", 1, e);
                }
            }
        };
    }

    /**
     * True when the dialed host matches one entry of cert_pin_trusted_domains, either exactly or
     * through Common.do_search. The list is matched against the host connected to, not the names
     * in the certificate.
     */
    public static boolean trustedHost(String host) {
        String pattern = trustedDomains();
        host = normalizeHost(host);
        if (pattern.equals("") || host.equals("")) {
            return false;
        }
        String[] patterns = pattern.split(",");
        for (int x = 0; x < patterns.length; x++) {
            String p = normalizeHost(patterns[x]);
            if (!p.equals("")
                    && (p.equals(host) || com.branevik.client.Common.do_search(p, host, false, 0))) {
                return true;
            }
        }
        return false;
    }

    // ServerStatus.SG echoes back the bare key when the pref is missing -- treat that, or any
    // read failure, as an empty list
    static String trustedDomains() {
        try {
            String v = ServerStatus.SG("cert_pin_trusted_domains").trim();
            return v.equals("cert_pin_trusted_domains") ? "" : v;
        } catch (Exception e) {
            return "";
        }
    }

    // explanation for a host that a configured cert_pin_trusted_domains list does not cover;
    // null when there is no list or the host is trusted. Long lists are cut at 200 characters.
    static String notTrustedNote(String host) {
        String pattern = trustedDomains();
        host = normalizeHost(host);
        if (pattern.equals("") || host.equals("") || trustedHost(host)) {
            return null;
        }
        String list = pattern;
        if (list.length() > 200) {
            list = list.substring(0, 200) + "...";
        }
        return host + " is not in cert_pin_trusted_domains (" + list + "), which is matched "
                + "against the host this link connects to, not the names in its certificate. "
                + "Add " + host + " there to accept whatever certificate it presents.";
    }

    // trims, lower-cases, strips IPv6 brackets and trailing dots
    static String normalizeHost(String host) {
        if (host == null) {
            return "";
        }
        host = host.trim().toLowerCase();
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        while (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    /** <prefs dir>/cert_pins.txt -- the pin store's backing file. */
    public static String pinFilePath() {
        return System.getProperty("branevik.prefs", System.getProperty("crushclient.prefs", "./")) + "cert_pins.txt";
    }

    public static boolean replicationEnabled() {
        return ServerStatus.BG("replication_pin_certificates");
    }

    public static boolean dmzEnabled() {
        try {
            return !ServerStatus.SG("dmz_pin_certificates").equalsIgnoreCase("false");
        } catch (Exception e) {
            return true; // pinning is the default when the pref cannot be read
        }
    }

    /**
     * Opens a pinned session-hop connection with the default verify names.
     */
    public static Socket sessionHopSocket(VRL vrl) throws Exception {
        return sessionHopSocket(vrl, null);
    }

    /**
     * Opens a pinned session-hop connection with explicit verify names.
     */
    public static Socket sessionHopSocket(VRL vrl, String[] verify_names) throws Exception {
        return CertPinStore.getSockVRLPinned(vrl, SCOPE_SESSION_HOP, verify_names, true);
    }

    /**
     * The session-hop verify names: session_hop_verify_names when set, else an empty list for an
     * SNI listener, else CertPinStore.ownVerifyNames for the client socket.
     */
    public static String[] sessionHopVerifyNames(Socket client_sock, boolean listener) {
        String custom = "";
        try {
            custom = ServerStatus.SG("session_hop_verify_names").trim();
            if (custom.equals("session_hop_verify_names")) {
                custom = "";
            }
        } catch (Exception e) {
            // unreadable pref counts as unset
        }
        if (!custom.equals("")) {
            return custom.split(",");
        }
        return listener ? new String[0] : CertPinStore.ownVerifyNames(client_sock);
    }

    /**
     * Verifies or pins an SSL replication socket when replication_pin_certificates is on, and
     * records it in verified_replication.
     */
    public static void verifyReplication(Socket sock, String host) throws IOException {
        if (!(sock instanceof SSLSocket) || !replicationEnabled()) {
            return;
        }
        CertPinStore.verifyOrPin(SCOPE_REPLICATION, host, sock);
        verified_replication.put(sock, Boolean.TRUE);
    }

    /**
     * True for an SSL socket that has not passed verifyReplication(); never true when
     * replication_pin_certificates is off.
     */
    public static boolean replicationNeedsRecheck(Socket sock) {
        return sock instanceof SSLSocket
                && replicationEnabled()
                && !verified_replication.containsKey(sock);
    }

    /**
     * Verifies or pins an SSL DMZ socket under the "dmz" scope, gated by dmz_pin_certificates.
     */
    public static void verifyDMZ(Socket sock, String host) throws IOException {
        if (!(sock instanceof SSLSocket) || !dmzEnabled()) {
            return;
        }
        CertPinStore.verifyOrPin(SCOPE_DMZ, host, sock);
    }
}
