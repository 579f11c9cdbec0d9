/*
 * Wraps the embedded HTTP/3 proxy library, so the rest of the package holds a running proxy only
 * as an Object. check reflects over the installed library for every configuration method start
 * relies on and requires embedding level 2 or higher, throwing NoSuchMethodError otherwise. start
 * builds a ProxyConfig for one port and sends admission decisions, upstream socket events and log
 * records back to Http3Ports and the given UpstreamPorts. isRunning and close take the Object that
 * start returned.
 */
package branevik.server.http3;

import branevik.server.daemon.GenericServer;

import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.function.Predicate;

import net.syvolia.Http3Proxy;
import net.syvolia.ProxyConfig;
import net.syvolia.ProxyLog;
import net.syvolia.UpstreamSocketListener;

/**
 * The boundary to the proxy code itself. Everything that touches
 * net.syvolia lives here.
 */
final class Http3PortBridge {
    private Http3PortBridge() {
    }

    /**
     * Fails with a clear message when the installed HTTP3.jar is
     * older than what this build was written against.
     */
    static void check() {
        // getMethod throws for the first absent method; that is converted to NoSuchMethodError, an
        // Error, which a catch of Exception does not take.
        try {
            Http3Proxy.class.getMethod("embeddingLevel");
            ProxyConfig.class.getMethod("log", ProxyLog.class);
            ProxyConfig.class.getMethod("name", String.class);
            ProxyConfig.class.getMethod("daemon", boolean.class);
            ProxyConfig.class.getMethod("admission", java.util.function.Predicate.class);
            ProxyConfig.class.getMethod("upstreamSocketListener", UpstreamSocketListener.class);
            ProxyConfig.class.getMethod("maxUpstreamConnections", int.class);
            ProxyConfig.class.getMethod("forwardClientAddress", boolean.class);
            ProxyConfig.class.getMethod("stripRequestHeaders", String[].class);
            Http3Proxy.class.getMethod("isRunning");
            UpstreamSocketListener.class.getMethod("connected", InetSocketAddress.class, InetSocketAddress.class);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError("HTTP3.jar is older than the embedding API: " + e.getMessage());
        }
        // Level 2 is the lowest accepted; lower levels fail even when every method exists.
        int level = Http3Proxy.embeddingLevel();
        if (level < 2)
            throw new NoSuchMethodError("HTTP3.jar does not bind QUIC connections to the IP they were admitted from (embedding level " + level + ")");
    }

    static Object start(final GenericServer owner, final String name, InetSocketAddress listen, String upstream_url,
            X509Certificate[] chain, PrivateKey key, final Http3Ports.UpstreamPorts upstream) throws Exception {
        ProxyConfig config = new ProxyConfig();
        config.listenAddress(listen);
        config.upstream(upstream_url);
        // The upstream's certificate is not verified.
        config.upstream().verifyCertificate(false);
        config.credentials(Arrays.asList(chain), key);
        config.name(name);
        config.daemon(true);
        // Example: 300000 ms gives five minutes of upstream read time and 10000 ms gives ten
        // seconds before an idle upstream connection closes; at most 64 upstream connections are
        // open, 16 of them idle.
        config.upstreamReadTimeoutMs(300_000);
        config.maxUpstreamConnections(64);
        config.maxIdleUpstreamConnections(16);
        config.upstreamIdleTimeoutMs(10_000);
        config.accessLog(true);
        // Pass each request's real client address on to the upstream.
        config.forwardClientAddress(true);
        // Client-sent x-proxy_ headers must not travel onward from
        // this listener.
        config.stripRequestHeaders("x-proxy_");
        config.log(new CrushLog(name));
        // Each new peer is admitted or refused by Http3Ports.admit, using this port's owner and
        // name.
        config.admission(new java.util.function.Predicate<InetSocketAddress>() {
            public boolean test(InetSocketAddress peer) {
                return Http3Ports.admit(owner, name, peer);
            }
        });
        // Upstream sockets are reported by local port: opening and closed pass only the port, and
        // connected also passes a pair built from both endpoints; events with null endpoints or
        // unresolved addresses are dropped.
        config.upstreamSocketListener(new UpstreamSocketListener() {
            public void opening(InetSocketAddress local) {
                if (local != null)
                    upstream.opening(local.getPort());
            }
            public void connected(InetSocketAddress local, InetSocketAddress remote) {
                if (local != null && remote != null && local.getAddress() != null && remote.getAddress() != null)
                    upstream.connected(local.getPort(), Http3Ports.pair(local.getAddress(), local.getPort(), remote.getAddress(), remote.getPort()));
            }
            public void closed(InetSocketAddress local) {
                if (local != null)
                    upstream.closed(local.getPort());
            }
        });
        Http3Proxy proxy = new Http3Proxy(config);
        // On a RuntimeException or Error, the proxy is closed before the same throwable is
        // rethrown.
        try {
            proxy.start();
        } catch (RuntimeException e) {
            close(proxy);
            throw e;
        } catch (Error e) {
            close(proxy);
            throw e;
        }
        return proxy;
    }

    static boolean isRunning(Object proxy) {
        return ((Http3Proxy)proxy).isRunning();
    }

    /**
     * Failures while closing are logged at level 1 and not rethrown.
     */
    static void close(Object proxy) {
        try {
            ((Http3Proxy)proxy).close();
        } catch (Throwable t) {
            Http3Ports.log(1, "HTTP/3 proxy did not close cleanly: " + t.toString());
        }
    }

    /**
     * Forwards the library's log records to Http3Ports, with the
     * port's name in front.
     */
    static final class CrushLog implements ProxyLog {
        private final String prefix;

        CrushLog(String name) {
            // Example: the name "h3-443" gives the prefix "[h3-443] " on each record.
            this.prefix = "[" + name + "] ";
        }

        public boolean enabled(int level) {
            // Level filtering is left to Http3Ports.
            return Http3Ports.enabled(level);
        }

        public void log(int level, String message) {
            Http3Ports.log(level, prefix + message);
        }

        public void log(int level, String message, Throwable error) {
            Http3Ports.log(level, prefix + message, error);
        }
    }
}
