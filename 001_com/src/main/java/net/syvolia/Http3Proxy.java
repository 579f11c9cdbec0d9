package net.syvolia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import net.vellano.Http3Connection;
import net.vellano.HttpMessage;
import net.vellano.qpack.Qpack;
import net.sydavik.QuicException;
import net.sydavik.conn.QuicConfig;
import net.sydavik.conn.QuicConnection;
import net.sydavik.conn.QuicServer;
import net.sydavik.recovery.Cubic;
import net.sydavik.recovery.NewReno;
import net.sydavik.stream.QuicStream;
import net.sydavik.tls.TlsConfig;
import net.sydavik.util.Bytes;

/**
 * Runs a listening QUIC endpoint and forwards HTTP/3 requests to one plain
 * HTTP/1.1 upstream (UDP-in, TCP-out).
 *
 * <p>The QUIC engine is driven by the {@link QuicServer} event loop, started
 * with {@link #start()} or run on the calling thread with {@link #run()}. The
 * blocking upstream work of each request runs on its own virtual thread, so a
 * slow transfer never stalls another.
 *
 * <p>Upload and download are decoupled with bounded hand-off queues: a request
 * body streams to the upstream as it arrives from the client, and a response
 * body streams back without being buffered whole. Client-supplied forwarding
 * headers ({@code x-forwarded-*}, {@code forwarded}, {@code x-real-ip}) are
 * dropped, so the upstream sees only the {@code x-forwarded-for} this proxy
 * adds when {@link ProxyConfig#forwardClientAddress()} is set.
 */
public final class Http3Proxy implements AutoCloseable {

    /** How long {@link #close()} waits for the event loop to stop. */
    private static final long LOOP_JOIN_MS = 1_000;

    /** HTTP/3 error code H3_INTERNAL_ERROR. */
    private static final long H3_INTERNAL_ERROR = 0x0102;

    /** HTTP/3 error code H3_REQUEST_REJECTED. */
    private static final long H3_REQUEST_REJECTED = 0x010b;

    private final ProxyConfig config;
    /** The never-throwing view of the operator's {@link ProxyConfig#log() log}. */
    private final ProxyLog log;
    private final QuicServer server;
    private final InetSocketAddress boundAddress;
    /** Runs blocking per-request work: one virtual thread per HTTP exchange. */
    private final ExecutorService upstreamExecutor;
    private final UpstreamPool pool;
    private final UpstreamGate upstreamGate;
    private final AccessLog accessLog;
    private final AtomicBoolean closed = new AtomicBoolean();

    // Event-loop-owned state (touched only from the event loop):
    private final Map<QuicConnection, Object> peers = new HashMap<>();
    private final Map<QuicConnection, Http3Connection> http3 = new HashMap<>();
    private final Map<Http3Connection.Http3Stream, Exchange> exchanges = new IdentityHashMap<>();

    public Http3Proxy(ProxyConfig config) throws IOException {
        config.validate();
        this.config = config;
        this.log = SafeLog.wrap(config.log());

        QuicConfig quic = new QuicConfig()
                .tls(new TlsConfig().alpn("h3")
                        .certificateChain(config.certificateChain())
                        .privateKey(config.privateKey()))
                .initialMaxData(config.connectionWindowBytes())
                .initialMaxStreamData(config.streamWindowBytes())
                .initialMaxStreamsBidi(128)
                .initialMaxStreamsUni(8)
                .idleTimeoutMs(config.idleTimeoutMs())
                // Clients may not migrate to another address.
                .disableActiveMigration(true)
                // Invoked per connection, so each one gets its own congestion
                // controller instance.
                .congestionControl(config.congestionControlName().equals("newreno")
                        ? NewReno::new : Cubic::new);

        // Optional cap on concurrently open upstream connections. Null when no
        // positive limit is configured.
        this.upstreamGate = config.maxUpstreamConnections() > 0
                ? new UpstreamGate(config.maxUpstreamConnections()) : null;
        this.pool = new UpstreamPool(config.upstream(), config.upstreamConnectTimeoutMs(),
                config.upstreamReadTimeoutMs(), config.maxIdleUpstreamConnections(),
                config.upstreamIdleTimeoutMs(), log,
                config.upstreamSocketListener());
        this.accessLog = new AccessLog(config.accessLog(), log);
        // One virtual thread per HTTP exchange, so none of them ever blocks
        // the event loop.
        this.upstreamExecutor = Executors.newVirtualThreadPerTaskExecutor();

        QuicServer server = null;
        try {
            server = new QuicServer(config.listenAddress(), quic, new Events());
            this.boundAddress = server.localAddress();
        } catch (IOException | RuntimeException | Error e) {
            // A caller that never sees the proxy cannot close it, so the
            // constructor releases what it already holds before rethrowing.
            if (server != null) {
                server.close();
            }
            upstreamExecutor.shutdownNow();
            throw e;
        }
        this.server = server;
    }

    /** The local UDP address the proxy is listening on. */
    public InetSocketAddress localAddress() throws IOException {
        return server.localAddress();
    }

    /**
     * How deeply this implementation is embedded in the host JVM.
     *
     * @return always {@code 2}
     */
    public static int embeddingLevel() {
        return 2;
    }

    /**
     * Starts the event loop on a new thread named after the proxy and returns
     * that thread. Throws {@link IllegalStateException} after {@link #close()}.
     */
    public Thread start() {
        if (closed.get()) {
            throw new IllegalStateException("this proxy has been closed");
        }
        Thread loop = server.start("HTTP3 " + config.name(), config.daemon());
        if (log.enabled(0)) {
            log.log(0, "listening on UDP " + boundAddress
                    + ", forwarding to " + config.upstream());
        }
        return loop;
    }

    /**
     * Runs the event loop <em>on the calling thread</em>. Throws
     * {@link IllegalStateException} after {@link #close()}.
     */
    public void run() {
        if (closed.get()) {
            throw new IllegalStateException("this proxy has been closed");
        }
        server.run();
    }

    /** {@code true} until the server has been closed or it stops itself. */
    public boolean isRunning() {
        return !closed.get() && server.isRunning();
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Each stop step swallows its own failure, so a throw from one never
        // skips the next.
        try {
            server.close();
        } catch (RuntimeException ignored) {
        }
        try {
            upstreamExecutor.shutdownNow();
        } catch (RuntimeException ignored) {
        }
        try {
            pool.closeAll();
        } catch (RuntimeException ignored) {
        }
        // Bounded wait for the loop to stop; the caller's interrupt status is
        // preserved.
        boolean interrupted = Thread.interrupted();
        try {
            server.awaitStopped(LOOP_JOIN_MS);
        } catch (InterruptedException e) {
            interrupted = true;
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        if (log.enabled(0)) {
            log.log(0, "stopped; UDP " + boundAddress + " released");
        }
    }

    /** The keep-alive pool to the upstream; exposed for statistics and sizing. */
    public UpstreamPool pool() {
        return pool;
    }

    /** The access log; exposed for statistics and embedders. */
    public AccessLog accessLog() {
        return accessLog;
    }

    /** Per-connection callbacks, on the event loop. */
    private final class Events implements QuicServer.Acceptor {
        /** Rate state for loop-error reports (see {@link #reportThrottled}). */
        private final ErrorThrottle loopErrors = new ErrorThrottle();
        private long lastPoolSweepMs;

        @Override
        public boolean admit(Object peerAddress) {
            Predicate<InetSocketAddress> admission = config.admission();
            if (admission == null) {
                return true;
            }
            if (!(peerAddress instanceof InetSocketAddress peer)) {
                // A peer address the admission policy cannot judge is refused.
                return false;
            }
            try {
                return admission.test(peer);
            } catch (Throwable e) {
                // A faulting policy refuses the peer instead of taking the loop down.
                reportThrottled("the admission check failed, refusing " + peer,
                        "the admission check failed: " + e, e);
                return false;
            }
        }

        @Override
        public void onLoopError(String what, Throwable error) {
            String text = what + ": " + error;
            // Rate-capped, so a loop faulting every pass cannot flood the log.
            reportThrottled(text, text, error);
        }

        /**
         * Rate-caps {@code message} through {@link #loopErrors}: emits at most
         * one line per {@link ErrorThrottle#INTERVAL_MS} per distinct
         * {@code key} (naming how many identical lines were swallowed), with
         * the stack trace only when trace logging is enabled.
         */
        private void reportThrottled(String message, String key, Throwable error) {
            if (!log.enabled(1)) {
                return;
            }
            long suppressed = loopErrors.admit(key, System.nanoTime() / 1_000_000);
            if (suppressed < 0) {
                return;
            }
            String line = suppressed == 0 ? message
                    : message + " [" + suppressed + " identical error(s) suppressed]";
            if (log.enabled(3)) {
                log.log(1, line, error);
            } else {
                log.log(1, line);
            }
        }

        @Override
        public void onLoopStopped(boolean unexpected) {
            if (!unexpected) {
                return;
            }
            // The loop is gone, so release everything else too.
            log.log(0, "the event loop stopped unexpectedly; UDP "
                    + boundAddress + " is no longer served");
            Http3Proxy.this.close();
        }

        @Override
        public void onConnection(QuicConnection connection) {
            // Handshake complete: start the HTTP/3 layer on this connection.
            accessLog.onConnection(peers.get(connection), connection.negotiatedAlpn());
            Http3Connection h3 = new Http3Connection(connection, true, new Http3Events(connection));
            http3.put(connection, h3);
            try {
                h3.start();
            } catch (QuicException e) {
                connection.closeWithError(H3_INTERNAL_ERROR, "cannot start HTTP/3: " + e.getMessage());
            }
        }

        @Override
        public void onConnectionCreated(QuicConnection connection, Object peerAddress) {
            peers.put(connection, peerAddress);
        }

        @Override
        public void onStreamOpened(QuicConnection connection, QuicStream stream) {
            // Nothing to do: streams are handled once they become readable.
        }

        @Override
        public void onStreamReadable(QuicConnection connection, QuicStream stream) {
            Http3Connection h3 = http3.get(connection);
            if (h3 == null) {
                return;
            }
            try {
                h3.onStreamReadable(stream);
            } catch (QuicException e) {
                connection.closeWithError(e.errorCode(), e.getMessage());
            }
        }

        @Override
        public void onClosed(QuicConnection connection, long errorCode, String reason) {
            accessLog.onConnectionClosed(peers.remove(connection), errorCode, reason);
            http3.remove(connection);
            // Drop the exchanges of a dead connection; their worker threads find
            // aborted=true and stop the next time they touch the hand-off queues.
            exchanges.values().removeIf(exchange -> {
                if (exchange.connection != connection) {
                    return false;
                }
                exchange.aborted = true;
                exchange.downloadQueue.clear(); // unblock a blocked worker thread
                return true;
            });
        }

        /**
         * Runs once per loop pass: summarises the access log, sweeps expired
         * upstream connections about once a second and pumps every pending
         * download.
         */
        @Override
        public void onLoopIteration() {
            accessLog.maybeSummarise(System.currentTimeMillis(), http3.size(), exchanges.size(), pool);
            long nowMs = System.nanoTime() / 1_000_000;
            if (nowMs - lastPoolSweepMs > 1_000) {
                lastPoolSweepMs = nowMs;
                pool.evictExpired();
            }
            if (exchanges.isEmpty()) {
                return;
            }
            // pumpDownload may remove exchanges, so iterate over a snapshot.
            for (Exchange exchange : new ArrayList<>(exchanges.values())) {
                pumpDownload(exchange);
            }
        }
    }

    /** HTTP/3 callbacks, on the event loop. */
    private final class Http3Events implements Http3Connection.Handler {
        private final QuicConnection connection;

        Http3Events(QuicConnection connection) {
            this.connection = connection;
        }

        @Override
        public void onRequest(Http3Connection.Http3Stream stream, HttpMessage request) {
            Object peer = peers.get(connection);
            Exchange exchange = new Exchange(connection, stream, request, peer,
                    config.forwardClientAddress() ? clientAddress(peer) : null);
            String problem = Http1Codec.requestProblem(request);
            if (problem != null) {
                respondWithFailure(exchange, "CONNECT".equals(request.method()) ? 501 : 400, problem);
                return;
            }
            // Register, then hand off: the worker thread connects upstream and
            // pulls the request body itself, so the connect does not block the loop.
            exchanges.put(stream, exchange);
            try {
                upstreamExecutor.execute(() -> runExchange(exchange));
            } catch (RejectedExecutionException e) {
                // The proxy is closing; not an upstream outage, so no 502.
                exchanges.remove(stream);
                exchange.aborted = true;
                stream.reset(H3_REQUEST_REJECTED);
            }
        }

        @Override
        public void onRequestBody(Http3Connection.Http3Stream stream, byte[] data, boolean last) {
            Exchange exchange = exchanges.get(stream);
            if (exchange == null || exchange.aborted) {
                return;
            }
            if (data.length > 0) {
                exchange.requestBytes += data.length;
                synchronized (exchange.uploadQueue) {
                    exchange.uploadQueue.addLast(data);
                    exchange.uploadQueued += data.length;
                    exchange.uploadQueue.notifyAll();
                }
                if (exchange.shouldPauseUpload()) {
                    stream.pauseReading();
                }
            }
            if (last) {
                synchronized (exchange.uploadQueue) {
                    exchange.uploadFinished = true;
                    exchange.uploadQueue.notifyAll();
                }
            }
        }

        @Override
        public void onRequestAborted(Http3Connection.Http3Stream stream, long errorCode) {
            Exchange exchange = exchanges.remove(stream);
            if (exchange == null) {
                return;
            }
            exchange.aborted = true;
            exchange.downloadQueue.clear();          // unblock a blocked worker
            synchronized (exchange.uploadQueue) {    // unblock an uploading worker
                exchange.uploadQueue.notifyAll();
            }
            if (exchange.status < 0) {
                exchange.status = 499; // conventional "client closed request"
            }
            logExchange(exchange);
        }
    }

    /**
     * State of one HTTP exchange. {@code forwardedFor} is the client IP address
     * to send as {@code x-forwarded-for}, or {@code null} when that header is
     * not being forwarded.
     */
    private final class Exchange {
        final QuicConnection connection;
        final Http3Connection.Http3Stream stream;
        final HttpMessage request;
        final Object peer;
        final String forwardedFor;
        String failure;

        // Upload queue (event loop produces, worker consumes):
        final ArrayDeque<byte[]> uploadQueue = new ArrayDeque<>();
        long uploadQueued;
        boolean uploadFinished;

        // Retry replay buffer (worker thread only):
        final ArrayDeque<byte[]> sentBody = new ArrayDeque<>();
        /** Set when the upstream connection must not be reused after this exchange. */
        volatile boolean closeUpstream;
        long sentBodyBytes;
        boolean bodyReplayable = true;

        // Download queue (worker produces, event loop consumes):
        final BlockingQueue<byte[]> downloadQueue;
        volatile boolean downloadFinished;

        // Cross-thread lifecycle:
        volatile boolean aborted;
        volatile HttpMessage responseHead;

        // Event-loop-owned:
        boolean responseHeadSent;
        boolean streamFinished;

        // Logging:
        final long startedAtNanos = System.nanoTime();
        volatile long requestBytes;
        volatile long responseBytes;
        volatile boolean upstreamReused;
        volatile int status = -1;
        boolean logged;

        Exchange(QuicConnection connection, Http3Connection.Http3Stream stream, HttpMessage request,
                Object peer, String forwardedFor) {
            this.connection = connection;
            this.stream = stream;
            this.request = request;
            this.peer = peer;
            this.forwardedFor = forwardedFor;
            this.downloadQueue = new ArrayBlockingQueue<>(config.downloadQueueChunks());
        }

        /** {@code true} once the response head is known or sent. */
        boolean responseStarted() {
            return responseHead != null || responseHeadSent;
        }

        /** {@code true} when the buffered upload has hit its window. */
        boolean shouldPauseUpload() {
            return uploadQueued >= config.uploadWindowBytes();
        }
    }

    // ---------------------------------------------------------------------
    // Per-exchange worker (one short-lived task each, on the shared executor)
    // ---------------------------------------------------------------------

    private void runExchange(Exchange exchange) {
        boolean admitted = false;
        try {
            admitted = upstreamGate == null || upstreamGate.enter(() -> exchange.aborted);
            if (!admitted) {
                return; // aborted while queued for an upstream connection
            }
            if (!attemptExchange(exchange, true)) {
                attemptExchange(exchange, false);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (admitted && upstreamGate != null) {
                upstreamGate.leave();
            }
            exchange.downloadFinished = true;
            server.execute(() -> pumpDownload(exchange));
        }
    }

    /**
     * Performs one upstream round trip. Returns {@code false} only for a retry
     * opportunity: the reused connection died before a response started and the
     * request could be replayed (in which case the caller reconnects fresh:
     * the retry, without {@code mayRetry}, takes no pooled connection).
     */
    private boolean attemptExchange(Exchange exchange, boolean mayRetry) {
        try (UpstreamPool.Lease lease = pool.acquire(mayRetry)) {
            exchange.upstreamReused = lease.isReused();
            lease.describe(exchange.request.method() + " " + exchange.request.path());
            try {
                writeRequest(exchange, lease.output());
                if (exchange.aborted) {
                    return true;
                }
                String method = exchange.request.method();
                Http1Codec.Response response = Http1Codec.readResponse(lease.input(), method);
                exchange.responseHead = buildResponseHead(response, method);
                // The head is ready: wake the loop so the download starts now.
                server.execute(() -> pumpDownload(exchange));

                streamResponseBody(exchange, Http1Codec.bodyStream(lease.input(), response));
                if (response.keepAlive() && !exchange.aborted && !exchange.closeUpstream) {
                    lease.markReusable();
                } else if (!exchange.aborted) {
                    // The connection is not reused: let the upstream close it
                    // first, discarding whatever it still sends.
                    awaitUpstreamClose(exchange, lease);
                }
                return true;
            } catch (BodyFramingException e) {
                // The request itself is malformed: answer 400, never 502 or a
                // replay.
                failExchange(exchange, 400, e.getMessage());
                return true;
            } catch (IOException e) {
                if (mayRetry && lease.isReused() && !exchange.responseStarted() && exchange.bodyReplayable) {
                    return false;
                }
                failExchange(exchange, 502, "upstream request failed: " + e.getMessage());
                return true;
            }
        } catch (IOException e) {
            failExchange(exchange, 502, "cannot reach the upstream: " + e.getMessage());
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return true;
        } catch (RuntimeException e) {
            // An unexpected proxy bug must surface to the client as a 500
            // rather than strand the client.
            failExchange(exchange, 500, "proxy error: " + e);
            return true;
        }
    }

    /**
     * Finishes the client's stream, then waits for the upstream to close the
     * connection, discarding what it still sends: at most 64 KiB, with a
     * one-second read timeout.
     */
    private void awaitUpstreamClose(Exchange exchange, UpstreamPool.Lease lease) {
        // The response is complete; let the loop finish the stream now.
        exchange.downloadFinished = true;
        server.execute(() -> pumpDownload(exchange));
        try {
            lease.socket.setSoTimeout(1000);
            InputStream in = lease.input();
            byte[] sink = new byte[512];
            for (int n, total = 0; (n = in.read(sink)) >= 0 && (total += n) < 64 * 1024;) { }
        } catch (IOException ignored) {
            // Timeout or reset: the response has already been read whole.
        }
    }

    /**
     * Writes the request, streaming the body as it arrives from the loop, and
     * keeps a copy of a small enough body for a replay on a retry. A body of
     * unknown length is chunk-framed; after a request with a body the upstream
     * connection is not reused.
     */
    private void writeRequest(Exchange exchange, OutputStream out) throws IOException, InterruptedException {
        long declaredLength = exchange.request.contentLength();
        boolean chunked = declaredLength < 0 && mayHaveBody(exchange.request);
        if (chunked) {
            synchronized (exchange.uploadQueue) {
                // An already finished, empty upload needs no chunked framing.
                if (exchange.uploadFinished && exchange.uploadQueue.isEmpty() && exchange.sentBody.isEmpty()) {
                    chunked = false;
                }
            }
        }
        // A declared body must arrive at exactly its length; chunked framing
        // has no length to keep.
        long allowed = chunked ? Long.MAX_VALUE : Math.max(0, declaredLength);
        long written = 0;

        exchange.closeUpstream = chunked || allowed > 0;
        Http1Codec.writeRequest(out, withForwardedHeaders(exchange.request, exchange.forwardedFor,
                config.strippedRequestHeaders(), config.addForwardedHeaders()),
                chunked ? -1 : allowed, !exchange.closeUpstream);
        for (byte[] already : exchange.sentBody) {
            written = checkBodyLength(written, already.length, allowed);
            if (chunked) {
                Http1Codec.writeChunk(out, already, 0, already.length);
            } else {
                out.write(already);
            }
        }

        while (true) {
            byte[] chunk;
            synchronized (exchange.uploadQueue) {
                while (exchange.uploadQueue.isEmpty() && !exchange.uploadFinished && !exchange.aborted) {
                    // Bounded wait; the condition is re-checked either way.
                    exchange.uploadQueue.wait(250);
                }
                if (exchange.aborted) {
                    return;
                }
                chunk = exchange.uploadQueue.pollFirst();
                if (chunk != null) {
                    exchange.uploadQueued -= chunk.length;
                }
            }
            if (chunk == null) {
                // Only exits once the upload has finished, so every queued byte
                // has already been written.
                break;
            }
            written = checkBodyLength(written, chunk.length, allowed);
            if (exchange.bodyReplayable) {
                exchange.sentBody.addLast(chunk);
                exchange.sentBodyBytes += chunk.length;
                if (exchange.sentBodyBytes > config.replayableBodyBytes()) {
                    // Too large to keep for a replay; this request will not be
                    // retried.
                    exchange.bodyReplayable = false;
                    exchange.sentBody.clear();
                    exchange.sentBodyBytes = 0;
                }
            }
            if (chunked) {
                Http1Codec.writeChunk(out, chunk, 0, chunk.length);
            } else {
                out.write(chunk);
            }
            // The queue shrank; let the loop resume the client's reading.
            server.execute(() -> resumeUploadIfDrained(exchange));
        }
        if (!chunked && written != allowed) {
            throw new BodyFramingException(
                    "the request body ended after " + written + " of the " + allowed
                            + " bytes its content-length declared");
        }
        if (chunked) {
            Http1Codec.writeLastChunk(out);
        }
        out.flush();
    }

    /**
     * Counts a body chunk against the length the head declared, throwing
     * rather than forwarding an excess.
     */
    private static long checkBodyLength(long written, int more, long allowed)
            throws BodyFramingException {
        if (more > allowed - written) {
            throw new BodyFramingException(allowed == 0
                    ? "the request carries a body its method and headers declared none for"
                    : "the request body is longer than the " + allowed
                            + " bytes its content-length declared");
        }
        return written + more;
    }

    /** A request body that does not match the framing its head declared. */
    static final class BodyFramingException extends IOException {
        private static final long serialVersionUID = 1L;

        BodyFramingException(String message) {
            super(message);
        }
    }

    private void resumeUploadIfDrained(Exchange exchange) {
        if (exchange.aborted || !exchange.stream.isReadPaused()) {
            return;
        }
        if (exchange.shouldPauseUpload()) {
            return;
        }
        exchange.stream.resumeReading();
        Http3Connection h3 = http3.get(exchange.connection);
        if (h3 == null) {
            return;
        }
        try {
            h3.onStreamReadable(exchange.stream.quicStream());
        } catch (QuicException e) {
            exchange.connection.closeWithError(e.errorCode(), e.getMessage());
        }
    }

    /**
     * Streams the response body from the upstream into the download queue,
     * blocking (bounded by the queue) so a fast upstream backs off to what the
     * event loop can drain.
     */
    private void streamResponseBody(Exchange exchange, InputStream body) throws IOException, InterruptedException {
        byte[] buffer = new byte[config.chunkBytes()];
        while (!exchange.aborted) {
            int n = body.read(buffer);
            if (n < 0) {
                break;
            }
            if (n == 0) {
                continue;
            }
            byte[] chunk = Bytes.slice(buffer, 0, n);
            while (!exchange.downloadQueue.offer(chunk, 200, TimeUnit.MILLISECONDS)) {
                if (exchange.aborted) {
                    return;
                }
            }
            // Wake the loop so it sends the fresh data.
            server.execute(() -> pumpDownload(exchange));
        }
    }

    private static boolean mayHaveBody(HttpMessage request) {
        String method = request.method();
        return !method.equals("GET") && !method.equals("HEAD") && !method.equals("DELETE");
    }

    /**
     * Copies {@code request} for HTTP/1.1 forwarding, with no header stripping
     * policy: see {@link #withForwardedHeaders(HttpMessage, String, List, boolean)}.
     */
    static HttpMessage withForwardedHeaders(HttpMessage request, String clientAddress, boolean addProto) {
        return withForwardedHeaders(request, clientAddress, List.of(), addProto);
    }

    /**
     * Copies {@code request} for HTTP/1.1 forwarding. Client-supplied
     * forwarding headers and headers starting with any of the {@code stripped}
     * prefixes are dropped. When {@code clientAddress} is non-null it becomes
     * the single {@code x-forwarded-for} value, and {@code addProto} adds
     * {@code x-forwarded-proto: https}.
     */
    static HttpMessage withForwardedHeaders(HttpMessage request, String clientAddress, List<String> stripped,
            boolean addProto) {
        HttpMessage copy = HttpMessage.request(request.method(), request.scheme(),
                request.authority(), request.path());
        for (Qpack.Field field : request.headers()) {
            if (!isForwardingHeader(field.name()) && !hasPrefix(field.name(), stripped)) {
                copy.addHeader(field.name(), field.value());
            }
        }
        if (clientAddress != null) {
            copy.addHeader("x-forwarded-for", clientAddress);
        }
        if (addProto) {
            copy.addHeader("x-forwarded-proto", "https");
        }
        return copy;
    }

    private static boolean hasPrefix(String name, List<String> prefixes) {
        for (String prefix : prefixes) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The client-forwarding headers that must not be copied from the incoming
     * request, so {@code x-forwarded-for} carries only what this proxy vouches for.
     */
    private static boolean isForwardingHeader(String name) {
        return name.startsWith("x-forwarded-") || name.equals("forwarded") || name.equals("x-real-ip");
    }

    /**
     * The client IP address for an outgoing {@code x-forwarded-for}, or
     * {@code null} when there is none. An IPv4-mapped IPv6 address is given as
     * its IPv4 dotted quad, and an IPv6 scope id is stripped.
     */
    static String clientAddress(Object peer) {
        if (!(peer instanceof InetSocketAddress socket)) {
            return null;
        }
        InetAddress address = socket.getAddress();
        if (address == null) {
            return null; // an unresolved peer carries nothing routable to forward
        }
        byte[] raw = address.getAddress(); // 4 bytes for IPv4, 16 for IPv6
        if (raw.length == 16 && isIpv4Mapped(raw)) {
            // ::ffff:a.b.c.d is an IPv4 client on a dual-stack socket.
            return (raw[12] & 0xFF) + "." + (raw[13] & 0xFF) + "."
                    + (raw[14] & 0xFF) + "." + (raw[15] & 0xFF);
        }
        String host = address.getHostAddress(); // literal, no reverse DNS
        int zone = host.indexOf('%'); // an IPv6 link-local address can carry a scope id
        return zone < 0 ? host : host.substring(0, zone);
    }

    /** {@code ::ffff:/96}: the four-byte tail is the IPv4 address. */
    private static boolean isIpv4Mapped(byte[] address) {
        for (int i = 0; i < 10; i++) {
            if (address[i] != 0) {
                return false;
            }
        }
        return address[10] == (byte) 0xFF && address[11] == (byte) 0xFF;
    }

    private static HttpMessage buildResponseHead(Http1Codec.Response response, String requestMethod) {
        HttpMessage head = response.message();
        // Connection-specific fields describe the upstream hop and are not
        // forwarded over HTTP/3.
        head.removeHeader("connection");
        head.removeHeader("keep-alive");
        head.removeHeader("transfer-encoding");
        head.removeHeader("upgrade");
        head.removeHeader("proxy-connection");
        // The upstream's framing is dropped; a definite length is re-added
        // where one is known.
        head.removeHeader("content-length");
        if (response.framing() == Http1Codec.BodyFraming.CONTENT_LENGTH) {
            head.addHeader("content-length", Long.toString(response.contentLength()));
        } else if ("HEAD".equalsIgnoreCase(requestMethod) && response.contentLength() >= 0) {
            // A HEAD response carries the length a GET would have sent, with
            // no body.
            head.addHeader("content-length", Long.toString(response.contentLength()));
        }
        return head;
    }

    // ---------------------------------------------------------------------
    // Event-loop side of the download pump
    // ---------------------------------------------------------------------

    private void pumpDownload(Exchange exchange) {
        if (exchange.aborted) {
            exchanges.remove(exchange.stream);
            return;
        }
        try {
            if (!exchange.responseHeadSent) {
                HttpMessage head = exchange.responseHead;
                if (head == null) {
                    return;
                }
                exchange.stream.sendResponse(head);
                exchange.responseHeadSent = true;
            }
            // Keep roughly one window ahead of the network.
            while (exchange.stream.bytesQueuedToSend() < config.downloadWindowBytes()) {
                byte[] chunk = exchange.downloadQueue.poll();
                if (chunk == null) {
                    break;
                }
                exchange.responseBytes += chunk.length;
                exchange.stream.sendBody(chunk);
            }
            if (exchange.downloadFinished && exchange.downloadQueue.isEmpty() && !exchange.streamFinished) {
                exchange.streamFinished = true;
                exchange.stream.finish();
                exchanges.remove(exchange.stream);
                logExchange(exchange);
            }
        } catch (QuicException | RuntimeException e) {
            // A failed send must not strand the worker: abandon the exchange
            // and reset the stream.
            exchange.aborted = true;
            exchanges.remove(exchange.stream);
            exchange.stream.reset(H3_INTERNAL_ERROR);
            if (exchange.failure == null) {
                exchange.failure = "cannot send the response: " + e;
            }
            logExchange(exchange);
        }
    }

    /** Emits the exchange's access-log entry exactly once. */
    private void logExchange(Exchange exchange) {
        if (exchange.logged) {
            return;
        }
        exchange.logged = true;
        HttpMessage head = exchange.responseHead;
        accessLog.onRequest(exchange.peer, exchange.request.method(),
                exchange.request.path(), head != null ? head.status() : exchange.status,
                exchange.requestBytes, exchange.responseBytes,
                Duration.ofNanos(System.nanoTime() - exchange.startedAtNanos),
                exchange.upstreamReused, exchange.failure);
    }

    private void failExchange(Exchange exchange, int status, String detail) {
        server.execute(() -> respondWithFailure(exchange, status, detail));
    }

    /**
     * Event-loop side of an abandoned exchange: complete the response as an
     * error, or reset the stream when a response has already started.
     */
    private void respondWithFailure(Exchange exchange, int status, String detail) {
        if (exchange.aborted) {
            return;
        }
        exchange.aborted = true;
        exchanges.remove(exchange.stream);
        exchange.status = status;
        exchange.failure = detail;
        try {
            if (exchange.responseHeadSent) {
                // The response already started; a complete error cannot be sent.
                exchange.stream.reset(H3_INTERNAL_ERROR);
            } else {
                byte[] body = detail.getBytes(StandardCharsets.UTF_8);
                exchange.stream.sendResponse(HttpMessage.response(status)
                        .addHeader("content-type", "text/plain; charset=utf-8")
                        .addHeader("content-length", Integer.toString(body.length)));
                exchange.stream.sendBody(body);
                exchange.stream.finish();
            }
        } catch (QuicException | RuntimeException e) {
            // The stream or connection is already gone.
            exchange.stream.reset(H3_INTERNAL_ERROR);
        }
        logExchange(exchange);
    }

    /**
     * Rate limiting for loop-error reports: within a {@value #INTERVAL_MS} ms
     * window per distinct error only the first is reported, the next report
     * carries the count of those suppressed, and at most {@value #MAX_TRACKED}
     * distinct errors are tracked. Used only from the event loop.
     */
    static final class ErrorThrottle {
        static final long INTERVAL_MS = 10_000;
        private static final int MAX_TRACKED = 64;

        /** key -> [windowStartMs, suppressed]; access-ordered, so LRU eviction. */
        private final Map<String, long[]> seen =
                new LinkedHashMap<String, long[]>(16, 0.75f, true) {
                    @Override
                    protected boolean removeEldestEntry(Map.Entry<String, long[]> eldest) {
                        return size() > MAX_TRACKED;
                    }
                };

        /**
         * {@code 0} for a first sighting, the swallowed count once the window
         * has passed, {@code -1} while the window still suppresses.
         */
        long admit(String key, long nowMs) {
            long[] entry = seen.get(key);
            if (entry == null) {
                seen.put(key, new long[] {nowMs, 0});
                return 0;
            }
            if (nowMs - entry[0] < INTERVAL_MS) {
                entry[1]++;
                return -1;
            }
            long suppressed = entry[1];
            entry[0] = nowMs;
            entry[1] = 0;
            return suppressed;
        }
    }
}
