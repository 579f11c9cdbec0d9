package com.branevik.utils.mail;

import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.Properties;

/**
 * CrushUtils mail - javax.mail.Session clone.
 * <p>
 * Holds mail properties, the (optional) Authenticator and the debug output
 * stream, and creates Store and Transport providers by protocol.
 * <p>
 * {@link #builtIn(String)} names the IMAP, SMTP and POP3 providers
 * (<code>com.branevik.utils.mail.imap.*</code>,
 * <code>com.branevik.utils.mail.smtp.*</code>,
 * <code>com.branevik.utils.mail.pop3.*</code>). They are referenced by fully
 * qualified name and loaded reflectively.
 */
public final class Session {
    private static Session defaultSession;

    private final Properties props;
    private final Authenticator authenticator;
    private boolean debug;
    private PrintStream out;

    private Session(Properties props, Authenticator authenticator) {
        this.props = props == null ? new Properties() : props;
        this.authenticator = authenticator;
        if (Boolean.parseBoolean(this.props.getProperty("mail.debug"))) {
            debug = true;
            getDebugOut().println("DEBUG: CrushUtils mail");
        }
    }

    /**
     * Obtain an unshared Session. Every call returns a new Session object.
     *
     * @param props
     *            Properties object used by this Session. May be {@code null},
     *            in which case an empty Properties object is used.
     * @param authenticator
     *            Authenticator to be used by the Store and Transport
     *            implementations to collect authentication information when
     *            needed. May be {@code null}.
     * @return a new Session
     */
    public static Session getInstance(Properties props, Authenticator authenticator) {
        return new Session(props, authenticator);
    }

    /**
     * Obtain an unshared Session with no Authenticator, see
     * {@link #getInstance(Properties, Authenticator)}.
     */
    public static Session getInstance(Properties props) {
        return new Session(props, null);
    }

    /**
     * Create, if it doesn't already exist, and return the default Session. If
     * a Properties object is supplied in later calls, it is ignored and the
     * default Session is returned. A later call with a different Authenticator
     * is only allowed when both Authenticators share the same ClassLoader.
     */
    public static synchronized Session getDefaultInstance(Properties props, Authenticator authenticator) {
        if (defaultSession == null) {
            defaultSession = new Session(props, authenticator);
        } else if (defaultSession.authenticator != authenticator) {
            boolean sameLoader = defaultSession.authenticator != null && authenticator != null
                    && defaultSession.authenticator.getClass().getClassLoader() == authenticator.getClass()
                    .getClassLoader();
            if (!sameLoader)
                throw new SecurityException("Access to default session denied");
        }
        return defaultSession;
    }

    /** The default Session, see {@link #getDefaultInstance(Properties, Authenticator)}. */
    public static Session getDefaultInstance(Properties props) {
        return getDefaultInstance(props, null);
    }

    /** Set the debug mode for this Session. */
    public synchronized void setDebug(boolean debug) {
        this.debug = debug;
        if (debug)
            getDebugOut().println("DEBUG: setDebug: CrushUtils mail");
    }

    /** Get the debug mode for this Session. */
    public synchronized boolean getDebug() {
        return debug;
    }

    /** Set the debug output stream for this Session. */
    public synchronized void setDebugOut(PrintStream out) {
        this.out = out;
    }

    /** Get the debug output stream for this Session. */
    public synchronized PrintStream getDebugOut() {
        return out == null ? System.out : out;
    }

    /** Get the default Store from this session. */
    public Store getStore() throws NoSuchProviderException {
        return getStore(getProperty("mail.store.protocol"));
    }

    /** Get a Store object that implements the specified protocol. */
    public Store getStore(String protocol) throws NoSuchProviderException {
        return (Store) provider(protocol, Store.class);
    }

    /** Get the default Transport from this session. */
    public Transport getTransport() throws NoSuchProviderException {
        String protocol = getProperty("mail.transport.protocol");
        return getTransport(protocol == null ? "smtp" : protocol);
    }

    /** Get a Transport object that implements the specified protocol. */
    public Transport getTransport(String protocol) throws NoSuchProviderException {
        return (Transport) provider(protocol, Transport.class);
    }

    /** Get a Transport object that can transport a message of a given type. */
    public Transport getTransport(Address address) throws NoSuchProviderException {
        String type = address.getType();
        String protocol = getProperty("mail.transport.protocol." + type);
        if (protocol == null && "rfc822".equals(type))
            protocol = "smtp";
        if (protocol == null)
            throw new NoSuchProviderException("No provider for Address type: " + type);
        return getTransport(protocol);
    }

    /** Request a PasswordAuthentication from the Authenticator, if any. */
    public PasswordAuthentication requestPasswordAuthentication(InetAddress addr, int port, String protocol,
                                                                String prompt, String defaultUserName) {
        if (authenticator == null)
            return null;
        return authenticator.requestPasswordAuthentication(addr, port, protocol, prompt, defaultUserName);
    }

    /** Return the Properties object associated with this Session. */
    public Properties getProperties() {
        return props;
    }

    /** Return the value of a property. */
    public String getProperty(String name) {
        return props.getProperty(name);
    }

    /**
     * The fully qualified name and store flag for each built in protocol.
     *
     * @return <code>{ class name, isStore }</code>, or {@code null}
     */
    private static Object[] builtIn(String protocol) {
        if ("smtp".equals(protocol) || "smtps".equals(protocol))
            return new Object[]{"com.branevik.utils.mail.smtp.SMTPTransport", Boolean.FALSE};
        if ("imap".equals(protocol))
            return new Object[]{"com.branevik.utils.mail.imap.IMAPStore", Boolean.TRUE};
        if ("imaps".equals(protocol))
            return new Object[]{"com.branevik.utils.mail.imap.IMAPSSLStore", Boolean.TRUE};
        if ("pop3".equals(protocol))
            return new Object[]{"com.branevik.utils.mail.pop3.POP3Store", Boolean.TRUE};
        if ("pop3s".equals(protocol))
            return new Object[]{"com.branevik.utils.mail.pop3.POP3SSLStore", Boolean.TRUE};
        return null;
    }

    /** Create a provider of the requested <code>category</code>. */
    private Object provider(String protocol, Class<?> category) throws NoSuchProviderException {
        if (protocol == null || protocol.length() == 0)
            throw new NoSuchProviderException("Invalid protocol: null");
        String className = getProperty("mail." + protocol + ".class");
        if (className == null) {
            Object[] builtin = builtIn(protocol);
            if (builtin == null) {
                throw new NoSuchProviderException("No provider for " + protocol);
            }
            if (((Boolean) builtin[1]).booleanValue() != (category == Store.class)) {
                throw new NoSuchProviderException("invalid provider");
            }
            className = (String) builtin[0];
        }
        Class<?> c = load(className);
        if (c == null)
            throw new NoSuchProviderException("No provider for " + protocol);
        if (!category.isAssignableFrom(c)) {
            throw new NoSuchProviderException("invalid provider");
        }
        if (debug)
            getDebugOut().println("DEBUG: getProvider() returning " + className + " (" + protocol + ")");
        try {
            Constructor<?> ctor = c.getConstructor(Session.class, String.class);
            return ctor.newInstance(this, protocol);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            throw new NoSuchProviderException(protocol, t instanceof Exception ? (Exception) t : e);
        } catch (ReflectiveOperationException e) {
            throw new NoSuchProviderException(protocol, e);
        }
    }

    /** Load a protocol implementation class by name. */
    private static Class<?> load(String className) {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) {
            try {
                return Class.forName(className, true, context);
            } catch (ClassNotFoundException | LinkageError ex) {
                // fall through to the defining class loader below
            }
        }
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException | LinkageError ex) {
            return null;
        }
    }
}
