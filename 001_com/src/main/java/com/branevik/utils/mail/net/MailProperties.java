package com.branevik.utils.mail.net;

import com.branevik.utils.mail.Session;

import java.io.PrintStream;
import java.util.Locale;
import java.util.Properties;

/**
 * the mail.&lt;protocol&gt;.* settings of a session for one
 * provider, and its debug output. Values may be strings or objects (a socket
 * factory, an Integer).
 */
public class MailProperties {
    private final Session session;
    private final String protocol;
    private final String prefix;

    public MailProperties(Session session, String protocol) {
        this.session = session;
        this.protocol = protocol;
        this.prefix = "mail." + protocol + ".";
    }

    public String getProtocol() {
        return protocol;
    }

    /** The full key of a setting: mail.&lt;protocol&gt;.name. */
    public String key(String name) {
        return prefix + name;
    }

    Object getSessionObject(String fullKey) {
        Properties p = session.getProperties();
        Object o = p.get(fullKey);
        return o != null ? o : p.getProperty(fullKey);
    }

    public Object getObject(String name) {
        return getSessionObject(key(name));
    }

    public String getString(String name) {
        Object o = getObject(name);
        return o instanceof String ? (String) o : null;
    }

    public String getString(String name, String def) {
        String s = getString(name);
        return s != null ? s : def;
    }

    public boolean getBoolean(String name, boolean def) {
        Object o = getObject(name);
        if (o instanceof Boolean)
            return (Boolean) o;
        if (o instanceof String)
            return ((String) o).trim().equalsIgnoreCase("true");
        return def;
    }

    public int getInt(String name, int def) {
        return toInt(getObject(name), def);
    }

    /** An Integer, a number or a numeric string as an int; anything else gives def. */
    public static int toInt(Object o, int def) {
        if (o instanceof Number)
            return ((Number) o).intValue();
        if (o instanceof String) {
            try {
                return Integer.parseInt(((String) o).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public boolean isDebug() {
        return session.getDebug();
    }

    /** Whether credentials may show in the debug output (mail.debug.auth). */
    public boolean isDebugAuth() {
        return Boolean.parseBoolean(session.getProperty("mail.debug.auth"));
    }

    public PrintStream getDebugOut() {
        return session.getDebugOut();
    }

    public String getDebugLabel() {
        return protocol.toUpperCase(Locale.ENGLISH);
    }

    public void debug(String s) {
        if (isDebug())
            getDebugOut().println("DEBUG " + getDebugLabel() + ": " + s);
    }
}
