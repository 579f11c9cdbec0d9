package com.branevik.utils.kerberos;

/**
 * Turns Kerberos failures into messages an operator can act on. The JDK's
 * wording ("Checksum failed", "No supported default etypes", "Failed to find
 * any Kerberos tgt") says little about the cause, so each report adds a hint.
 *
 * <p>The Kerberos error code in the message is checked first, then the message
 * text and the JDK's major GSS code.</p>
 */
public final class KerberosErrors {

    private static final java.util.regex.Pattern CODE = java.util.regex.Pattern.compile("\\((\\d{1,2})\\)");

    private KerberosErrors() { }

    /**
     * The Kerberos error code in {@code t} or anywhere in its causes, or 0 if
     * there is none: the JDK writes it into the message and nothing richer is
     * exposed. Where a message carries more than one code the last one is used.
     */
    public static int krbCode(Throwable t) {
        for (Throwable x = t; x != null; x = x.getCause()) {
            String m = x.getMessage();
            if (m == null)
                continue;
            java.util.regex.Matcher mt = CODE.matcher(m);
            int code = 0;
            while (mt.find())
                code = Integer.parseInt(mt.group(1));
            if (code > 0 && code < 100)
                return code;
            if (x.getCause() == x)
                break;
        }
        return 0;
    }

    /**
     * True when the principal, the account, the password or the key is at fault
     * (unknown principal, revoked account, expired or wrong password, checksum
     * mismatch), so retrying with the same credentials will not help.
     */
    public static boolean isCredentialError(Throwable t) {
        int code = krbCode(t);
        return code == 6 || code == 18 || code == 23 || code == 24
                || chain(t).toLowerCase(java.util.Locale.ROOT).contains("checksum failed");
    }

    /**
     * True when the server refused the login itself: a 401, or a 403 whose
     * reason or body names one of the Kerberos answers a 403 can carry. A 403
     * from an application's own authorisation matches nothing here and is left
     * alone.
     */
    public static boolean isRefusal(int status, String reason, String body) {
        if (status == 401)
            return true;
        if (status != 403)
            return false;
        String text = ((reason == null ? "" : reason) + " " + (body == null ? "" : body))
                .toLowerCase(java.util.Locale.ROOT);
        return text.contains("gssexception") || text.contains("checksum failed") || text.contains("replay")
                || text.contains("clock skew") || text.contains("server not found")
                || text.contains("defective token") || text.contains("kerberos");
    }

    /** What a failure means, for the message an operator is shown. */
    public static String explain(Throwable t) {
        if (t == null)
            return "";
        String all = chain(t);
        String lower = all.toLowerCase(java.util.Locale.ROOT);
        int code = krbCode(t);

        String hint = null;
        switch (code) {
        case 31: // KRB_AP_ERR_BAD_INTEGRITY
            hint = t instanceof javax.security.auth.login.LoginException
                    ? "wrong password, or a keytab with the wrong key: the KDC's answer could not be decrypted"
                    : "the server's keytab does not match its service principal (Checksum failed)";
            break;
        case 14: // KDC_ERR_ETYPE_NOSUPP
            hint = "the account has no key of a type the JDK allows (no AES keys; RC4 and DES are off)";
            break;
        case 6: // KDC_ERR_C_PRINCIPAL_UNKNOWN
            hint = "the principal or its realm is wrong (check the user name, user_realm, kerberos_principal)";
            break;
        case 7: // KDC_ERR_S_PRINCIPAL_UNKNOWN
            hint = "the service principal is not registered in the KDC: the SPN, reverse DNS or a CNAME does not match (set kerberos_service_principal)";
            break;
        case 68: // KDC_ERR_WRONG_REALM
            hint = "the realm is wrong: check [domain_realm] in krb5.conf";
            break;
        case 41: // KRB_AP_ERR_MODIFIED
            hint = "the realm's case does not match (realms are upper case)";
            break;
        case 32: // KRB_AP_ERR_TKT_EXPIRED
            hint = "the ticket expired; BraneVik logs in again";
            break;
        case 37: // KRB_AP_ERR_SKEW
            hint = "the clocks of this server and the KDC are more than 5 minutes apart: fix NTP";
            break;
        case 38: // KRB_AP_ERR_BADADDR
            hint = "the ticket's address does not match (NAT or a DMZ route): set noaddresses = true in krb5.conf";
            break;
        case 34: // KRB_AP_ERR_REPEAT
            hint = "the server saw this ticket before (replay), or the clocks differ";
            break;
        case 18: // KDC_ERR_CLIENT_REVOKED
            hint = "the account is disabled or locked out";
            break;
        case 23: // KDC_ERR_KEY_EXPIRED
            hint = "the password has expired";
            break;
        case 24: // KDC_ERR_PREAUTH_FAILED
            hint = "wrong password, or a keytab with the wrong key version or salt";
            break;
        default:
            break;
        }

        if (hint == null) {
            if (t instanceof javax.security.auth.login.LoginException && lower.contains("checksum failed")) {
                // The JDK's own name for a keytab whose key does not decrypt it
                hint = "wrong password, or a keytab with the wrong key: the KDC's answer could not be decrypted";
            } else if (lower.contains("cannot locate default realm")) {
                hint = "no default realm: krb5.conf is missing or kerberos_config points at the wrong file";
            } else if (lower.contains("cannot contact any kdc") || lower.contains("receive timed out")
                    || lower.contains("cannot get kdc") || lower.contains("connection refused")) {
                hint = "the KDC cannot be reached from this server (if UDP is blocked, set udp_preference_limit = 1)";
            } else if (lower.contains("unable to obtain password")) {
                hint = "no password, or the keytab is missing, unreadable or lacks the principal";
            } else if (lower.contains("no supported default etypes")
                    || lower.contains("no supported encryption types")) {
                hint = "no key of an allowed encryption type (AES); RC4 and DES are off in the JDK";
            } else if (lower.contains("failed to find any kerberos tgt") || majorOf(t) == 13) {
                hint = "there is no Kerberos ticket: the login is missing or expired";
            } else if (majorOf(t) == 10) {
                hint = "the server sent a malformed Kerberos token";
            } else if (t instanceof NoClassDefFoundError || lower.contains("krb5loginmodule")) {
                hint = "this Java runtime lacks the jdk.security.auth module";
            }
        }

        String msg = t.getMessage() == null ? t.toString() : t.getMessage();
        return hint == null ? msg : msg + " - " + hint;
    }

    /** The JDK's major GSS code, so a message can be matched that has no Kerberos number in it. */
    private static int majorOf(Throwable t) {
        for (Throwable x = t; x != null; x = x.getCause()) {
            if (x instanceof org.ietf.jgss.GSSException)
                return ((org.ietf.jgss.GSSException) x).getMajor();
            if (x.getCause() == x)
                break;
        }
        return 0;
    }

    private static String chain(Throwable t) {
        StringBuilder sb = new StringBuilder();
        for (Throwable x = t; x != null; x = x.getCause()) {
            sb.append(x).append(' ');
            if (x.getCause() == x)
                break;
        }
        return sb.toString();
    }
}
