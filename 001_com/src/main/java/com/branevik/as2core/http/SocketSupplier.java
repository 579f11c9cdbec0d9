package com.branevik.as2core.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens the connection for one request to a URL. The socket it returns is connected and, for
 * https, already past the TLS handshake: the HTTP client speaks HTTP on it and nothing else.
 */
@FunctionalInterface
public interface SocketSupplier {

    /**
     * @param url       the request URL; its scheme, host and port pick the endpoint
     * @param address   the address to connect to, already resolved and vetted, or null to resolve the host
     * @param timeoutMs the connect (and handshake) timeout, 0 for none
     */
    Socket connect(URI url, InetAddress address, int timeoutMs) throws IOException;

    /**
     * Plain TCP for http, and TLS with SNI and host-name verification for https.
     *
     * @param tls the factory for https, or null for the JVM's default trust
     */
    static SocketSupplier direct(SSLSocketFactory tls) {
        return (url, address, timeoutMs) -> {
            String scheme = url.getScheme() == null ? "" : url.getScheme().toLowerCase(Locale.ROOT);
            boolean https = scheme.equals("https");
            if (!https && !scheme.equals("http")) {
                throw new IOException("not an http or https URL: " + url.getScheme());
            }
            String host = url.getHost();
            if (host == null) {
                throw new IOException("the URL has no host");
            }
            if (host.startsWith("[") && host.endsWith("]")) {
                host = host.substring(1, host.length() - 1);
            }
            int port = url.getPort() >= 0 ? url.getPort() : (https ? 443 : 80);
            InetAddress to = address != null ? address : InetAddress.getByName(host);
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(to, port), timeoutMs);
                if (!https) {
                    return s;
                }
                SSLSocketFactory f = tls != null ? tls : (SSLSocketFactory) SSLSocketFactory.getDefault();
                SSLSocket ssl = (SSLSocket) f.createSocket(s, host, port, true);
                SSLParameters p = ssl.getSSLParameters();
                p.setEndpointIdentificationAlgorithm("HTTPS");
                if (!host.contains(":") && !Character.isDigit(host.charAt(host.length() - 1))) {
                    p.setServerNames(List.of(new SNIHostName(host)));
                }
                ssl.setSSLParameters(p);
                ssl.setSoTimeout(timeoutMs);
                ssl.startHandshake();
                ssl.setSoTimeout(0);
                return ssl;
            } catch (IOException | RuntimeException e) {
                try {
                    s.close();
                } catch (IOException suppressed) {
                    e.addSuppressed(suppressed);
                }
                throw e;
            }
        };
    }
}
