package net.garnolia.client.transport;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import net.garnolia.client.SmbConfig;

/**
 * SMB2 over a TCP socket with direct-TCP framing: a zero byte and a 24-bit big-endian length before
 * each message. One reader thread, named "smb3-conn-ip:port", hands each message to the listener.
 */
public class Transport implements SmbTransport {

    /** Largest frame accepted: a full 8 MiB write plus headers, with room for a compound. */
    private static final int MAX_FRAME = 0xFFFFFF;

    private final Socket socket;
    private final SmbConfig config;
    private final String host;
    private final int port;
    private final Object sendLock = new Object();
    private volatile boolean closed;
    private OutputStream out;

    public Transport(Socket socket, SmbConfig config) {
        this.socket = socket;
        this.config = config;
        InetAddress a = socket.getInetAddress();
        this.host = a == null ? "?" : a.getHostAddress();
        this.port = socket.getPort();
    }

    @Override public String host() { return host; }

    @Override public int port() { return port; }

    @Override public SmbTransportType transportType() { return SmbTransportType.TCP; }

    @Override
    public boolean isConnected() {
        return !closed && socket.isConnected() && !socket.isClosed();
    }

    @Override
    public void connect(final Listener listener) throws IOException {
        socket.setTcpNoDelay(config.tcpNoDelay());
        if (config.soSndBuf() > 0) socket.setSendBufferSize(config.soSndBuf());
        // The timeout only wakes the reader; an idle connection is not dropped for it.
        socket.setSoTimeout(config.socketTimeoutMs());
        out = socket.getOutputStream();
        final InputStream in = socket.getInputStream();
        Thread reader = new Thread(() -> {
            Throwable cause = null;
            try {
                byte[] len = new byte[4];
                while (!closed) {
                    if (!readFully(in, len, 0, 4, true)) break;
                    int n = (len[1] & 0xFF) << 16 | (len[2] & 0xFF) << 8 | (len[3] & 0xFF);
                    if (len[0] != 0 || n > MAX_FRAME) throw new IOException("bad direct-TCP frame header");
                    byte[] pdu = new byte[n];
                    if (!readFully(in, pdu, 0, n, false)) throw new EOFException("connection closed mid-frame");
                    listener.onPacket(pdu);
                }
            } catch (Throwable t) {
                cause = closed ? null : t;
            } finally {
                close();
                listener.onDisconnect(cause);
            }
        }, "smb3-conn-" + host + ":" + port);
        reader.setDaemon(true);
        reader.start();
    }

    /** False at a clean end of stream before the first byte (when allowed). */
    private boolean readFully(InputStream in, byte[] b, int off, int len, boolean eofOk) throws IOException {
        int got = 0;
        while (got < len) {
            int r;
            try {
                r = in.read(b, off + got, len - got);
            } catch (SocketTimeoutException idle) {
                if (closed) return false;
                continue;
            }
            if (r < 0) {
                if (got == 0 && eofOk) return false;
                throw new EOFException("connection closed mid-frame");
            }
            got += r;
        }
        return true;
    }

    @Override
    public void send(byte[] buf, int off, int len) throws IOException {
        if (closed) throw new IOException("transport to " + host + ":" + port + " is closed");
        byte[] head = { 0, (byte) (len >>> 16), (byte) (len >>> 8), (byte) len };
        synchronized (sendLock) {
            out.write(head);
            out.write(buf, off, len);
            out.flush();
        }
    }

    @Override
    public void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }
}
