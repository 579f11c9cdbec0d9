package net.sydavik.conn;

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
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.sydavik.QuicException;
import net.sydavik.TransportError;
import net.sydavik.packet.ConnectionId;
import net.sydavik.stream.QuicStream;

/**
 * A QUIC client: owns the UDP socket and drives a client-role
 * {@link QuicConnection} from a single event-loop thread.
 *
 * <p>A minimal client-side driver: it sends the first flight, processes
 * response datagrams until the connection settles, and exposes the result.
 */
public final class QuicClient implements AutoCloseable {

    /** The receive buffer size. */
    private static final int RECEIVE_BUFFER = 2048;

    private final QuicConnection connection;
    private final DatagramChannel channel;
    private final Selector selector;
    private final SecureRandom random = new SecureRandom();

    private volatile SocketAddress peerAddress;

    // ---- cross-thread coordination -------------------------------------

    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** An outgoing datagram whose send did not complete, retried when the selector reports the socket writable again. */
    private record Outbound(byte[] datagram, SocketAddress destination) {
    }

    private final ArrayDeque<Outbound> pendingSends = new ArrayDeque<>();

    /** Counted down by the handshake completing, the connection closing, or the event loop exiting. */
    private final CountDownLatch settled = new CountDownLatch(1);

    private volatile Runnable loopHook;
    private volatile boolean running;
    private volatile Thread loopThread;
    private volatile String closeReason;
    private volatile long closeErrorCode;

    public QuicClient(InetSocketAddress serverAddress, QuicConfig config, QuicConnection.Handler handler)
            throws IOException {
        if (serverAddress == null) {
            throw new IllegalArgumentException("serverAddress == null");
        }
        if (config == null) {
            throw new IllegalArgumentException("config == null");
        }
        if (handler == null) {
            throw new IllegalArgumentException("handler == null");
        }
        this.peerAddress = serverAddress;

        ConnectionId localCid = ConnectionId.random(random, config.localConnectionIdLength());
        ConnectionId initialDcid = ConnectionId.random(random, 8);
        this.connection = new QuicConnection(false, config, localCid, initialDcid, initialDcid,
                new LatchingHandler(handler), random);

        this.channel = DatagramChannel.open();
        channel.setOption(StandardSocketOptions.SO_RCVBUF, 4 * 1024 * 1024);
        channel.setOption(StandardSocketOptions.SO_SNDBUF, 4 * 1024 * 1024);
        channel.configureBlocking(false);
        boolean opened = false;
        try {
            this.selector = Selector.open();
            channel.register(selector, SelectionKey.OP_READ);
            opened = true;
        } finally {
            if (!opened) {
                closeQuietly();
            }
        }
    }

    /**
     * Delegates the connection's callbacks to the caller's handler while also
     * releasing {@link QuicClient#connect}(long) whether the handshake
     * completes or the connection closes for any reason.
     */
    private final class LatchingHandler implements QuicConnection.Handler {
        private final QuicConnection.Handler delegate;

        LatchingHandler(QuicConnection.Handler delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onStreamReadable(QuicStream stream) {
            delegate.onStreamReadable(stream);
        }

        @Override
        public void onStreamOpened(QuicStream stream) {
            delegate.onStreamOpened(stream);
        }

        @Override
        public void onHandshakeComplete() {
            try {
                delegate.onHandshakeComplete();
            } finally {
                settled.countDown();
            }
        }

        @Override
        public void onClosed(long errorCode, String reason) {
            closeErrorCode = errorCode;
            closeReason = reason;
            try {
                delegate.onClosed(errorCode, reason);
            } finally {
                settled.countDown();
            }
        }

        @Override
        public void onConnectionIdIssued(ConnectionId connectionId) {
            delegate.onConnectionIdIssued(connectionId);
        }

        @Override
        public void onPathMigrated(Object newPeerAddress) {
            // Follow the connection to its new peer address.
            if (newPeerAddress instanceof SocketAddress address) {
                QuicClient.this.peerAddress = address;
            }
            delegate.onPathMigrated(newPeerAddress);
        }
    }

    // ---------------------------------------------------------------------
    // handshake

    /**
     * Connects to the configured server and blocks the calling thread until
     * the handshake completes, the connection fails, or {@code timeoutMs} has
     * elapsed. Returns normally only when {@link #isHandshakeComplete()} is
     * {@code true}.
     *
     * @param timeoutMs overall handshake deadline, in milliseconds; zero or
     *        less waits without limit
     * @throws QuicException if the handshake does not complete
     * @throws IOException if interrupted while waiting
     */
    public void connect(long timeoutMs) throws IOException {
        start();
        execute(() -> {
            try {
                connection.connect();
            } catch (QuicException e) {
                // Reported through the same path as a failed handshake below.
                closeReason = "handshake could not be started: " + e.getMessage();
                settled.countDown();
            }
        });
        boolean settledInTime;
        try {
            settledInTime = timeoutMs <= 0 ? await() : settled.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            close();
            throw new IOException("interrupted while connecting to " + peerAddress);
        }
        if (!settledInTime) {
            close();
            throw new QuicException(TransportError.NO_ERROR,
                    "no QUIC handshake from " + peerAddress + " within " + timeoutMs + " ms");
        }
        if (!connection.isHandshakeComplete()) {
            String reason = closeReason;
            close();
            throw new QuicException(TransportError.NO_ERROR,
                    "the QUIC handshake with " + peerAddress + " failed"
                            + (reason == null ? "" : ": " + reason));
        }
    }

    private boolean await() throws InterruptedException {
        settled.await();
        return true;
    }

    // ---------------------------------------------------------------------
    // lifecycle

    /**
     * Starts the event loop on a daemon thread without initiating the
     * handshake. Does nothing if the loop is already running.
     */
    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        Thread thread = new Thread(this::run, "quic-client-" + peerAddress);
        thread.setDaemon(true);
        this.loopThread = thread;
        thread.start();
    }

    /**
     * Runs the event loop on the calling thread until the connection closes,
     * the selector is closed, or {@link #close()} is called.
     */
    public void run() {
        ByteBuffer buffer = ByteBuffer.allocateDirect(RECEIVE_BUFFER);
        while (running) {
            try {
                long timeoutMs = Math.max(1, Math.min(100, millisUntilNextTimer()));
                selector.select(timeoutMs);
                selector.selectedKeys().clear();

                receiveAll(buffer);
                runPostedTasks();

                long now = now();
                if (now >= connection.nextTimeoutMs()) {
                    connection.onTimeout(now);
                }
                Runnable hook = loopHook;
                if (hook != null) {
                    hook.run();
                }

                flush();
                if (connection.isClosed()) {
                    // Give anything still queued (such as a CONNECTION_CLOSE)
                    // one more chance to leave before the socket is torn down.
                    drainPendingSends();
                    running = false;
                }
            } catch (ClosedSelectorException e) {
                if (running) {
                    System.err.println("QUIC selector closed unexpectedly");
                }
                break;
            } catch (IOException e) {
                if (running) {
                    System.err.println("QUIC client I/O error: " + e);
                }
            } catch (Throwable e) {
                // Keep the loop alive after an unexpected failure.
                System.err.println("QUIC client event loop error: " + e);
                e.printStackTrace();
            }
        }
        settled.countDown();
        closeQuietly();
    }

    /**
     * Queues a task to run on the event loop. The intended way for an
     * application thread to do anything that must not race the I/O thread
     * through {@link QuicConnection}.
     */
    public void execute(Runnable task) {
        if (task == null) {
            throw new IllegalArgumentException("task == null");
        }
        tasks.add(task);
        selector.wakeup();
    }

    /**
     * Sets a hook that runs on the event-loop thread on every iteration of
     * the loop, after posted tasks and timers and before flushing. Replaces
     * any previously set hook.
     */
    public void onEachLoop(Runnable hook) {
        this.loopHook = hook;
    }

    /** Whether the caller is on the event-loop thread. */
    public boolean inEventLoop() {
        return Thread.currentThread() == loopThread;
    }

    // ---------------------------------------------------------------------
    // accessors

    public QuicConnection connection() {
        return connection;
    }

    public boolean isHandshakeComplete() {
        return connection.isHandshakeComplete();
    }

    public boolean isClosed() {
        return !running || connection.isClosed();
    }

    /** Why the connection closed, as reported by its handler, or a description of why the handshake could not be started. Null if neither happened. */
    public String closeReason() {
        return closeReason;
    }

    /** The error code reported by the most recent close, or 0 if none was reported. */
    public long closeErrorCode() {
        return closeErrorCode;
    }

    /** The local address the socket is bound to. */
    public InetSocketAddress localAddress() throws IOException {
        return (InetSocketAddress) channel.getLocalAddress();
    }

    // ---------------------------------------------------------------------
    // event loop internals (loop thread unless noted)

    private void runPostedTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException e) {
                System.err.println("posted task failed: " + e);
            }
        }
    }

    private void receiveAll(ByteBuffer buffer) throws IOException {
        // Bounded, so a constant inflow cannot starve timers and outgoing traffic.
        for (int i = 0; i < 64; i++) {
            buffer.clear();
            SocketAddress source = channel.receive(buffer);
            if (source == null) {
                return;
            }
            buffer.flip();
            byte[] datagram = new byte[buffer.remaining()];
            buffer.get(datagram);
            connection.onDatagram(datagram, source, now());
        }
    }

    private void flush() {
        // Anything that could not leave during the previous iteration goes first,
        // so it cannot be overtaken by newer datagrams.
        if (!drainPendingSends()) {
            awaitWritable();
            return;
        }
        SocketAddress destination = peerAddress;
        for (QuicConnection.Outgoing out : connection.poll(now())) {
            // An explicit path on the outgoing datagram overrides the current peer address.
            SocketAddress target = out.path() instanceof SocketAddress explicit ? explicit : destination;
            pendingSends.addLast(new Outbound(out.datagram(), target));
        }
        drainPendingSends();
        awaitWritable();
    }

    /**
     * Sends as many queued datagrams as the socket accepts right now.
     *
     * @return {@code true} when the queue is empty and nothing is waiting on
     *         a writability notification
     */
    private boolean drainPendingSends() {
        while (!pendingSends.isEmpty()) {
            Outbound out = pendingSends.peekFirst();
            int sent;
            try {
                sent = channel.send(ByteBuffer.wrap(out.datagram), out.destination);
            } catch (IOException e) {
                // Counted as sent, exactly like a drop in transit: the loss
                // machinery will recover and must not be stalled here.
                pendingSends.pollFirst();
                continue;
            }
            if (sent == 0) {
                // The socket buffer is full; wait for writability instead of
                // blocking the loop.
                return false;
            }
            pendingSends.pollFirst();
        }
        return true;
    }

    private void awaitWritable() {
        SelectionKey key = channel.keyFor(selector);
        if (key == null || !key.isValid()) {
            return;
        }
        int wanted = pendingSends.isEmpty() ? SelectionKey.OP_READ : SelectionKey.OP_READ | SelectionKey.OP_WRITE;
        if (key.interestOps() != wanted) {
            key.interestOps(wanted);
        }
    }

    private long millisUntilNextTimer() {
        return Math.max(0, connection.nextTimeoutMs() - now());
    }

    private static long now() {
        return System.nanoTime() / 1_000_000L;
    }

    // ---------------------------------------------------------------------
    // shutdown

    @Override
    public void close() {
        if (running) {
            execute(() -> {
                connection.close();
                flush();
                running = false;
            });
            Thread t = loopThread;
            if (t != null && t != Thread.currentThread()) {
                try {
                    t.join(2_000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            running = false;
        }
        // Release connect()'s waiter too, so a close() during a still-in-progress
        // connect() does not leave it blocked until its own timeout expires.
        settled.countDown();
        closeQuietly();
    }

    private void closeQuietly() {
        try {
            if (selector != null) {
                selector.close();
            }
        } catch (IOException ignored) {
            // Nothing to do about a failed close of our own selector.
        }
        try {
            channel.close();
        } catch (IOException ignored) {
            // Nothing to do about a failed close of our own channel.
        }
    }

    @Override
    public String toString() {
        return "QuicClient[" + peerAddress + (connection.isHandshakeComplete() ? " established]" : " connecting]");
    }
}
