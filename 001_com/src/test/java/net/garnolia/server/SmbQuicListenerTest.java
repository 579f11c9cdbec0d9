package net.garnolia.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.garnolia.client.smb2.Smb2Header;
import net.garnolia.client.util.Buf;
import net.garnolia.server.auth.SmbUserRegistry;
import net.garnolia.server.share.StaticShareRegistry;
import net.sydavik.conn.QuicClient;
import net.sydavik.conn.QuicConfig;
import net.sydavik.conn.QuicConnection;
import net.sydavik.stream.QuicStream;
import net.sydavik.tls.TlsConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SMB over QUIC: the tree's own QuicClient negotiates 3.1.1 with an SmbQuicListener. */
class SmbQuicListenerTest {

    @TempDir
    Path dir;

    @Test
    void negotiatesSmb311OverQuic() throws Exception {
        Path p12 = dir.resolve("smb.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", p12.toString(), "-storetype", "PKCS12", "-storepass", "secret",
                "-alias", "smb", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12.toFile())) {
            ks.load(in, "secret".toCharArray());
        }
        X509Certificate cert = (X509Certificate) ks.getCertificate("smb");
        SmbServerConfig config = SmbServerConfig.defaults().bindAddress("127.0.0.1").port(0)
                .quicEnabled(true).quicPort(0).quicCertificateChain(List.of(cert))
                .quicPrivateKey((PrivateKey) ks.getKey("smb", "secret".toCharArray()));
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("smb", cert);

        ByteArrayOutputStream received = new ByteArrayOutputStream();
        CompletableFuture<byte[]> done = new CompletableFuture<>();
        try (SmbServer server = new SmbServer(config, new StaticShareRegistry(), new SmbUserRegistry() { });
                SmbQuicListener listener = new SmbQuicListener(server)) {
            server.start();
            listener.start();
            QuicConfig quic = new QuicConfig().tls(new TlsConfig().alpn("smb").serverName("localhost").trustStore(trust));
            try (QuicClient client = new QuicClient(new InetSocketAddress("127.0.0.1", listener.port()), quic,
                    new QuicConnection.Handler() {
                        public void onStreamOpened(QuicStream stream) { }
                        public void onHandshakeComplete() { }
                        public void onClosed(long errorCode, String reason) {
                            done.completeExceptionally(new IllegalStateException("closed: " + reason));
                        }
                        public void onStreamReadable(QuicStream stream) {
                            try {
                                byte[] buf = new byte[stream.available()];
                                received.write(buf, 0, stream.read(buf, 0, buf.length));
                                byte[] all = received.toByteArray();
                                if (all.length >= 4 && all.length - 4 >= ((all[2] & 0xFF) << 8 | (all[3] & 0xFF))) {
                                    done.complete(all);
                                }
                            } catch (Exception e) {
                                done.completeExceptionally(e);
                            }
                        }
                    })) {
                client.connect(5_000);
                byte[] negotiate = negotiate311();
                client.execute(() -> {
                    try {
                        client.connection().openStream(true).write(negotiate);
                    } catch (Exception e) {
                        done.completeExceptionally(e);
                    }
                });
                Buf r = new Buf(done.get(10, TimeUnit.SECONDS));
                r.position(4);
                Smb2Header h = Smb2Header.decode(r);
                assertEquals(0, h.status);
                r.readUShort();
                r.readUShort();
                assertEquals(0x0311, r.readUShort());
            }
        }
    }

    /** A framed NEGOTIATE offering 3.1.1 with a SHA-512 preauth-integrity context. */
    private static byte[] negotiate311() {
        Buf b = new Buf(256).writeInt(0);
        new Smb2Header(0).encode(b);
        b.writeShort(36).writeShort(1).writeShort(1).writeShort(0).writeInt(0).writeZero(16)
                .writeInt(64 + 36 + 4).writeShort(1).writeShort(0).writeShort(0x0311).writeShort(0);
        b.writeShort(1).writeShort(38).writeInt(0).writeShort(1).writeShort(32).writeShort(1).writeZero(32);
        byte[] out = b.toBytes();
        int len = out.length - 4;
        out[2] = (byte) (len >>> 8);
        out[3] = (byte) len;
        return out;
    }
}
