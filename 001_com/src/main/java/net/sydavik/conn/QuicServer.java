package net.sydavik.conn;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.sydavik.QuicException;
import net.sydavik.packet.ConnectionId;
import net.sydavik.packet.PacketShape;
import net.sydavik.packet.PacketType;
import net.sydavik.packet.QuicVersion;
import net.sydavik.stream.QuicStream;
import net.sydavik.util.ByteWriter;

/**
 * A single-threaded QUIC server: listens on one UDP port, accepts connections, and lets you set up
 * QUIC streams over them.
 *
 * <p>Every connection runs inside a single event loop. The loop reads incoming datagrams, hands
 * them to a {@link QuicConnection} keyed by its connection ID, fires the timers a connection
 * asked for, and sends back whatever the connection wants to transmit. That single
 * thread also runs every {@link Acceptor} callback, so a handler can write to a stream without
 * worrying about cross-thread access.
 *
 * <p>This class owns the UDP socket, the {@link Selector} and the datagram buffers.
 *
 * <pre>{@code
 * try (QuicServer server = new QuicServer(bindAddress, config, new QuicServer.Acceptor() {
 *         public void onConnection(QuicConnection connection) { ... }
 *         public void onStreamReadable(QuicConnection connection, QuicStream stream) { ... }
 *         public void onStreamOpened(QuicConnection connection, QuicStream stream) { }
 *         public void onClosed(QuicConnection connection, long code, String reason) { }
 *     })) {
 *     server.run();   // blocks, serving until close() is called from another thread
 * }
 * }</pre>
 */
public final class QuicServer implements AutoCloseable {

    /** Receives the server's lifecycle callbacks. All run on the event-loop thread. */
    public interface Acceptor {
        /** A connection completed its handshake. */
        void onConnection(QuicConnection connection);

        /**
         * A connection was just created from an admitted Initial, coming from {@code peerAddress}.
         * Default does nothing.
         */
        default void onConnectionCreated(QuicConnection connection, Object peerAddress) {
        }

        /** A stream has data to read. */
        void onStreamReadable(QuicConnection connection, QuicStream stream);

        /** The peer opened a stream. */
        void onStreamOpened(QuicConnection connection, QuicStream stream);

        /** A connection has closed. */
        void onClosed(QuicConnection connection, long errorCode, String reason);

        /**
         * Called on the event loop once per iteration, after packets and timers have been
         * processed and before the resulting datagrams are flushed. A good place to fire
         * deadline-driven work (for example expiring idle connections). Default does nothing.
         */
        default void onLoopIteration() {
        }

        /** Whether a connection from this peer may be created. Default admits every peer. */
        default boolean admit(Object peerAddress) {
            return true;
        }

        /**
         * Called when the event loop hits an unexpected error. Default logs to stderr. Never
         * called for an orderly {@link QuicServer#close()}.
         */
        default void onLoopError(String context, Throwable error) {
            System.err.println(context + ": " + error);
            if (!(error instanceof IOException) && !(error instanceof ClosedSelectorException)) {
                error.printStackTrace();
            }
        }

        /**
         * Called once on the event-loop thread as the loop exits, after the socket is closed.
         * {@code unexpected} is true when the loop stopped without being asked to.
         * Default does nothing.
         */
        default void onLoopStopped(boolean unexpected) {
        }
    }

    private static final int RECEIVE_BUFFER = 2048;

    private final QuicConfig config;
    private final Acceptor acceptor;
    private final SecureRandom random = new SecureRandom();

    private final DatagramChannel channel;
    private final Selector selector;
    private final Map<ConnectionId, QuicConnection> byConnectionId = new HashMap<>();
    private final Map<QuicConnection, SocketAddress> peerAddresses = new HashMap<>();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private record Outbound(byte[] datagram, SocketAddress destination) {}
    private final ArrayDeque<Outbound> pendingSends = new ArrayDeque<>();

    private volatile boolean running;
    private volatile Thread loopThread;
    private final Object lifecycle = new Object();
    private boolean loopClaimed;
    private boolean closed;

    /** Bind to {@code bindAddress} (use a port of 0 for any free port). */
    public QuicServer(InetSocketAddress bindAddress, QuicConfig config, Acceptor acceptor) throws IOException {
        this.config = config;
        this.acceptor = acceptor;

        DatagramChannel opened = DatagramChannel.open();
        Selector openedSelector = null;
        boolean ok = false;
        try {
            // Big socket buffers so a fast sender does not overflow the buffer in the OS when the
            // event loop is busy.
            opened.setOption(StandardSocketOptions.SO_RCVBUF, 4 * 1024 * 1024);
            opened.setOption(StandardSocketOptions.SO_SNDBUF, 4 * 1024 * 1024);
            opened.bind(bindAddress);
            opened.configureBlocking(false);
            openedSelector = Selector.open();
            opened.register(openedSelector, SelectionKey.OP_READ);
            ok = true;
        } finally {
            if (!ok) {
                closeQuietly(openedSelector);
                closeQuietly(opened);
            }
        }
        this.channel = opened;
        this.selector = openedSelector;
    }

    /**
     * The local address this server bound to, useful to learn an ephemeral port.
     *
     * @return the local address of the UDP channel.
     * @throws IOException if the socket address cannot be read.
     */
    public InetSocketAddress localAddress() throws IOException {
        return (InetSocketAddress) channel.getLocalAddress();
    }

    /**
     * Run the event loop on the calling thread until {@link #close()} is called.
     *
     * <p>All connection state lives on this thread, so {@link Acceptor} callbacks are serialized
     * with no locking. If you run this on a background thread you are responsible for joining it
     * after {@code close()}; to avoid that, use {@link #start()} instead.
     *
     * @throws IllegalStateException if this server already has a loop running or has been closed.
     */
    public void run() {
        claimLoop(Thread.currentThread());
        loop();
    }

    /**
     * Run the event loop on a new non-daemon thread named {@code quic-server} and return that
     * thread. The thread terminates soon after {@link #close()} is called.
     *
     * @return the newly started event-loop thread.
     * @throws IllegalStateException if this server already has a loop running or has been closed.
     */
    public Thread start() {
        return start("quic-server", false);
    }

    /**
     * Run the event loop on a new thread with the given name and daemon flag, and return that
     * thread.
     *
     * @param threadName name of the event-loop thread.
     * @param daemon {@code true} for a daemon thread that never blocks JVM shutdown.
     * @return the newly started event-loop thread.
     * @throws IllegalStateException if this server already has a loop running or has been closed.
     */
    public Thread start(String threadName, boolean daemon) {
        Thread thread = new Thread(this::loop, threadName);
        thread.setDaemon(daemon);
        claimLoop(thread);
        try {
            thread.start();
        } catch (Throwable e) {
            running = false;
            throw e;
        }
        return thread;
    }

    private void claimLoop(Thread thread) {
        synchronized (lifecycle) {
            if (closed) {
                throw new IllegalStateException("this QUIC server has been closed");
            }
            if (loopClaimed) {
                throw new IllegalStateException("the event loop is already running");
            }
            loopClaimed = true;
            loopThread = thread;
            running = true;
        }
    }

    /**
     * True if the event loop is currently running: it has exited once {@link #close()} has been
     * called.
     *
     * @return {@code true} while the event loop is running.
     */
    public boolean isRunning() {
        Thread thread = loopThread;
        return running && thread != null && thread.isAlive();
    }

    /**
     * Block until the event loop has exited (or {@code timeoutMs} elapses). To return promptly
     * from a callback on the event-loop thread, call {@link #close()} and then let the callback
     * return instead of calling this method.
     *
     * @param timeoutMs maximum time to wait, in milliseconds.
     * @return {@code true} if the loop stopped before the timeout.
     * @throws InterruptedException if the waiting thread is interrupted.
     */
    public boolean awaitStopped(long timeoutMs) throws InterruptedException {
        Thread thread = loopThread;
        if (thread == null || thread == Thread.currentThread()) {
            return !isRunning();
        }
        thread.join(Math.max(1, timeoutMs));
        return !thread.isAlive();
    }

    private void loop() {
        try {
            ByteBuffer buffer = ByteBuffer.allocateDirect(RECEIVE_BUFFER);
            while (running) {
                try {
                    long timeout = Math.max(1, Math.min(100, millisUntilNextTimer()));
                    selector.select(timeout);
                    selector.selectedKeys().clear();

                    receiveAll(buffer);
                    runPostedTasks();
                    runTimers();
                    acceptor.onLoopIteration();
                    flushAll();
                    reapClosedConnections();
                } catch (ClosedSelectorException e) {
                    // The selector was closed while running: only happens when the loop is dying.
                    if (running) reportLoopError("QUIC selector closed unexpectedly", e);
                    return;
                } catch (IOException e) {
                    if (running) reportLoopError("QUIC event loop I/O error", e);
                    // keep the loop alive - one bad read does not kill every connection
                } catch (Throwable e) {
                    // an unchecked error from a connection, the acceptor, or a posted task
                    if (running) reportLoopError("QUIC event loop error", e);
                    // keep the loop alive for the same reason
                }
            }
        } finally {
            boolean unexpected = running;
            running = false;
            closeQuietly(selector);
            closeQuietly(channel);
            try {
                acceptor.onLoopStopped(unexpected);
            } catch (Throwable ignored) {
            }
        }
    }

    private void reportLoopError(String what, Throwable error) {
        try {
            acceptor.onLoopError(what, error);
        } catch (Throwable ignored) {
            // Never let an error handler take down the loop.
        }
    }

    /**
     * Run {@code task} on the event-loop thread, so it can safely read and drive connections
     * (open streams, write data) from other threads. Tasks run in the order they were posted,
     * before that iteration's timers and sends. It is safe to call from any thread, including the
     * event-loop thread itself (the task runs on the next iteration).
     *
     * @param task task to run on the event-loop thread.
     */
    public void execute(Runnable task) {
        tasks.add(task);
        selector.wakeup();
    }

    private void runPostedTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException e) {
                if (running) reportLoopError("posted task failed", e);
            }
        }
    }

    private void receiveAll(ByteBuffer buffer) throws IOException {
        for (int i = 0; i < 64; i++) {                   // VERY BASIC fairness limit
            buffer.clear();
            SocketAddress source = channel.receive(buffer);
            if (source == null) return;
            buffer.flip();
            byte[] datagram = new byte[buffer.remaining()];
            buffer.get(datagram);
            handleDatagram(datagram, source);
        }
    }

    private static final boolean DEBUG = Boolean.getBoolean("quic.debug");

    /** @return whether diagnostic wire tracing is enabled via {@code -Dquic.debug=true}. */
    public static boolean debugEnabled() {
        return DEBUG;
    }
    /** Emit a diagnostic line to stderr if wire tracing is enabled ({@code -Dquic.debug=true}). */
    public static void debug(String message) {
        if (DEBUG) System.err.println("[quic] " + message);
    }

    private void handleDatagram(byte[] datagram, SocketAddress source) {
        final PacketShape shape;
        try {
            shape = PacketShape.parse(datagram, 0, config.localConnectionIdLength());
        } catch (QuicException e) {
            // Not a datagram we can make sense of: ignore it.
            debug("unparseable datagram of " + datagram.length + " bytes from " + source + ": " + e.getMessage());
            return;
        }
        debug("recv " + datagram.length + "B from " + source + " " + shape);

        QuicConnection connection = byConnectionId.get(shape.destinationConnectionId());
        if (connection == null) {
            connection = maybeAccept(datagram, shape, source);
            if (connection == null) return;          // refused (version negotiation, bad size, ...)
        }
        // Only datagrams from the IP the connection was admitted from are accepted.
        SocketAddress admitted = peerAddresses.get(connection);
        if (!sameIp(admitted, source)) {
            debug("dropping a datagram from " + source + " for a connection admitted from " + admitted);
            return;
        }
        connection.onDatagram(datagram, source, now());
    }

    /** Check whether two socket addresses have the same IP. */
    private static boolean sameIp(SocketAddress a, SocketAddress b) {
        return a instanceof InetSocketAddress x && b instanceof InetSocketAddress y
                && x.getAddress() != null && x.getAddress().equals(y.getAddress());
    }

    private QuicConnection maybeAccept(byte[] datagram, PacketShape shape, SocketAddress source) {
        if (shape.type() != PacketType.INITIAL) {
            // A stray packet for a connection we do not hold: nothing we can act on.
            debug("dropping " + shape.type() + " for an unknown connection id");
            return null;
        }
        if (datagram.length < 1200) {
            // RFC 9000 - an Initial must be in a full-size datagram (anti-amplification).
            debug("dropping a " + datagram.length + "-byte Initial datagram, below the 1200-byte minimum");
            return null;
        }
        if (!QuicVersion.isSupported(shape.version())) {
            debug("version negotiation for " + QuicVersion.describe(shape.version()));
            sendVersionNegotiation(shape, source);
            return null;
        }
        if (!acceptor.admit(source)) {
            debug("not admitting a connection from " + source);
            return null;
        }

        ConnectionId originalDcid = shape.destinationConnectionId();
        ConnectionId localCid = ConnectionId.random(random, config.localConnectionIdLength());
        ConnectionEvents events = new ConnectionEvents();
        QuicConnection connection = new QuicConnection(true, config, localCid,
                shape.sourceConnectionId(), originalDcid, events, random);
        events.attach(connection);

        byConnectionId.put(originalDcid, connection);
        byConnectionId.put(localCid, connection);
        peerAddresses.put(connection, source);
        acceptor.onConnectionCreated(connection, source);
        return connection;
    }

    /** Send a version negotiation packet */
    private void sendVersionNegotiation(PacketShape shape, SocketAddress source) {
        ByteWriter w = new ByteWriter(64);
        w.u8(0xC0 | random.nextInt(0x40));   // long header; the low six bits are arbitrary
        w.u32(0);                            // version 0 marks version negotiation
        shape.sourceConnectionId().writeWithLengthTo(w);
        shape.destinationConnectionId().writeWithLengthTo(w);
        for (long version : QuicVersion.supported()) {
            w.u32(version);
        }
        try {
            channel.send(ByteBuffer.wrap(w.toByteArray()), source);
        } catch (IOException ignored) {
            // UDP send that failed is not a problem - the client will presumably retry eventually
        }
    }

    private void runTimers() {
        long now = now();
        for (QuicConnection connection : new ArrayList<>(peerAddresses.keySet())) {
            if (now >= connection.nextTimeoutMs()) {
                connection.onTimeout(now);
            }
        }
    }

    private void flushAll() {
        // Try to drain any backlog first. The socket buffer could be full from last time.
        // If we can't send yet, skip polling connections for new datagrams.
        if (!drainPendingSends()) {
            awaitWritable();
            return;
        }
        long now = now();
        for (Map.Entry<QuicConnection, SocketAddress> entry : new ArrayList<>(peerAddresses.entrySet())) {
            QuicConnection connection = entry.getKey();
            SocketAddress destination = entry.getValue();
            for (QuicConnection.Outgoing out : connection.poll(now)) {
                SocketAddress target = (out.path() instanceof SocketAddress explicit)
                        ? explicit : destination;
                pendingSends.addLast(new Outbound(out.datagram(), target));
            }
            // Try to send what we have queued up. If the send stalls, stop and wait.
            if (!drainPendingSends()) {
                awaitWritable();
                return;
            }
        }
        // Every connection's datagrams went out in this one batch.
        awaitWritable();
    }

    /**
     * Try to send queued datagrams. Return {@code false} if the kernel buffer is full.
     * Failed sends are dropped, and they are assumed to be treated as UDP loss and retransmitted.
     */
    private boolean drainPendingSends() {
        while (!pendingSends.isEmpty()) {
            Outbound out = pendingSends.peekFirst();
            final int sent;
            try {
                sent = channel.send(ByteBuffer.wrap(out.datagram()), out.destination());
            } catch (IOException e) {
                pendingSends.pollFirst();
                continue;
            }
            if (sent == 0) {
                return false;
            }
            pendingSends.pollFirst();
        }
        return true;
    }

    /** Poll for write readiness only while sends are pending, so the loop wakes once the kernel buffer drains. */
    private void awaitWritable() {
        SelectionKey key = channel.keyFor(selector);
        if (key == null || !key.isValid()) return;
        int wanted = pendingSends.isEmpty() ? SelectionKey.OP_READ
                                            : SelectionKey.OP_READ | SelectionKey.OP_WRITE;
        if (key.interestOps() != wanted) {
            key.interestOps(wanted);
        }
    }

    private void reapClosedConnections() {
        Iterator<Map.Entry<QuicConnection, SocketAddress>> it = peerAddresses.entrySet().iterator();
        while (it.hasNext()) {
            QuicConnection connection = it.next().getKey();
            if (!connection.isClosed()) continue;
            it.remove();
            byConnectionId.values().removeIf(c -> c == connection);
        }
    }

    private long millisUntilNextTimer() {
        long now = now();
        long earliest = Long.MAX_VALUE;
        for (QuicConnection connection : peerAddresses.keySet()) {
            earliest = Math.min(earliest, connection.nextTimeoutMs());
        }
        if (earliest == Long.MAX_VALUE) return 100;         // no timers: use the longest poll
        return Math.max(0, earliest - now);
    }

    private static long now() {
        return System.nanoTime() / 1_000_000L;
    }

    /** The number of connections currently being served. */
    public int connectionCount() {
        return peerAddresses.size();
    }

    /** True when called from the event-loop thread. */
    public boolean inEventLoop() {
        return Thread.currentThread() == loopThread;
    }

    /**
     * Stop the event loop and release the socket. Safe from any thread: it wakes the selector, so
     * a {@code run()} or {@code start()} loop returns promptly.
     */
    @Override
    public void close() {
        synchronized (lifecycle) {
            closed = true;
            running = false;
        }
        selector.wakeup();
        closeQuietly(selector);
        closeQuietly(channel);
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /** Routes one connection's events to the shared acceptor. */
    private final class ConnectionEvents implements QuicConnection.Handler {
        private QuicConnection connection;

        void attach(QuicConnection connection) {
            this.connection = connection;
        }

        @Override
        public void onStreamReadable(QuicStream stream) {
            if (connection != null) acceptor.onStreamReadable(connection, stream);
        }

        @Override
        public void onStreamOpened(QuicStream stream) {
            if (connection != null) acceptor.onStreamOpened(connection, stream);
        }

        @Override
        public void onHandshakeComplete() {
            QuicServer.debug("handshake complete, alpn=" + (connection == null ? "?" : connection.negotiatedAlpn()));
            if (connection != null) acceptor.onConnection(connection);
        }

        @Override
        public void onClosed(long errorCode, String reason) {
            QuicServer.debug("closed: 0x" + Long.toHexString(errorCode) + " " + reason);
            if (connection != null) acceptor.onClosed(connection, errorCode, reason);
        }

        @Override
        public void onConnectionIdIssued(ConnectionId connectionId) {
            if (connection != null) byConnectionId.put(connectionId, connection);
        }

        @Override
        public void onPathMigrated(Object newPeerAddress) {
            if (connection != null && newPeerAddress instanceof SocketAddress address) {
                QuicServer.debug("migrated to " + address);
                peerAddresses.put(connection, address);
            }
        }
    }
}
