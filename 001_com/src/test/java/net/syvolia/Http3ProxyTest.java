package net.syvolia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.sydavik.conn.QuicClient;
import net.sydavik.conn.QuicConfig;
import net.sydavik.conn.QuicConnection;
import net.sydavik.crypto.PacketKeys;
import net.sydavik.frame.Frame;
import net.sydavik.packet.EncryptionLevel;
import net.sydavik.stream.FlowController;
import net.sydavik.stream.QuicStream;
import net.sydavik.tls.CipherSuite;
import net.sydavik.tls.TlsConfig;
import net.sydavik.util.ByteReader;
import net.sydavik.util.ByteWriter;
import net.vellano.Http3Frame;
import net.vellano.HttpMessage;
import net.vellano.qpack.Qpack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A GET over HTTP/3, from the tree's own QuicClient through Http3Proxy to an HTTP/1.1 upstream. */
public class Http3ProxyTest {

    @TempDir
    Path dir;

    Path keystore() throws Exception {
        Path p12 = dir.resolve("proxy.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", p12.toString(), "-storetype", "PKCS12", "-storepass", "secret",
                "-alias", "proxy", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        return p12;
    }

    @Test
    void getIsRelayedToTheUpstream() throws Exception {
        Path p12 = keystore();

        byte[] body = new byte[100_000];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 31);
        }
        List<String> seen = new ArrayList<>();
        HttpServer upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " host="
                    + exchange.getRequestHeaders().getFirst("Host") + " xff="
                    + exchange.getRequestHeaders().getFirst("X-Forwarded-For"));
            exchange.sendResponseHeaders(200, 0); // chunked
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        upstream.start();

        ProxyConfig config = new ProxyConfig()
                .listenAddress(new InetSocketAddress("127.0.0.1", 0))
                .upstream("http://127.0.0.1:" + upstream.getAddress().getPort())
                .keystore(p12, "secret".toCharArray(), "secret".toCharArray(), "proxy", "PKCS12")
                .forwardClientAddress(true)
                .daemon(true);
        KeyStore trust = trust(config);

        try (Http3Proxy proxy = new Http3Proxy(config)) {
            proxy.start();
            Map.Entry<HttpMessage, byte[]> response = get(proxy.localAddress(), trust,
                    HttpMessage.request("GET", "https", "localhost", "/files/a.bin").addHeader("x-forwarded-for", "10.9.9.9"));
            HttpMessage head = response.getKey();
            byte[] data = response.getValue();
            assertEquals(200, head.status());
            assertArrayEquals(body, data);
            assertEquals(List.of("GET /files/a.bin host=localhost xff=127.0.0.1"), seen);
        } finally {
            upstream.stop(0);
        }
    }

    @Test
    void afterAnUpstreamRestartTheRetryConnectsFresh() throws Exception {
        // two requests held until both arrive leave two upstream connections in the pool
        CountDownLatch both = new CountDownLatch(2);
        HttpHandler handler = exchange -> {
            both.countDown();
            try {
                both.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        };
        HttpServer upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.setExecutor(Executors.newCachedThreadPool());
        upstream.createContext("/", handler);
        upstream.start();
        int port = upstream.getAddress().getPort();
        ProxyConfig config = new ProxyConfig()
                .listenAddress(new InetSocketAddress("127.0.0.1", 0))
                .upstream("http://127.0.0.1:" + port)
                .keystore(keystore(), "secret".toCharArray(), "secret".toCharArray(), "proxy", "PKCS12")
                .daemon(true);
        KeyStore trust = trust(config);
        try (Http3Proxy proxy = new Http3Proxy(config)) {
            proxy.start();
            Callable<Integer> get = () -> get(proxy.localAddress(), trust, HttpMessage.request("GET", "https", "localhost", "/a")).getKey().status();
            Future<Integer> first = Executors.newSingleThreadExecutor().submit(get);
            assertEquals(200, get.call());
            assertEquals(200, first.get(10, TimeUnit.SECONDS));
            // the restart closes both pooled connections: the next request still gets 200
            upstream.stop(0);
            upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            upstream.createContext("/", handler);
            upstream.start();
            assertEquals(200, get.call());
        } finally {
            upstream.stop(0);
        }
    }

    @Test
    void aStreamFrameWithAnExplicitZeroOffsetIsRead() throws Exception {
        // STREAM with OFF and LEN set: stream 0, offset 0 written out, two bytes of data
        Frame.Stream frame = assertInstanceOf(Frame.Stream.class,
                Frame.readAll(new byte[] {0x0e, 0x00, 0x00, 0x02, 'o', 'k'}).get(0));
        assertEquals(0, frame.offset());
        assertArrayEquals("ok".getBytes(StandardCharsets.US_ASCII), frame.data());
    }

    @Test
    void aCorruptedPacketIsDroppedAndDoesNotCloseTheConnection() throws Exception {
        HttpServer upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        upstream.start();
        ProxyConfig config = new ProxyConfig()
                .listenAddress(new InetSocketAddress("127.0.0.1", 0))
                .upstream("http://127.0.0.1:" + upstream.getAddress().getPort())
                .keystore(keystore(), "secret".toCharArray(), "secret".toCharArray(), "proxy", "PKCS12")
                .daemon(true);
        KeyStore trust = trust(config);
        try (Http3Proxy proxy = new Http3Proxy(config);
                DatagramSocket clientSide = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
                DatagramSocket proxySide = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            proxy.start();
            // a relay that flips a reserved bit in the first short-header packet the client sends
            SocketAddress[] client = new SocketAddress[1];
            Thread toProxy = new Thread(() -> {
                try {
                    for (boolean corrupted = false; ; ) {
                        DatagramPacket p = new DatagramPacket(new byte[65_536], 65_536);
                        clientSide.receive(p);
                        client[0] = p.getSocketAddress();
                        if (!corrupted && (p.getData()[0] & 0x80) == 0) {
                            p.getData()[0] ^= 0x08;
                            corrupted = true;
                        }
                        proxySide.send(new DatagramPacket(p.getData(), p.getLength(), proxy.localAddress()));
                    }
                } catch (Exception closed) {
                }
            });
            Thread toClient = new Thread(() -> {
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(new byte[65_536], 65_536);
                        proxySide.receive(p);
                        clientSide.send(new DatagramPacket(p.getData(), p.getLength(), client[0]));
                    }
                } catch (Exception closed) {
                }
            });
            toProxy.setDaemon(true);
            toClient.setDaemon(true);
            toProxy.start();
            toClient.start();
            assertEquals(200, get((InetSocketAddress) clientSide.getLocalSocketAddress(), trust,
                    HttpMessage.request("GET", "https", "localhost", "/a")).getKey().status());
        } finally {
            upstream.stop(0);
        }
    }

    @Test
    void anInitialOfAnUnknownVersionIsAnsweredOnlyInAFullSizeDatagram() throws Exception {
        ProxyConfig config = new ProxyConfig()
                .listenAddress(new InetSocketAddress("127.0.0.1", 0))
                .upstream("http://127.0.0.1:9")
                .keystore(keystore(), "secret".toCharArray(), "secret".toCharArray(), "proxy", "PKCS12")
                .daemon(true);
        try (Http3Proxy proxy = new Http3Proxy(config);
                DatagramSocket client = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            proxy.start();
            client.setSoTimeout(1_000);
            DatagramPacket reply = new DatagramPacket(new byte[1500], 1500);
            client.send(new DatagramPacket(initial(100), 100, proxy.localAddress()));
            assertThrows(SocketTimeoutException.class, () -> client.receive(reply));
            client.send(new DatagramPacket(initial(1200), 1200, proxy.localAddress()));
            client.receive(reply);
            assertEquals(0, new ByteReader(reply.getData(), 1, 4).u32());   // version 0: Version Negotiation
        }
    }

    /** A long-header Initial of an unknown version, with 8-byte connection ids, in a datagram of the given size. */
    private static byte[] initial(int size) {
        ByteWriter w = new ByteWriter(size).u8(0xC0).u32(0x1a2a3a4aL);
        w.u8(8).bytes(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}).u8(8).bytes(new byte[] {8, 7, 6, 5, 4, 3, 2, 1});
        w.varint(0).varint(size - w.position() - 2, 2);
        return w.padTo(size).toByteArray();
    }

    @Test
    void aPacketOfThePreviousKeyPhaseStillOpensAfterThePeerUpdates() throws Exception {
        CipherSuite suite = CipherSuite.TLS_AES_128_GCM_SHA256;
        byte[] secret = new byte[32];
        net.sydavik.conn.KeyStore keys = new net.sydavik.conn.KeyStore(true);
        keys.installSecrets(EncryptionLevel.ONE_RTT, secret, secret, suite);
        PacketKeys first = PacketKeys.derive(suite.hkdf(), suite.aead(), secret);
        byte[] aad = {0x40};
        byte[] late = first.seal(9, aad, "late".getBytes(StandardCharsets.US_ASCII), 0, 4);
        byte[] updated = first.nextKeyPhase().seal(10, aad, "next".getBytes(StandardCharsets.US_ASCII), 0, 4);
        assertEquals("next", new String(keys.readKeysForPhase(true, 10).open(10, aad, updated, 0, updated.length), StandardCharsets.US_ASCII));
        keys.onPeerKeyUpdate(10);
        // packet 9, sent before the update, arrives after it
        assertEquals("late", new String(keys.readKeysForPhase(false, 9).open(9, aad, late, 0, late.length), StandardCharsets.US_ASCII));
    }

    @Test
    void aResetCountsItsFinalSizeAgainstTheConnection() throws Exception {
        FlowController connection = new FlowController("connection receive", 1_000);
        QuicStream stream = new QuicStream(0, true, 1_000, 1_000);
        stream.onStreamFrame(new Frame.Stream(0, 0, new byte[100], false, true), connection);
        stream.onResetStream(new Frame.ResetStream(0, 0, 700), connection);
        assertEquals(700, connection.used());
    }

    @Test
    void turningVerificationOnChecksTheUpstreamCertificate() throws Exception {
        // a TLS origin with a self-signed certificate, which the default trust store does not hold
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(keystore())) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            Thread accept = new Thread(() -> {
                while (true) {
                    try (SSLSocket s = (SSLSocket) server.accept()) {
                        s.startHandshake();
                    } catch (Exception e) {
                        if (server.isClosed()) {
                            return;
                        }
                    }
                }
            });
            accept.setDaemon(true);
            accept.start();
            Upstream origin = Upstream.parse("https://127.0.0.1:" + server.getLocalPort()).verifyCertificate(false);
            origin.connect(5_000, 5_000).socket().close();
            origin.verifyCertificate(true);
            assertThrows(SSLHandshakeException.class, () -> origin.connect(5_000, 5_000));
        }
    }

    /** Sends the request over HTTP/3 with the tree's own QuicClient, trusting the given store: the response's head and body. */
    /** A trust store holding the proxy's certificate. */
    static KeyStore trust(ProxyConfig config) throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("proxy", config.certificateChain().get(0));
        return trust;
    }

    public static Map.Entry<HttpMessage, byte[]> get(InetSocketAddress to, KeyStore trust, HttpMessage message) throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        CompletableFuture<byte[]> done = new CompletableFuture<>();
        long[] requestStream = {-1};
        QuicConfig quic = new QuicConfig().tls(new TlsConfig().alpn("h3").serverName("localhost").trustStore(trust));
        try (QuicClient client = new QuicClient(to, quic, new QuicConnection.Handler() {
            public void onStreamOpened(QuicStream stream) { }
            public void onHandshakeComplete() { }
            public void onClosed(long errorCode, String reason) {
                done.completeExceptionally(new IllegalStateException("closed: " + reason));
            }
            public void onStreamReadable(QuicStream stream) {
                if (stream.id() != requestStream[0]) {
                    return;
                }
                try {
                    byte[] buf = new byte[stream.available()];
                    received.write(buf, 0, stream.read(buf, 0, buf.length));
                    if (stream.isFinReceived() && stream.isReceiveComplete()) {
                        done.complete(received.toByteArray());
                    }
                } catch (Exception e) {
                    done.completeExceptionally(e);
                }
            }
        })) {
            client.connect(5_000);
            client.execute(() -> {
                try {
                    QuicConnection conn = client.connection();
                    ByteWriter control = new ByteWriter(32).varint(0);
                    new Http3Frame.Settings(Map.of(Http3Frame.Settings.QPACK_MAX_TABLE_CAPACITY, 0L)).writeTo(control);
                    conn.openStream(false).write(control.toByteArray());
                    QuicStream request = conn.openStream(true);
                    requestStream[0] = request.id();
                    ByteWriter headers = new ByteWriter(128);
                    new Http3Frame.Headers(Qpack.encode(message.toFields())).writeTo(headers);
                    request.write(headers.toByteArray());
                    request.finish();
                } catch (Exception e) {
                    done.completeExceptionally(e);
                }
            });
            ByteReader r = new ByteReader(done.get(10, TimeUnit.SECONDS));
            HttpMessage head = HttpMessage.fromFields(Qpack.decode(
                    assertInstanceOf(Http3Frame.Headers.class, Http3Frame.read(r, 1 << 20)).encodedFieldSection()), false);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (Http3Frame f; (f = Http3Frame.read(r, 1 << 20)) != null;) {
                data.write(assertInstanceOf(Http3Frame.Data.class, f).payload());
            }
            assertEquals(0, r.remaining());
            return Map.entry(head, data.toByteArray());
        }
    }
}
