package net.garnolia.client.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import net.garnolia.client.SmbConfig;
import net.sydavik.conn.QuicConnection;
import net.sydavik.conn.QuicServer;
import net.sydavik.stream.QuicStream;

/**
 * SMB2 over the one bidirectional stream of a server-side QUIC connection, with the same framing as
 * direct TCP. Stream data is read on the QUIC event loop; whole messages go to the listener on a
 * thread of this transport, and responses are written to the stream on the event loop.
 */
public class QuicServerTransport implements SmbTransport {

    private final QuicServer server;
    private final QuicConnection connection;
    private final QuicStream stream;
    private final String host;
    private final int port;
    private final SmbConfig config;
    private final ArrayDeque<byte[]> outbound = new ArrayDeque<>();
    private final ByteArrayOutputStream inbound = new ByteArrayOutputStream();
    private final ExecutorService delivery;
    private volatile Listener listener;
    private volatile boolean closed;

    public QuicServerTransport(QuicServer server, QuicConnection connection, QuicStream stream, Object peer,
            SmbConfig config) {
        this.server = server;
        this.connection = connection;
        this.stream = stream;
        this.config = config;
        if (peer instanceof InetSocketAddress) {
            InetSocketAddress a = (InetSocketAddress) peer;
            this.host = a.getAddress() != null ? a.getAddress().getHostAddress() : a.getHostString();
            this.port = a.getPort();
        } else {
            this.host = String.valueOf(peer);
            this.port = 0;
        }
        this.delivery = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "smb3-quic-" + host + ":" + port);
            t.setDaemon(true);
            return t;
        });
    }

    @Override public String host() { return host; }

    @Override public int port() { return port; }

    @Override public SmbTransportType transportType() { return SmbTransportType.QUIC; }

    @Override public boolean isConnected() { return !closed; }

    @Override
    public void connect(Listener listener) throws IOException {
        this.listener = listener;
        // Data that arrived before the listener was attached.
        server.execute(() -> onReadable(stream));
    }

    /** Event loop: takes what the stream has and hands on each whole message. */
    public void onReadable(QuicStream s) {
        if (closed || listener == null) return;
        try {
            byte[] buf = new byte[Math.max(4096, s.available())];
            int n;
            while ((n = s.read(buf, 0, buf.length)) > 0) inbound.write(buf, 0, n);
        } catch (Exception e) {
            fail(e);
            return;
        }
        byte[] have = inbound.toByteArray();
        int at = 0;
        while (have.length - at >= 4) {
            int len = (have[at + 1] & 0xFF) << 16 | (have[at + 2] & 0xFF) << 8 | (have[at + 3] & 0xFF);
            if (have[at] != 0) {
                fail(new IOException("bad SMB-over-QUIC frame header"));
                return;
            }
            if (have.length - at - 4 < len) break;
            final byte[] pdu = Arrays.copyOfRange(have, at + 4, at + 4 + len);
            at += 4 + len;
            try {
                delivery.execute(() -> listener.onPacket(pdu));
            } catch (RejectedExecutionException e) {
                return;
            }
        }
        inbound.reset();
        inbound.write(have, at, have.length - at);
    }

    @Override
    public void send(byte[] buf, int off, int len) throws IOException {
        if (closed) throw new IOException("QUIC transport to " + host + ":" + port + " is closed");
        byte[] frame = new byte[4 + len];
        frame[1] = (byte) (len >>> 16);
        frame[2] = (byte) (len >>> 8);
        frame[3] = (byte) len;
        System.arraycopy(buf, off, frame, 4, len);
        synchronized (outbound) {
            outbound.add(frame);
        }
        server.execute(this::pumpOutbound);
    }

    /** Event loop: moves queued responses onto the stream. */
    public void pumpOutbound() {
        while (!closed) {
            byte[] next;
            synchronized (outbound) {
                next = outbound.poll();
            }
            if (next == null) return;
            try {
                stream.write(next);
            } catch (Exception e) {
                fail(e);
                return;
            }
        }
    }

    /** Event loop: the connection is gone. */
    public void onConnectionClosed(long errorCode, String reason) {
        if (closed) return;
        closed = true;
        Listener l = listener;
        delivery.execute(() -> {
            if (l != null) l.onDisconnect(errorCode == 0 ? null
                    : new IOException("QUIC connection closed with error " + errorCode + ": " + reason));
        });
        delivery.shutdown();
    }

    private void fail(Exception e) {
        if (closed) return;
        closed = true;
        server.execute(connection::close);
        Listener l = listener;
        delivery.execute(() -> {
            if (l != null) l.onDisconnect(e);
        });
        delivery.shutdown();
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        server.execute(connection::close);
        delivery.shutdown();
    }
}
