package com.branevik.utils.mail.net;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

/** the SASL responses the providers send: PLAIN, LOGIN and XOAUTH2, in base64. */
public final class MailSasl {
    /** The session key that carries an OAuth2 access token in place of a password. */
    static final String OAUTH_TOKEN = "mail.sasl.mechanisms.oauth2.oauthToken";

    private MailSasl() {
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** PLAIN: authzid NUL user NUL password. */
    public static String plain(String authzid, String user, String password) {
        return b64((authzid == null ? "" : authzid) + "\0" + user + "\0" + password);
    }

    /** One LOGIN step: the user name or the password. */
    public static String login(String s) {
        return b64(s);
    }

    /** XOAUTH2: user=..^Aauth=Bearer token^A^A. */
    public static String xoauth2(String user, String token) {
        return b64("user=" + user + "\u0001auth=Bearer " + token + "\u0001\u0001");
    }

    /** A server challenge in base64 as text; undecodable input comes back as it is. */
    public static String decode(String s) {
        try {
            return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Whether a space or comma separated list names the mechanism; a null list names none. */
    public static boolean listed(String list, String mech) {
        if (list == null)
            return false;
        for (String m : list.toUpperCase(Locale.ENGLISH).split("[\\s,]+"))
            if (m.equals(mech.toUpperCase(Locale.ENGLISH)))
                return true;
        return false;
    }

    /** The OAuth2 token the session carries, else the password given. */
    public static String oauthToken(MailProperties props, String password) {
        Object t = props.getSessionObject(OAUTH_TOKEN);
        if (t instanceof String && ((String) t).length() > 0)
            return (String) t;
        return password;
    }
}
