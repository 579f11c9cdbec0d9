package branevik.server.as2v2;

import com.branevik.as2core.as2.As2Ids;
import com.branevik.as2core.http.HttpHeaders;
import com.branevik.as2core.server.As2Exchange;
import com.branevik.as2core.server.AuthDecision;
import com.branevik.as2core.server.PreBodyAuth;
import com.branevik.as2core.server.Resolution;

import branevik.handlers.Common;
import branevik.server.As2V2Exchange;
import branevik.server.ServerStatus;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The pre-body authentication gate: runs after station resolution and before any body is read.
 * The gate re-reads the registry in force rather than trusting the resolution's partner copy, checks the partner's
 * allowed ports, ip_allow, TLS pins, Basic credentials and the AS2-To alias, and reports whether a strong control
 * (a specific IP allow, a pinned certificate or a verified Basic credential) admitted the request.
 */
public class As2V2PreBodyAuth implements PreBodyAuth {
    // The id prefix of the implicit transfer-task partner, which has no registry entry.
    static final String IMPLICIT_PARTNER_PREFIX = "task:";

    /** The discriminator a stored Basic verifier must start with; the password is verified by re-deriving through
     * common_code.pbkdf2sha256(). */
    static final String VERIFIER_PREFIX = "PBKDF2SHA256:";

    /** An Authorization header longer than this is not parsed and counts as invalid credentials. */
    static final int MAX_AUTHORIZATION_CHARS = 4096;

    /** PBKDF2 is CPU-expensive, so at most this many derivations run at once. A derivation waits for a slot for at most
     * PBKDF2_WAIT_SECS; no slot in that time refuses with 403 and flags a capacity refusal. */
    static final int PBKDF2_SLOTS = 4;

    /** The wait for a PBKDF2 slot, in seconds. */
    static final long PBKDF2_WAIT_SECS = 5;
    static final Semaphore pbkdf2_slots = new Semaphore(PBKDF2_SLOTS, true);

    /** Set on the calling thread when a Basic verification was denied a PBKDF2 slot; drained by takeCapacityRefusal(). */
    private static final ThreadLocal<Boolean> capacity_refusal = new ThreadLocal<Boolean>();

    private final As2V2Service svc;

    public As2V2PreBodyAuth(As2V2Service svc) {
        if (svc == null) throw new IllegalArgumentException("the service is required");
        this.svc = svc;
    }

    /** True if the most recent check() on the calling thread refused because no PBKDF2 slot opened within the bounded wait.
     * One-shot: reading it clears it, so a pooled thread never inherits a stale observation. */
    static boolean takeCapacityRefusal() {
        Boolean v = capacity_refusal.get();
        capacity_refusal.remove();
        return v != null && v.booleanValue();
    }

    /** The gate proper. Never throws; an unexpected exception rejects with 403. */
    @Override
    public AuthDecision check(As2Exchange exchange, Resolution resolution) {
        String partner_id = "";
        String stage = "start";
        capacity_refusal.remove();
        try {
            if (exchange == null || resolution == null) return AuthDecision.reject(403);
            partner_id = resolution.partner().id();
            As2V2Registry reg = svc.registry();
            As2V2Registry.Partner p = reg.partner(partner_id);
            if (p == null) {
                // The implicit transfer-task partner carries no admission fields, so there is nothing to check here.
                if (partner_id.startsWith(IMPLICIT_PARTNER_PREFIX)) return AuthDecision.allow(false);
                return refuse(exchange, partner_id, 403, "the partner is not in the registry in force");
            }
            if (!p.enabled) return refuse(exchange, partner_id, 403, "the partner is disabled");
            // The resolved station must still carry this partner.
            if (!p.station_id.equals(resolution.station().id()))
                return refuse(exchange, partner_id, 403, "the partner moved to another station");
            As2V2Exchange v2x = exchange instanceof As2V2Exchange ? (As2V2Exchange)exchange : null;

            boolean has_strong = false;

            // --- allowed_ports: the compared identity is the port scope the connection arrived on ---
            stage = "port";
            if (p.allowed_ports != null && p.allowed_ports.size() > 0) {
                String scope = v2x == null ? null : v2x.portScope();
                if (scope == null || !listed(p.allowed_ports, scope))
                    return refuse(exchange, partner_id, 403, "port " + As2V2Log.clean(scope) + " is not in allowed_ports");
            }

            // --- ip_allow: every entry must be an IP literal (a malformed one must not become an allow), then the address is
            // matched with Common.check_ip. Only a list without an all-allow entry counts as a strong control. ---
            stage = "ip";
            if (p.ip_allow != null && p.ip_allow.size() > 0) {
                if (!literalsOnly(p.ip_allow))
                    return refuse(exchange, partner_id, 403, "ip_allow holds an entry that is not an IP literal");
                String ip = exchange.remoteAddress();
                if (ip == null || ip.trim().equals(""))
                    return refuse(exchange, partner_id, 403, "no client address");
                if (!Common.check_ip(p.ip_allow, ip.trim()).equals(""))
                    return refuse(exchange, partner_id, 403, "the address is not allowed by ip_allow");
                if (!anyAllowsAll(p.ip_allow))
                    has_strong = true;
            }

            // --- tls_pins: SHA-256 of the full DER encoding of the peer leaf, compared lowercase-hex to the (normalized) pin-set ---
            stage = "pin";
            if (p.tls_pins != null && p.tls_pins.size() > 0) {
                if (!pinned(exchange.peerCertificates(), p.tls_pins))
                    return refuse(exchange, partner_id, 403, "the TLS client certificate is not pinned");
                has_strong = true;
            }

            // --- basic_user + basic_verifier: refused outright on a connection without TLS; the credential comparison is
            // constant-time over UTF-8 bytes and the PBKDF2 derivation runs under a bounded slot. Neither password nor header is
            // ever logged. ---
            stage = "basic";
            if (p.basic_user != null && !p.basic_user.equals("")) {
                String[] why = new String[]{ "" };
                int code = basic(exchange, v2x, p, why);
                if (code != 0)
                    return refuse(exchange, partner_id, code, why[0]);
                has_strong = true;
            }

            // --- the legacy alias: AS2-To must be the station's AS2 id, or a legacy alias (containing "-_-") that was either
            // verified at the door or maps to this station through the service. ---
            stage = "alias";
            As2V2Registry.Station st = reg.station(p.station_id);
            if (st == null || !st.enabled)
                return refuse(exchange, partner_id, 403, "the station is not enabled in the registry in force");
            String as2_to = requestAs2To(exchange);
            if (as2_to == null)
                return refuse(exchange, partner_id, 403, "AS2-To is unreadable");
            if (!as2_to.equals(st.as2_id)) {
                boolean door_verified = v2x != null && "alias".equals(v2x.claim());
                if (as2_to.indexOf("-_-") < 0
                        || (!door_verified && !st.id.equals(svc.aliasStation(as2_to))))
                    return refuse(exchange, partner_id, 403, "the legacy alias was not verified");
            }

            return AuthDecision.allow(has_strong);
        }
        catch (Exception e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            // A fault in the basic or alias stage logs only the exception class, since its message may carry credential
            // or header content.
            boolean refused_as_credential = stage.equals("basic") || stage.equals("alias");
            As2V2Log.log(1, "pre-body auth: partner " + As2V2Log.clean(partner_id) + ": the " + stage + " check failed: "
                    + e.getClass().getName() + (refused_as_credential ? "" : ": " + As2V2Log.clean(e.getMessage())));
            return AuthDecision.reject(403);
        }
    }

    private AuthDecision refuse(As2Exchange exchange, String partner_id, int status, String reason) {
        String ip = null;
        try { ip = exchange.remoteAddress(); } catch (RuntimeException e) { /* no address available; log without it */ }
        As2V2Log.log(1, "pre-body auth: partner " + As2V2Log.clean(partner_id) + " from "
                + As2V2Log.clean(ip) + " refused (" + status + "): " + reason);
        return AuthDecision.reject(status);
    }

    // ==== The credential comparison ===============================================================================

    /** Returns 0 when the Basic credential verifies, else the status to refuse with: 403 on a connection without TLS, for a
     * verifier of the wrong shape, or when no PBKDF2 slot opened; 401 for a missing header, and 401 for a repeated, malformed
     * or wrong credential, which is also recorded as a credential failure for the peer. */
    private int basic(As2Exchange exchange, As2V2Exchange v2x, As2V2Registry.Partner p, String[] why) {
        if (!exchange.secure()) {
            why[0] = "Basic is refused on a connection without TLS";
            return 403;
        }
        String verifier = p.basic_verifier == null ? "" : p.basic_verifier.trim();
        if (!verifierShape(verifier)) {
            why[0] = "basic_verifier is not a PBKDF2SHA256: verifier";
            return 403;
        }
        HttpHeaders headers = exchange.headers();
        List values = headers == null ? null : headers.getAll("Authorization");
        if (values != null && values.size() > 1) {
            why[0] = "repeated Authorization header";
            return wrongCredentials(exchange);
        }
        String header = v2x != null ? v2x.authorization()
                : (values == null || values.size() == 0 ? null : (String)values.get(0));
        if (header == null || header.trim().equals("")) {
            why[0] = "no Authorization header";
            return 401;
        }
        String[] credentials = parseBasic(header);
        if (credentials == null) {
            why[0] = "the Authorization header is not valid Basic credentials";
            return wrongCredentials(exchange);
        }
        // Both the user comparison and the password derivation always run before either result is used.
        boolean user_ok = MessageDigest.isEqual(credentials[0].getBytes(StandardCharsets.UTF_8),
                p.basic_user.getBytes(StandardCharsets.UTF_8));
        Boolean password_ok = verifyPassword(credentials[1], verifier);
        credentials[1] = null; // the password scope ends here; the gate logs neither value
        if (password_ok == null) {
            // No PBKDF2 slot: flag the capacity refusal for takeCapacityRefusal()
            why[0] = "no PBKDF2 slot within " + PBKDF2_WAIT_SECS + " seconds (or the server is not running)";
            capacity_refusal.set(Boolean.TRUE);
            return 403;
        }
        if (user_ok && password_ok.booleanValue())
            return 0;
        why[0] = !user_ok ? "wrong Basic user" : "wrong Basic password";
        return wrongCredentials(exchange);
    }

    /** Records one wrong-credential strike for the peer address and returns 401. */
    private int wrongCredentials(As2Exchange exchange) {
        try {
            String ip = exchange.remoteAddress();
            if (ip != null && !ip.trim().equals("")) {
                svc.metrics().credentialFailure(ip.trim());
                svc.throttle().failure(ip.trim());
            }
        }
        catch (Throwable t) { /* a metrics failure must not change the refusal */ }
        return 401;
    }

    /** Basic credential extraction: the "Basic" scheme matched case-insensitively and followed by a space, the token decoded
     * with the basic Base64 decoder, the result required to be valid UTF-8, and the first colon splitting user from password
     * (the password may contain colons and is kept verbatim). Returns null for anything else. Never logs. */
    static String[] parseBasic(String header) {
        if (header == null) return null;
        String h = header.trim();
        if (h.length() < 7 || h.length() > MAX_AUTHORIZATION_CHARS) return null;
        if (!h.regionMatches(true, 0, "Basic", 0, 5) || h.charAt(5) != ' ') return null;
        int i = 5;
        while (i < h.length() && h.charAt(i) == ' ') i++;
        String token = h.substring(i);
        if (token.equals("")) return null;
        byte[] raw = null;
        try {
            raw = Base64.getDecoder().decode(token);
            CharBuffer credentials = StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(raw));
            String text = credentials.toString();
            int colon = text.indexOf(':');
            if (colon < 0) return null; // no colon: not a user/password pair
            return new String[]{ text.substring(0, colon), text.substring(colon + 1) };
        }
        catch (IllegalArgumentException e) {
            return null; // not valid Base64
        }
        catch (java.nio.charset.CharacterCodingException e) {
            return null;
        }
        finally {
            if (raw != null) Arrays.fill(raw, (byte)0);
        }
    }

    /** Shape check deciding whether the gate can verify at all: the prefix followed by an even-length hex body of more than 64
     * and at most 1024 characters. */
    static boolean verifierShape(String verifier) {
        if (verifier == null || !verifier.startsWith(VERIFIER_PREFIX)) return false;
        String hex = verifier.substring(VERIFIER_PREFIX.length());
        if (hex.length() <= 64 || hex.length() > 1024 || (hex.length() % 2) != 0) return false;
        for (int x = 0; x < hex.length(); x++)
            if (Character.digit(hex.charAt(x), 16) < 0) return false;
        return true;
    }

    /** Re-derives the stored PBKDF2 verifier from the supplied password through common_code.pbkdf2sha256() and compares the
     * result to the verifier case-insensitively in constant time. Returns true/false when a slot was obtained, and null when
     * none opened within PBKDF2_WAIT_SECS or the server is not running. The slot is held for the derivation only. */
    static Boolean verifyPassword(String plain, String verifier) {
        if (ServerStatus.thisObj == null || ServerStatus.thisObj.common_code == null)
            return null; // no PBKDF2 engine, no possible credential
        boolean got = false;
        try { got = pbkdf2_slots.tryAcquire(PBKDF2_WAIT_SECS, TimeUnit.SECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        if (!got) return null;
        try {
            String derived = ServerStatus.thisObj.common_code.pbkdf2sha256(plain, verifier);
            if (derived == null) return false; // nothing derived — cannot match
            return MessageDigest.isEqual(derived.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8),
                    verifier.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
        }
        finally { pbkdf2_slots.release(); }
    }

    /** The peer-certificate pin check: SHA-256 over the full DER encoding of the leaf (index 0 of the chain), compared
     * lowercase-hex to the normalized pin-set. No certificate never satisfies a pin; an unreadable leaf throws. */
    static boolean pinned(Certificate[] chain, Vector tls_pins) throws Exception {
        if (chain == null || chain.length == 0 || chain[0] == null) return false;
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(chain[0].getEncoded());
        String sha = hex(md.digest());
        for (int x = 0; x < tls_pins.size(); x++) {
            if (sha.equals(normalizePin("" + tls_pins.elementAt(x)))) return true;
        }
        return false;
    }

    /** Normalizes a pin literal for comparison: lowercased, with colons, spaces and tabs removed. */
    static String normalizePin(String pin) {
        StringBuffer sb = new StringBuffer();
        for (int x = 0; x < pin.length(); x++) {
            char c = pin.charAt(x);
            if (c == ':' || c == ' ' || c == '\t') continue;
            sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    }

    /** Lowercase hex of a byte array. */
    static String hex(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int x = 0; x < b.length; x++) {
            sb.append(Character.forDigit((b[x] >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b[x] & 0xf, 16));
        }
        return sb.toString();
    }

    /** The allowed_ports membership test: exact trimmed match of the port scope. */
    static boolean listed(Vector allowed_ports, String scope) {
        String s = scope.trim();
        for (int x = 0; x < allowed_ports.size(); x++) {
            if (s.equals(("" + allowed_ports.elementAt(x)).trim())) return true;
        }
        return false;
    }

    /** Every ip_allow entry must be a Properties row whose start_ip is an IP literal and whose stop_ip is empty or an IP literal. */
    static boolean literalsOnly(Vector ip_allow) {
        for (int x = 0; x < ip_allow.size(); x++) {
            Object o = ip_allow.elementAt(x);
            if (!(o instanceof Properties)) return false;
            Properties entry = (Properties)o;
            if (!ipLiteral(entry.getProperty("start_ip", ""))) return false;
            String stop = entry.getProperty("stop_ip", "");
            if (!stop.equals("") && !ipLiteral(stop)) return false;
        }
        return true;
    }

    /** True if some allow entry (type "A") spans the whole address space: every start byte 0x00 and every stop byte 0xFF at
     * the same width. Covers IPv4 and IPv6. Called only after literalsOnly() has validated the entries. */
    static boolean anyAllowsAll(Vector ip_allow) {
        for (int x = 0; x < ip_allow.size(); x++) {
            Properties entry = (Properties)ip_allow.elementAt(x);
            if (entry.getProperty("type", "A").equals("A")) {
                String start = entry.getProperty("start_ip", "");
                String stop = entry.getProperty("stop_ip", "");
                byte[] a = literalBytes(start);
                byte[] b = literalBytes(stop.equals("") ? start : stop);
                if (a == null || b == null || a.length != b.length) continue;
                boolean all = true;
                int y = 0;
                for (; y < a.length && all; y++)
                    all = a[y] == 0 && b[y] == (byte)0xff;
                if (all) return true;
            }
        }
        return false;
    }

    /** Raw bytes of a validated literal for the all-allow comparison only (Common.check_ip does the matching). */
    static byte[] literalBytes(String s) {
        if (!ipLiteral(s)) return null;
        try {
            if (s.indexOf(':') >= 0) return InetAddress.getByName(s).getAddress(); // literal + colons: no resolver involved
            String[] parts = s.split("\\.", -1); // the ipLiteral()-validated shape cannot throw below
            byte[] b = new byte[4];
            for (int x = 0; x < 4; x++) b[x] = (byte)Integer.parseInt(parts[x]);
            return b;
        }
        catch (Exception e) { return null; }
    }

    /** An ASCII hex digit — the only letters an IPv6 literal may carry here, so InetAddress.getByName never gets a name to
     * resolve through ipLiteral(). */
    static boolean asciiHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    /** The accepted ip_allow literal shape: an IPv4 literal (four dot-separated decimal octets 0..255) or, when it contains a
     * colon, a string of ASCII hex digits, colons and dots starting with a hex digit or a colon. */
    static boolean ipLiteral(String s) {
        if (s == null || s.equals("")) return false;
        if (s.indexOf(':') >= 0) {
            if (!asciiHex(s.charAt(0)) && s.charAt(0) != ':') return false;
            for (int x = 0; x < s.length(); x++) {
                char c = s.charAt(x);
                if (!asciiHex(c) && c != ':' && c != '.') return false;
            }
            return true;
        }
        String[] parts = s.split("\\.", -1);
        if (parts.length != 4) return false;
        for (int x = 0; x < parts.length; x++) {
            if (parts[x].length() == 0 || parts[x].length() > 3) return false;
            for (int y = 0; y < parts[x].length(); y++)
                if (parts[x].charAt(y) < '0' || parts[x].charAt(y) > '9') return false;
            if (Integer.parseInt(parts[x]) > 255) return false;
        }
        return true;
    }

    // ==== The AS2-To alias verification ===========================================================================

    /** The exchange's AS2-To, parsed leniently, or null if it cannot be read. */
    static String requestAs2To(As2Exchange exchange) {
        try {
            HttpHeaders h = exchange.headers();
            return h == null ? null : As2Ids.parseLenient(h.get("AS2-To"));
        }
        catch (Exception e) {
            return null;
        }
    }
}
