package com.branevik.as2core.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branevik.as2core.Failure;
import com.branevik.as2core.cms.enveloped.DecryptionKey;
import com.branevik.as2core.cms.enveloped.Recipient;
import com.branevik.as2core.client.As2Client;
import com.branevik.as2core.client.ClientOptions;
import com.branevik.as2core.client.MdnTrust;
import com.branevik.as2core.client.Outcome;
import com.branevik.as2core.client.SendResult;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.http.HttpHeaders;
import com.branevik.as2core.http.SocketSupplier;
import com.branevik.as2core.msg.Layer;
import com.branevik.as2core.outbound.Compression;
import com.branevik.as2core.outbound.OutboundPackager;
import com.branevik.as2core.outbound.OutboundSettings;
import com.branevik.as2core.outbound.PackagedMessage;
import com.branevik.as2core.outbound.Payload;
import com.branevik.as2core.store.DiskLedger;
import com.branevik.as2core.store.Journal;
import com.branevik.as2core.store.MessageStore;
import com.branevik.as2core.store.Spool;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 1, 7 and 8: a message packaged by OutboundPackager goes over loopback HTTP with As2Client to
 * an As2Endpoint behind a plain server socket, and the sync MDN comes back to be judged. The keys
 * come from openssl, which also checks the MDN signature the endpoint made.
 */
class As2LoopbackTest {

    @TempDir
    Path dir;

    private PrivateKey stationKey;
    private X509Certificate stationCert;
    private PrivateKey partnerKey;
    private X509Certificate partnerCert;
    private final List<byte[]> delivered = new ArrayList<>();
    private ServerSocket server;
    private Thread acceptor;
    private MessageStore store;

    @BeforeEach
    void start() throws Exception {
        stationKey = key("station");
        stationCert = cert("station");
        partnerKey = key("partner");
        partnerCert = cert("partner");

        StationConfig station = new StationConfig("st1", "STATION", List.of(new DecryptionKey(stationCert, stationKey)),
                stationKey, stationCert, null, null, "station.test");
        PartnerConfig partner = PartnerConfig.of("p1", "PARTNER", List.of(partnerCert));
        // As2Endpoint asks with (AS2-To, AS2-From).
        PartnerDirectory directory = (to, from) ->
                to.equals("STATION") && from.equals("PARTNER") ? new Resolution(station, partner) : null;
        store = MessageStore.open(dir.resolve("store"), Journal.Options.defaults());
        Spool spool = new Spool(dir.resolve("spool"));
        As2Endpoint endpoint = new As2Endpoint(EndpointConfig.defaults(), directory, null, store, spool,
                new DiskLedger(dir.resolve("spool"), 0, 0), m -> {
                    synchronized (delivered) {
                        delivered.add(Files.readAllBytes(m.payloads().get(0).file()));
                    }
                }, null, (mdn, r, ip) -> { }, null, null);

        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    endpoint.handle(new SocketExchange(s));
                } catch (IOException closed) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @AfterEach
    void stop() throws Exception {
        server.close();
        acceptor.join(5000);
        store.close();
    }

    @Test
    void signedEncryptedCompressedMessageGetsASignedReceipt() throws Exception {
        byte[] data = "ISA*00*          *00*          *ZZ*PARTNER*ZZ*STATION~\r\nIEA*1*000000001~\r\n"
                .getBytes(StandardCharsets.US_ASCII);
        OutboundSettings settings = OutboundSettings.builder("PARTNER", "STATION")
                .sign(partnerKey, partnerCert, null)
                .encrypt(List.of(Recipient.oaep(stationCert, DigestAlg.SHA256)), null)
                .compression(Compression.BEFORE_SIGNING, 6)
                .build();
        PackagedMessage m = new OutboundPackager(null).packageTo(dir.resolve("out.bin"),
                List.of(Payload.of(data, "order.edi", "application/edi-x12")), settings, null, null);
        assertEquals(List.of(Layer.ENVELOPED, Layer.SIGNED, Layer.COMPRESSED, Layer.DATA), m.layers());

        SendResult r = send(m, MdnTrust.of(List.of(stationCert)));

        assertEquals(Outcome.DELIVERED, r.outcome(), r.detail());
        assertTrue(r.mdn().signed());
        assertTrue(r.mdn().micMatchesAny(m.expectedMics()));
        assertEquals(m.messageId(), r.mdn().originalMessageId());
        // The endpoint answers with the receipt before it hands the message on.
        for (int i = 0; i < 100 && delivered.isEmpty(); i++) Thread.sleep(50);
        synchronized (delivered) {
            assertEquals(1, delivered.size());
            assertArrayEquals(data, delivered.get(0));
        }

        // openssl accepts the receipt's detached signature against the station's certificate.
        Path mdn = dir.resolve("mdn.eml");
        Files.write(mdn, concat(("MIME-Version: 1.0\r\nContent-Type: " + r.rawMdn().contentType() + "\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII), r.rawMdn().body()));
        Process p = new ProcessBuilder("openssl", "cms", "-verify", "-in", mdn.toString(), "-CAfile",
                dir.resolve("station.crt").toString(), "-purpose", "any", "-out", dir.resolve("report").toString())
                .redirectErrorStream(true).start();
        String said = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), said);
        assertTrue(Files.readString(dir.resolve("report")).contains("Disposition: automatic-action/MDN-sent-automatically; processed"));
    }

    @Test
    void unsignedMessageIsRefusedWhenThePartnerMustSign() throws Exception {
        OutboundSettings settings = OutboundSettings.builder("PARTNER", "STATION").build();
        PackagedMessage m = new OutboundPackager(null).packageTo(dir.resolve("out.bin"),
                List.of(Payload.of("unsigned".getBytes(StandardCharsets.US_ASCII), "a.txt", "text/plain")),
                settings, null, null);

        // The endpoint signs no receipt for a message that did not authenticate.
        SendResult r = send(m, MdnTrust.of(List.of(stationCert)).withAcceptUnsignedMdn(true));

        assertEquals(Outcome.REJECTED, r.outcome(), r.detail());
        assertFalse(r.mdn().signed());
        assertEquals(Failure.INSUFFICIENT_SECURITY, r.mdn().disposition().failure());
        assertTrue(delivered.isEmpty());
    }

    private SendResult send(PackagedMessage m, MdnTrust trust) {
        URI url = URI.create("http://127.0.0.1:" + server.getLocalPort() + "/as2");
        return new As2Client(SocketSupplier.direct(null), ClientOptions.defaults())
                .send(m, url, trust);
    }

    // ---- keys from openssl ----

    private PrivateKey key(String name) throws Exception {
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=" + name,
                "-keyout", dir.resolve(name + ".key").toString(), "-out", dir.resolve(name + ".crt").toString());
        String pem = Files.readString(dir.resolve(name + ".key")).replaceAll("-----[A-Z ]+-----|\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
    }

    private X509Certificate cert(String name) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(dir.resolve(name + ".crt"))));
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String said = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), said);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** A plain HTTP/1.1 exchange over an accepted socket: one request, one response, then close. */
    private static final class SocketExchange implements As2Exchange {
        private final Socket socket;
        private final InputStream in;
        private final String method;
        private final String target;
        private final HttpHeaders headers;
        private final long length;

        SocketExchange(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new BufferedInputStream(socket.getInputStream());
            StringBuilder line = new StringBuilder();
            for (int b; (b = in.read()) != '\n'; ) {
                if (b < 0) throw new IOException("no request line");
                if (b != '\r') line.append((char) b);
            }
            String[] parts = line.toString().split(" ");
            method = parts[0];
            target = parts[1];
            headers = HttpHeaders.read(in, 64 * 1024);
            String cl = headers.get("Content-Length");
            length = cl == null ? 0 : Long.parseLong(cl.trim());
        }

        @Override public String method() { return method; }
        @Override public String target() { return target; }
        @Override public HttpHeaders headers() { return headers; }
        @Override
        public InputStream body() {
            try {
                return new ByteArrayInputStream(in.readNBytes((int) length));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override public long contentLength() { return length; }
        @Override public String remoteAddress() { return socket.getInetAddress().getHostAddress(); }

        @Override
        public boolean expectsContinue() {
            return "100-continue".equalsIgnoreCase(headers.get("Expect"));
        }

        @Override
        public void sendContinue() throws IOException {
            socket.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        }

        @Override
        public void respond(int status, HttpHeaders h, byte[] body) throws IOException {
            HttpHeaders out = new HttpHeaders();
            if (h != null) {
                for (var e : h) out.add(e.getKey(), e.getValue());
            }
            out.set("Content-Length", Integer.toString(body == null ? 0 : body.length)).set("Connection", "close");
            OutputStream o = socket.getOutputStream();
            o.write(("HTTP/1.1 " + status + " X\r\n").getBytes(StandardCharsets.US_ASCII));
            out.writeTo(o);
            o.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            if (body != null) o.write(body);
            o.flush();
        }

        @Override
        public void abort() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already gone
            }
        }
    }
}
