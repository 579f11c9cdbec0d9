package com.branevik.utils.mail.net;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS socket factory policy for the mail transports. It decides which SSLSocketFactory a
 * connection uses from the ssl.* properties, layers TLS over a plain socket, and applies the
 * ssl.protocols / ssl.ciphersuites / ssl.checkserveridentity / ssl.trust settings. When ssl.trust
 * is set, a trust-all context accepts any certificate chain and ssl.trust limits the hosts.
 */
final class Tls {

    private Tls() {
    }

    /** A chosen SSLSocketFactory plus a short description, for configuration logging. */
    static final class Choice {

        final SSLSocketFactory factory;
        final String description;

        Choice(SSLSocketFactory factory, String description) {
            this.factory = factory;
            this.description = description;
        }
    }

    /**
     * Chooses the SSLSocketFactory a connection should use: a trust-all factory when ssl.trust is
     * set, otherwise the ssl.socketFactory instance, otherwise an {@code ssl.socketFactory.class}
     * name, otherwise the default SSL socket factory (endpoint identification is applied by
     * {@link #configure}, not by swapping the context).
     */
    static Choice factory(MailProperties props) {
        if (props.getString("ssl.trust") != null) {
            SSLSocketFactory f = trustAllFactory();
            return new Choice(f, "SSL socket factory instance " + f);
        }
        Object o = props.getObject("ssl.socketFactory");
        if (o instanceof SSLSocketFactory) {
            return new Choice((SSLSocketFactory) o, "SSL socket factory instance " + o);
        }
        if (o != null) {
            props.debug("ignoring " + props.key("ssl.socketFactory")
                    + ", not an SSLSocketFactory: " + o.getClass().getName());
        }
        String name = props.getString("ssl.socketFactory.class");
        if (name != null && name.trim().length() > 0) {
            SSLSocketFactory f = sslFactoryClass(props, name.trim());
            if (f != null) {
                return new Choice(f, "SSL socket factory class " + name.trim());
            }
        }
        return new Choice((SSLSocketFactory) SSLSocketFactory.getDefault(), "default SSL socket factory");
    }

    /**
     * Applies ssl.trust to a given SSLSocketFactory: when it is set, returns the trust-all
     * factory, otherwise the factory unchanged.
     */
    static SSLSocketFactory factory(MailProperties props, SSLSocketFactory socketFactory) {
        return props.getString("ssl.trust") != null ? trustAllFactory() : socketFactory;
    }

    /** Resolves ssl.socketFactory.class by invoking its static getDefault() (or no-arg constructor). */
    private static SSLSocketFactory sslFactoryClass(MailProperties props, String name) {
        final Class<?> c;
        try {
            c = load(name, false);
        } catch (ClassNotFoundException e) {
            props.debug("ignoring " + props.key("ssl.socketFactory.class") + " " + name + ": " + e);
            return null;
        }
        if (!SSLSocketFactory.class.isAssignableFrom(c)) {
            // not an SSLSocketFactory: default TLS follows ssl.trust / ssl.checkserveridentity
            props.debug("not using " + name
                    + " (not an SSLSocketFactory), TLS follows ssl.trust and ssl.checkserveridentity");
            return null;
        }
        try {
            Object f = instance(c);
            if (f instanceof SSLSocketFactory) {
                return (SSLSocketFactory) f;
            }
            props.debug("ignoring " + name + ": getDefault() did not return an SSLSocketFactory");
        } catch (Exception e) {
            props.debug("ignoring " + name + ": " + e);
        }
        return null;
    }

    /** Creates an instance of a generic socket-factory class name ({@code getDefault()} or no-arg). */
    static SocketFactory socketFactoryClass(String name) throws Exception {
        Object f = instance(load(name, true));
        if (!(f instanceof SocketFactory)) {
            throw new IOException(name + " is not a javax.net.SocketFactory");
        }
        return (SocketFactory) f;
    }

    private static Class<?> load(String name, boolean initialize) throws ClassNotFoundException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl != null) {
            try {
                return Class.forName(name, initialize, cl);
            } catch (ClassNotFoundException e) {
                // fall through to our own loader
            }
        }
        return Class.forName(name, initialize, Tls.class.getClassLoader());
    }

    private static Object instance(Class<?> c) throws Exception {
        try {
            Method m = c.getMethod("getDefault");
            if (Modifier.isStatic(m.getModifiers())) {
                return m.invoke(null);
            }
        } catch (NoSuchMethodException e) {
            // no static getDefault: fall through to a no-arg constructor
        } catch (InvocationTargetException e) {
            throw (e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
        }
        return c.getConstructor().newInstance();
    }

    /**
     * Layers TLS over an existing socket to host:port with the given factory, applies the
     * protocol/cipher/hostname policy, handshakes, and enforces ssl.trust.
     */
    static SSLSocket layer(Socket socket, SSLSocketFactory f, MailProperties props, String host,
            int port) throws IOException {
        Socket s = f.createSocket(socket, host, port, true);
        if (!(s instanceof SSLSocket)) {
            throw new IOException("SSL socket factory " + f + " did not make an SSLSocket");
        }
        SSLSocket ssl = (SSLSocket) s;
        configure(ssl, props);
        ssl.startHandshake();
        checkTrusted(props, host);
        return ssl;
    }

    /**
     * Applies protocol, cipher, and hostname policy to an SSLSocket before its handshake.
     * ssl.protocols / ssl.ciphersuites override the defaults; otherwise protocols starting with
     * "SSL" are removed from the enabled ones. ssl.checkserveridentity (default on) enables
     * endpoint identification.
     */
    static void configure(SSLSocket ssl, MailProperties props) {
        String protocols = props.getString("ssl.protocols");
        if (protocols != null) {
            ssl.setEnabledProtocols(split(protocols));
        } else {
            String[] enabled = ssl.getEnabledProtocols();
            List<String> keep = new ArrayList<>();
            for (int x = 0; x < enabled.length; x++) {
                if (!enabled[x].startsWith("SSL")) {
                    keep.add(enabled[x]);
                }
            }
            if (keep.size() != enabled.length) {
                ssl.setEnabledProtocols(keep.toArray(new String[keep.size()]));
            }
        }
        String ciphers = props.getString("ssl.ciphersuites");
        if (ciphers != null) {
            ssl.setEnabledCipherSuites(split(ciphers));
        }
        if (props.getBoolean("ssl.checkserveridentity", true)) {
            SSLParameters p = ssl.getSSLParameters();
            p.setEndpointIdentificationAlgorithm("LDAPS");
            ssl.setSSLParameters(p);
        }
    }

    /**
     * Enforces ssl.trust as a whitespace-separated list of exact host names ("*" = all): when set
     * to specific hosts and this host is absent, refuses it.
     */
    static void checkTrusted(MailProperties props, String host) throws IOException {
        String trust = props.getString("ssl.trust");
        if (trust == null || trust.equals("*")) {
            return;
        }
        String[] hosts = trust.split("\\s+");
        for (int x = 0; x < hosts.length; x++) {
            if (hosts[x].equals(host)) {
                return;
            }
        }
        throw new IOException("Server is not trusted: " + host);
    }

    static String[] split(String s) {
        String t = s.trim();
        if (t.length() == 0) {
            return new String[0];
        }
        return t.split("\\s+");
    }

    private static SSLSocketFactory trustAll;

    /** A factory whose context trusts any certificate chain (used when ssl.trust is set). */
    static synchronized SSLSocketFactory trustAllFactory() {
        if (trustAll == null) {
            try {
                SSLContext c = SSLContext.getInstance("TLS");
                c.init(null, new TrustManager[] {new TrustAll()}, null);
                trustAll = c.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("cannot set up TLS: " + e, e);
            }
        }
        return trustAll;
    }

    private static final class TrustAll implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
