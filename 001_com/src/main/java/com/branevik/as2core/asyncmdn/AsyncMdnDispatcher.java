package com.branevik.as2core.asyncmdn;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.LimitExceededException;
import com.branevik.as2core.http.BodySource;
import com.branevik.as2core.http.EarlySuccessException;
import com.branevik.as2core.http.Http11Client;
import com.branevik.as2core.http.HttpHeaders;
import com.branevik.as2core.http.HttpResponse;
import com.branevik.as2core.http.ResponseTooLargeException;
import com.branevik.as2core.http.SocketSupplier;
import com.branevik.as2core.util.Bytes;
import com.branevik.as2core.util.Hex;
import com.branevik.as2core.util.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Delivers queued asynchronous MDNs from one queue directory, which a dispatcher holds exclusively
 * through a lock file.
 *
 * <p><b>Files.</b> Each job is two files: {@code <stem>.body} (the exact wire bytes) and {@code
 * <stem>.job} (the {@link JobFile}), both written durably to temporaries and renamed, body first. The
 * job file is the commit record: a body without one is a leftover and is deleted on start. A job is
 * removed on every definitive outcome; corrupt files are set aside or deleted.</p>
 *
 * <p><b>Retry policy.</b> Connection failures, 408/425/429/5xx ({@link RetryAfter} as a floor on the
 * delay) and other I/O failures are retried; every other status is permanent. A job whose next attempt
 * would fall past its maximum age is given up instead of retried. Connection failures pause the partner
 * address for a growing delay; any reply from it clears the pause.</p>
 *
 * <p><b>Bounds.</b> At most {@code perDestination} deliveries run at once per partner address and per
 * host; failure receipts in flight share a cap of the same size. Failure receipts queued per partner are
 * capped, the oldest being evicted.</p>
 */
public final class AsyncMdnDispatcher implements AsyncMdnQueue, AutoCloseable {

    /** 16 MiB: the largest job body accepted. */
    public static final int MAX_BODY_BYTES = 16 * 1024 * 1024;

    /** Limit id a job body over {@link #MAX_BODY_BYTES} is refused under. */
    public static final String LIMIT_BODY = "asyncMdnBodyBytes";

    static final long MAX_IDLE_WAIT_MILLIS = 1000L;
    static final long CLOSE_JOIN_MILLIS = 5000L;
    static final long ERROR_PAUSE_MILLIS = 1000L;

    /**
     * Receives one notification per delivery outcome. Callbacks run on the thread that produced the
     * outcome, never under the dispatcher lock, and a throwing listener is ignored.
     */
    public interface Listener {
        /** Shared no-op listener; a {@code null} listener defaults to it. */
        Listener NONE = new Listener() {
            @Override
            public void delivered(String uuid, int status) {
            }

            @Override
            public void failed(String uuid, String reason, boolean permanent) {
            }
        };

        /** A receipt was accepted (2xx). */
        void delivered(String uuid, int status);

        /**
         * A delivery attempt failed. {@code permanent} = the job was dropped (expired, rejected, corrupt,
         * replaced or evicted); otherwise it will be attempted again.
         */
        void failed(String uuid, String reason, boolean permanent);
    }

    // headers the HTTP client writes; a job may not store them
    private static final String[] RESERVED = {"Host", "Content-Length", "Transfer-Encoding", "Expect"};
    private static final int MAX_REASON = 300;
    private static final Comparator<Entry> BY_DUE = Comparator.comparingLong((Entry e) -> e.nextMillis)
            .thenComparingLong(e -> e.seq);
    private static final Comparator<Entry> BY_AGE = Comparator.comparingLong(
            (Entry e) -> e.job.createdMillis()).thenComparingLong(e -> e.seq);

    // queue directories claimed by live dispatchers in this JVM
    private static final Set<Object> CLAIMED = ConcurrentHashMap.newKeySet();

    private final Path dir;
    private final SocketSupplier sockets;
    private final DispatchOptions options;
    private final Clock clock;
    private final Listener listener;
    private final Http11Client client;
    private final int perDestination;
    private final long exchangeMillis;
    private final String tmpPrefix;
    private final AtomicLong tmpCounter = new AtomicLong();
    private final Object claim;
    private final FileChannel lockChannel;
    private final FileLock fileLock;
    private final QueueFiles.DirectorySync dirSync;

    private final ReentrantLock state = new ReentrantLock();
    private final Condition changed = state.newCondition();
    private final Map<String, Entry> entries = new HashMap<>();
    private final TreeSet<Entry> ready = new TreeSet<>(BY_DUE);
    private final Map<String, TreeSet<Entry>> failureMdnsByPartner = new HashMap<>();
    private final Map<String, Dest> dests = new HashMap<>();
    private final Map<String, Dest> hosts = new HashMap<>();
    private final List<Thread> workers = new ArrayList<>();
    private int failureInFlight;
    private long seq;
    private boolean started;
    private long wakeMillis;

    private volatile boolean closed;
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();

    /**
     * Claims the queue directory. Its files are loaded by {@link #start()}.
     *
     * @param listener may be {@code null}
     * @throws IOException   the directory cannot be prepared or the lock file cannot be opened
     * @throws As2Exception the queue is already open in this JVM or held by another process
     */
    public AsyncMdnDispatcher(Path queueDir, SocketSupplier sockets, DispatchOptions options,
            Clock clock, Listener listener) throws IOException {
        this(queueDir, sockets, options, clock, listener, null);
    }

    AsyncMdnDispatcher(Path queueDir, SocketSupplier sockets, DispatchOptions options, Clock clock,
            Listener listener, QueueFiles.DirectorySync dirSync) throws IOException {
        if (queueDir == null || sockets == null || options == null || clock == null) {
            throw new IllegalArgumentException("queueDir, sockets, options and clock are required");
        }
        this.dir = queueDir;
        this.sockets = sockets;
        this.options = options;
        this.clock = clock;
        this.listener = listener == null ? Listener.NONE : listener;
        Http11Client.Options http = options.http().withExpectContinue(false);
        if (http.readTimeoutMillis() == 0) {
            // no read timeout configured: wait at most ten minutes for a reply
            http = http.withReadTimeoutMillis(600_000);
        }
        this.client = new Http11Client(http);
        this.perDestination = options.perDestinationLimit();
        this.exchangeMillis = options.exchangeDeadlineMillis();
        byte[] token = new byte[6];
        new SecureRandom().nextBytes(token);
        this.tmpPrefix = "." + Hex.encode(token) + ".";
        QueueFiles.prepareDirectory(queueDir);
        // claim before locking: a second tryLock in this JVM would throw OverlappingFileLockException
        Object key = claimKey(queueDir);
        if (!CLAIMED.add(key)) {
            throw lockedException(queueDir);
        }
        boolean done = false;
        FileChannel channel = null;
        try {
            Path lockFile = queueDir.resolve(".lock");
            channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock lock;
            try {
                lock = channel.tryLock();
            } catch (OverlappingFileLockException e) {
                lock = null;
            }
            if (lock == null) {
                throw lockedException(queueDir);
            }
            QueueFiles.restrictQuietly(lockFile);
            this.claim = key;
            this.lockChannel = channel;
            this.fileLock = lock;
            this.dirSync = dirSync != null ? dirSync : QueueFiles.probeDirectorySync(queueDir);
            done = true;
        } finally {
            if (!done) {
                Streams.closeQuietly(channel);
                CLAIMED.remove(key);
            }
        }
    }

    private static Object claimKey(Path dir) throws IOException {
        Path real = dir.toRealPath();
        // the file key identifies the directory however it is reached; the real path is the fallback
        Object fileKey = Files.readAttributes(real, BasicFileAttributes.class).fileKey();
        return fileKey != null ? fileKey : real.toString();
    }

    private static As2Exception lockedException(Path dir) {
        return new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR,
                "async MDN queue locked: another dispatcher uses " + dir);
    }

    /**
     * Persists the job (body first, job file second — the commit), then forces the queue
     * directory.
     *
     * @throws LimitExceededException body above {@link #MAX_BODY_BYTES}
     * @throws IllegalArgumentException the job cannot name a queue file, carries a header the
     *                                  client writes itself, or names an unsupported destination
     * @throws IOException              the files cannot be written or the directory cannot be forced
     * @throws As2Exception             forcing the directory failed otherwise, or the queue is closed
     */
    @Override
    public void enqueue(AsyncMdnJob job) throws IOException {
        if (job == null) {
            throw new IllegalArgumentException("job is null");
        }
        String stem = QueueFiles.stem(job.uuid()); // names the files
        if (stem == null) {
            throw new IllegalArgumentException("job uuid cannot name a queue file");
        }
        String problem = destinationProblem(job.destination());
        if (problem != null) {
            throw new IllegalArgumentException(problem);
        }
        String reserved = reservedHeader(job.headers());
        if (reserved != null) {
            throw new IllegalArgumentException(reserved + " is written by the HTTP client, not stored in a job");
        }
        byte[] body = job.body();
        if (body.length > MAX_BODY_BYTES) {
            throw new LimitExceededException(LIMIT_BODY, MAX_BODY_BYTES);
        }
        HttpHeaders headers = copy(job.headers());
        long now = clock.millis();
        JobFile.Stored stored = new JobFile.Stored(job.uuid(), job.partnerId(), job.destination(),
                job.address(), headers, job.failureMdn(), now, 0, now, body.length, sha256(body));
        byte[] jobBytes = JobFile.encode(stored);
        if (closed) {
            throw closedException(); // before any file exists
        }
        Path tmpBody = newTmp();
        Path tmpJob = newTmp();
        List<Notice> notices = new ArrayList<>();
        boolean placed = false;
        try {
            QueueFiles.writeDurably(tmpBody, body);
            QueueFiles.writeDurably(tmpJob, jobBytes);
            Entry old;
            Entry e;
            state.lock();
            try {
                if (closed) {
                    throw closedException();
                }
                old = entries.get(stem); // re-enqueue under one uuid replaces the old job
                if (old != null) {
                    detach(old);
                }
                try {
                    QueueFiles.rename(tmpBody, bodyPath(stem));
                    QueueFiles.rename(tmpJob, jobPath(stem));
                } catch (IOException | RuntimeException ex) {
                    // either rename may have landed: clear both names so no half job survives,
                    // and the replaced receipt is gone too
                    deleteFiles(stem);
                    if (old != null) {
                        notices.add(Notice.failed(old.job.uuid(),
                                "replaced by an enqueue that failed", true));
                    }
                    throw ex;
                }
                placed = true; // the renames consumed the temp names; cleanup must not touch them now
                e = new Entry(stem, stored, ++seq, 0, now);
                attach(e);
                // the newcomer may push its partner over the failure-receipt cap
                if (e.job.failureMdn()) {
                    for (Entry evicted : enforceFailureBound(partnerKey(e.job.partnerId()))) {
                        notices.add(Notice.failed(evicted.job.uuid(), "evicted: more than "
                                + options.maxQueuedFailureMdnsPerPartner()
                                + " failure receipts queued for the partner", true));
                    }
                }
                changed.signalAll();
            } finally {
                state.unlock();
            }
            // forced outside the lock; on failure the new job is withdrawn again
            try {
                dirSync.force(dir);
            } catch (IOException | RuntimeException ex) {
                state.lock();
                try {
                    if (entries.get(stem) == e) { // a newer enqueue under the uuid is untouched
                        detach(e);
                        deleteFiles(stem);
                    }
                    if (old != null) {
                        notices.add(Notice.failed(old.job.uuid(),
                                "replaced by an enqueue that failed", true));
                    }
                } finally {
                    state.unlock();
                }
                if (ex instanceof IOException io) {
                    throw io;
                }
                throw As2Exception.wrap(ex, Failure.UNEXPECTED_PROCESSING_ERROR,
                        "cannot force the queue directory");
            }
        } finally {
            if (!placed) {
                QueueFiles.deleteQuietly(tmpBody);
                QueueFiles.deleteQuietly(tmpJob);
            }
            notify(notices);
        }
    }

    /** Loads the queued jobs and starts the worker threads; may be called once. */
    public void start() {
        List<Thread> toStart = new ArrayList<>();
        List<Notice> notices;
        state.lock();
        try {
            if (closed) {
                throw new IllegalStateException("dispatcher is closed");
            }
            if (started) {
                throw new IllegalStateException("dispatcher already started");
            }
            try {
                notices = loadLocked();
            } catch (IOException e) {
                throw new UncheckedIOException(As2Exception.wrap(e,
                        Failure.UNEXPECTED_PROCESSING_ERROR, "cannot list the async MDN queue"));
            }
            started = true;
            for (int i = 0; i < options.threads(); i++) {
                Thread t = new Thread(this::work, "as2-async-mdn-" + i);
                t.setDaemon(true);
                toStart.add(t);
            }
            workers.addAll(toStart);
            changed.signalAll();
        } finally {
            state.unlock();
        }
        for (Thread t : toStart) {
            t.start();
        }
        notify(notices); // jobs dropped at load are reported
    }

    /**
     * One synchronous dispatch pass: delivers every job that is due, on the calling thread,
     * honouring all concurrency limits (jobs whose gate is full or still paused are left for later).
     * Does not start workers.
     */
    public void runOnce() {
        List<Entry> due = new ArrayList<>();
        long now;
        state.lock();
        try {
            if (closed) {
                return;
            }
            now = clock.millis();
            for (Entry e : ready) {
                if (e.nextMillis > now) {
                    break;
                }
                due.add(e);
            }
        } finally {
            state.unlock();
        }
        for (Entry e : due) {
            boolean claimed = false;
            state.lock();
            try {
                if (closed) {
                    return;
                }
                if (e.removed || e.inFlight || e.nextMillis > now) {
                    continue;
                }
                int decision = decide(e, now);
                if (decision == DEFER) {
                    ready.remove(e);
                    e.nextMillis = deferredMillis(e);
                    ready.add(e);
                } else if (decision == CLAIM) {
                    ready.remove(e);
                    markInFlight(e);
                    claimed = true;
                }
            } finally {
                state.unlock();
            }
            if (claimed) {
                attempt(e);
            }
        }
    }

    /** Jobs currently queued (in flight or waiting). */
    public int pending() {
        state.lock();
        try {
            return entries.size();
        } finally {
            state.unlock();
        }
    }

    /** The queue directory this dispatcher owns. */
    public Path queueDirectory() {
        return dir;
    }

    /** The options this dispatcher was built with. */
    public DispatchOptions options() {
        return options;
    }

    /** Stops the workers, closes in-flight sockets and releases the directory lock. Idempotent. */
    @Override
    public void close() {
        List<Thread> ws;
        state.lock();
        try {
            if (closed) {
                return;
            }
            closed = true;
            ws = new ArrayList<>(workers);
            changed.signalAll();
        } finally {
            state.unlock();
        }
        // closing a live socket unblocks its reader, so the join below does not wait out a read
        // deadline
        for (Socket s : openSockets) {
            Streams.closeQuietly(s);
        }
        for (Thread t : ws) {
            if (t != Thread.currentThread()) {
                t.interrupt();
            }
        }
        // one shared deadline for all joins
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(CLOSE_JOIN_MILLIS);
        boolean interrupted = false;
        for (Thread t : ws) {
            long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            if (t == Thread.currentThread() || left <= 0) {
                continue;
            }
            try {
                t.join(left);
            } catch (InterruptedException e) {
                interrupted = true;
                break;
            }
        }
        try {
            fileLock.release();
        } catch (IOException | RuntimeException e) {
            // best-effort: the channel close below frees it too
        }
        Streams.closeQuietly(lockChannel);
        CLAIMED.remove(claim);
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void work() {
        while (true) {
            try {
                Entry e = take();
                if (e == null) {
                    return;
                }
                attempt(e);
            } catch (InterruptedException ie) {
                // only close ends a worker; a stray interrupt is ignored
                if (closed) {
                    return;
                }
            } catch (Throwable t) {
                // any escape would end the worker silently and stall the queue, so back off and
                // keep serving
                if (!pauseAfterError()) {
                    return;
                }
            }
        }
    }

    // waits a moment after an error so a repeating failure does not busy-spin; false once closed
    private boolean pauseAfterError() {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ERROR_PAUSE_MILLIS);
        state.lock();
        try {
            while (!closed) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    return true;
                }
                try {
                    changed.awaitNanos(left);
                } catch (InterruptedException e) {
                    // stay responsive to close
                }
            }
            return false;
        } finally {
            state.unlock();
        }
    }

    /**
     * Blocks until a job is deliverable, returning {@code null} once the dispatcher closes. A runnable
     * job for a saturated destination is neither taken nor prevents other jobs from being taken.
     */
    private Entry take() throws InterruptedException {
        state.lock();
        try {
            while (!closed) {
                long now = clock.millis();
                Entry e = claimNext(now);
                if (e != null) {
                    return e;
                }
                long wait = wakeMillis == Long.MAX_VALUE
                        ? MAX_IDLE_WAIT_MILLIS  // nothing scheduled; enqueue, a freed slot, and close all signal
                        : Math.max(1, Math.min(wakeMillis - now, MAX_IDLE_WAIT_MILLIS));
                changed.await(wait, TimeUnit.MILLISECONDS);
            }
            return null;
        } finally {
            state.unlock();
        }
    }

    /** Removes and returns the first claimable due job, or {@code null}, recording the next wake. */
    private Entry claimNext(long now) {
        List<Entry> deferred = null;
        Entry found = null;
        long wake = Long.MAX_VALUE;
        Iterator<Entry> it = ready.iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            if (e.nextMillis > now) {
                wake = e.nextMillis; // ready is due-ordered: nothing later can be runnable
                break;
            }
            int decision = decide(e, now);
            if (decision == WAIT) {
                continue; // stays queued; re-examined on the next wake-up
            }
            it.remove();
            if (decision == CLAIM) {
                found = e;
                break;
            }
            e.nextMillis = deferredMillis(e); // DEFER: park it until the partner opens again
            if (deferred == null) {
                deferred = new ArrayList<>();
            }
            deferred.add(e);
            wake = Math.min(wake, e.nextMillis);
        }
        if (deferred != null) {
            ready.addAll(deferred);
        }
        if (found != null) {
            markInFlight(found);
        }
        wakeMillis = wake;
        return found;
    }

    // CLAIM = take now; DEFER = blocked until the partner's pause lapses; WAIT = a slot is busy,
    // come back when one frees.
    private static final int CLAIM = 0;
    private static final int DEFER = 1;
    private static final int WAIT = 2;

    private int decide(Entry e, long now) {
        if (expired(e, now)) {
            return CLAIM; // the attempt drops it as expired
        }
        Dest d = e.dest;
        if (d.blockedUntil > now) {
            return DEFER;
        }
        if (d.inFlight >= perDestination || e.host.inFlight >= perDestination) {
            return WAIT;
        }
        // failure receipts in flight are capped as a whole, so they cannot occupy every worker
        return e.job.failureMdn() && failureInFlight >= perDestination ? WAIT : CLAIM;
    }

    // the earliest wake for a DEFER-ed job: its partner's pause lapsing, or its give-up window closing
    private long deferredMillis(Entry e) {
        return Math.min(e.dest.blockedUntil, expiryMillis(e));
    }

    // the first millisecond at which the job counts as expired; saturates rather than wrapping
    private long expiryMillis(Entry e) {
        long created = e.job.createdMillis();
        long limit = options.maxAgeFor(e.job.failureMdn()).toMillis() + 1;
        return created > Long.MAX_VALUE - limit ? Long.MAX_VALUE : created + limit;
    }

    private boolean expired(Entry e, long now) {
        return e.job.createdMillis() < now - options.maxAgeFor(e.job.failureMdn()).toMillis();
    }

    private void markInFlight(Entry e) {
        e.inFlight = true;
        e.dest.inFlight++;
        e.host.inFlight++;
        if (e.job.failureMdn()) {
            failureInFlight++;
        }
    }

    private void finishAttempt(Entry e) {
        if (!e.inFlight) {
            return;
        }
        e.inFlight = false;
        e.dest.inFlight--;
        e.host.inFlight--;
        if (e.job.failureMdn()) {
            failureInFlight--;
        }
        forgetIfUnused(e.dest);
        forgetIfUnused(e.host);
        if (!e.removed && !closed) {
            ready.add(e);
        }
        changed.signalAll();
    }

    private void attempt(Entry e) {
        boolean settled = false;
        VirtualMachineError fatal = null;
        try {
            Result r;
            try {
                r = tryDeliver(e);
            } catch (VirtualMachineError vme) {
                throw vme;
            } catch (Throwable t) {
                // any other escaped error becomes an ordinary retry
                r = Result.retry("unexpected " + describe(t), null);
            }
            settle(e, r);
            settled = true;
        } catch (VirtualMachineError vme) {
            fatal = vme;
            throw vme;
        } finally {
            if (!settled) {
                putBack(e);
                if (fatal != null) {
                    String what = "internal error: " + fatal.getClass().getSimpleName();
                    notifyQuietly(Notice.failed(e.job.uuid(), what, false));
                }
            }
        }
    }

    private Result tryDeliver(Entry e) {
        if (closed) {
            return Result.ABORTED;
        }
        long now = clock.millis();
        if (expired(e, now)) {
            return Result.permanent("expired: not delivered within " + options.maxAgeFor(e.job.failureMdn()));
        }
        byte[] body;
        try {
            body = readBody(e);
        } catch (CorruptJobException c) {
            return Result.corrupt(c.getMessage());
        } catch (IOException io) {
            return Result.retry("cannot read the queued receipt: " + describe(io), null);
        }
        URI dest = e.job.destination();
        Socket raw;
        try {
            raw = sockets.connect(dest, e.job.address(), options.connectTimeoutMillis());
        } catch (IOException ex) {
            return Result.unreachable(describe(ex));
        }
        if (raw == null) {
            return Result.unreachable("the socket supplier returned no socket");
        }
        openSockets.add(raw);
        AttemptSocket socket = new AttemptSocket(raw, exchangeMillis);
        try {
            if (closed) {
                return Result.ABORTED; // a socket opened while closing must not send
            }
            return post(socket, dest, e, body).connected();
        } finally {
            openSockets.remove(raw);
            Streams.closeQuietly(socket);
        }
    }

    private Result post(AttemptSocket socket, URI dest, Entry e, byte[] body) {
        try {
            HttpResponse resp = client.send(socket, "POST", hostHeader(dest), target(dest),
                    copy(e.job.headers()), BodySource.of(body));
            int status = resp.status();
            return classify(status,
                    retryableStatus(status)
                            ? RetryAfter.parse(resp.header("Retry-After"), clock.instant())
                            : null, "");
        } catch (EarlySuccessException ex) {
            // the partner answered 2xx before the upload finished: not a definitive delivery, so the
            // receipt stays queued for another attempt
            return Result.retry("2xx before the receipt was sent", null);
        } catch (ResponseTooLargeException ex) {
            int status = ex.status();
            if (ex.isSuccess() && !ex.requestSent()) {
                return Result.retry("2xx before the receipt was sent", null); // mid-upload, as above
            }
            // the status decides; the oversized body is not read
            return classify(status,
                    retryableStatus(status)
                            ? RetryAfter.parse(ex.header("Retry-After"), clock.instant())
                            : null,
                    " (response body over " + ex.limit() + " bytes, not read)");
        } catch (IOException ex) {
            if (socket.deadlineExceeded()) {
                return Result.retry("no complete answer within the attempt deadline of "
                        + socket.budgetMillis() + " ms", null);
            }
            return Result.retry(describe(ex), null);
        }
    }

    private static Result classify(int status, Duration retryAfter, String note) {
        if (status >= 200 && status < 300) {
            return Result.delivered(status);
        }
        if (retryableStatus(status)) {
            return Result.retry("HTTP " + status + note, retryAfter);
        }
        return Result.permanent("HTTP " + status + note);
    }

    private void noteReachability(Entry e, Result r) {
        Dest d = e.dest;
        if (r.reach() == Reach.UNREACHABLE) {
            if (d.connectFailures < Integer.MAX_VALUE) {
                d.connectFailures++;
            }
            long until = clock.millis()
                    + options.delayAfter(d.connectFailures).toMillis();
            d.blockedUntil = Math.max(d.blockedUntil, until);
        } else if (r.reach() == Reach.CONNECTED) {
            // a reply on the partner address clears it — whatever its status
            d.connectFailures = 0;
            d.blockedUntil = Long.MIN_VALUE;
        }
    }

    private void settle(Entry e, Result r) {
        List<Notice> notices = new ArrayList<>();
        boolean persist = false;
        state.lock();
        try {
            // ABORTED proves nothing about the partner address
            if (!closed && r.kind() != Kind.ABORTED) {
                noteReachability(e, r);
            }
            if (e.removed || closed || r.kind() == Kind.ABORTED) {
                finishAttempt(e); // the job's files stay on disk
                return;
            }
            String uuid = e.job.uuid();
            switch (r.kind()) {
                case DELIVERED:
                    detach(e);
                    deleteFiles(e.stem);
                    finishAttempt(e);
                    notices.add(Notice.delivered(uuid, r.status()));
                    break;
                case RETRY: {
                    int attempts = e.attempts == Integer.MAX_VALUE ? e.attempts : e.attempts + 1;
                    Duration delay = options.delayAfter(attempts);
                    if (r.retryAfter() != null && r.retryAfter().compareTo(delay) > 0) {
                        delay = r.retryAfter(); // honor the partner's hint, never undercut our backoff
                    }
                    long next = clock.millis() + delay.toMillis();
                    Duration maxAge = options.maxAgeFor(e.job.failureMdn());
                    if (next - maxAge.toMillis() > e.job.createdMillis()) {
                        detach(e);
                        deleteFiles(e.stem);
                        finishAttempt(e);
                        notices.add(Notice.failed(uuid, r.reason() + "; giving up after " + attempts
                                + (attempts == 1 ? " attempt" : " attempts") + ": the next one would "
                                + "be past " + maxAge, true));
                    } else {
                        e.attempts = attempts;
                        e.nextMillis = next;
                        persist = true; // rewrite the job file below, outside the lock
                        notices.add(Notice.failed(uuid, r.reason(), false));
                    }
                    break;
                }
                case PERMANENT:
                    detach(e);
                    deleteFiles(e.stem);
                    finishAttempt(e);
                    notices.add(Notice.failed(uuid, r.reason(), true));
                    break;
                case CORRUPT: {
                    detach(e);
                    String as = quarantine(e.stem);
                    finishAttempt(e);
                    notices.add(Notice.failed(uuid, "corrupt queue files"
                            + (as == null ? "" : " quarantined as " + e.stem + ".job" + as)
                            + ": " + r.reason(), true));
                    break;
                }
                default:
                    throw new IllegalStateException("unhandled outcome " + r.kind());
            }
        } finally {
            state.unlock();
        }
        if (persist) {
            persistAttempt(e);
        }
        notify(notices);
    }

    // best-effort: a failed write leaves the previous attempt count and due time on disk
    private void persistAttempt(Entry e) {
        Path tmp = newTmp();
        boolean written = false;
        try {
            QueueFiles.writeDurably(tmp, JobFile.encode(e.snapshot()));
            written = true;
        } catch (IOException | RuntimeException ex) {
            // keep the retry path alive
        }
        state.lock();
        try {
            if (written && !e.removed && !closed) {
                try {
                    QueueFiles.rename(tmp, jobPath(e.stem));
                    written = false; // consumed by the rename
                } catch (IOException | RuntimeException ex) {
                    // the temporary is deleted below
                }
            }
            finishAttempt(e);
        } finally {
            state.unlock();
            if (written) {
                QueueFiles.deleteQuietly(tmp);
            }
        }
    }

    // ends an attempt that failed inside the dispatcher without giving up on the job: the job is
    // delayed so a repeating fault cannot monopolise a worker
    private void putBack(Entry e) {
        state.lock();
        try {
            if (!e.inFlight) {
                return; // already finished
            }
            if (!e.removed && !closed) {
                e.nextMillis = clock.millis() + options.delayAfter(Math.max(1, e.attempts)).toMillis();
            }
            finishAttempt(e); // re-queues unless removed or closed
        } finally {
            state.unlock();
        }
    }

    private byte[] readBody(Entry e) throws IOException {
        Path p = bodyPath(e.stem);
        long expected = e.job.bodyLength();
        byte[] body;
        try (InputStream in = Files.newInputStream(p)) {
            // bounded read: a file grown past what the job recorded is refused, not loaded
            body = Streams.readAll(in, (int) expected, LIMIT_BODY);
        } catch (NoSuchFileException ex) {
            throw new CorruptJobException("the body file is missing");
        } catch (LimitExceededException ex) {
            throw new CorruptJobException("the body file is longer than recorded");
        }
        if (body.length != expected) {
            throw new CorruptJobException("the body file is shorter than recorded");
        }
        if (!Bytes.constantTimeEquals(sha256(body), e.job.bodySha256())) {
            throw new CorruptJobException("the body file does not match its recorded SHA-256");
        }
        return body;
    }

    // --- loading and the indexes ---

    private List<Notice> loadLocked() throws IOException {
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            for (Path p : ds) {
                files.add(p);
            }
        }
        List<Notice> notices = new ArrayList<>();
        Set<String> jobStems = new HashSet<>();
        List<Entry> loaded = new ArrayList<>();
        long now = clock.millis();
        for (Path p : files) {
            String name = p.getFileName().toString();
            if (name.startsWith(".")) {
                // job files never start with a dot; temporaries of another instance are leftovers,
                // this instance's own may still be in use
                if (name.endsWith(".tmp") && !name.startsWith(tmpPrefix)) {
                    QueueFiles.deleteQuietly(p);
                }
                continue;
            }
            if (!name.endsWith(".job") || !Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            String stem = name.substring(0, name.length() - ".job".length());
            jobStems.add(stem);
            if (entries.containsKey(stem)) {
                continue; // a live job shares the stem
            }
            String uuid = stem;
            try {
                JobFile.Stored s = readJob(p);
                uuid = s.uuid();
                if (!stem.equals(QueueFiles.stem(s.uuid()))) {
                    throw new CorruptJobException("the job file name does not match its uuid");
                }
                if (reservedHeader(s.headers()) != null) {
                    throw new CorruptJobException("the job file holds a reserved header");
                }
                Path body = bodyPath(stem);
                if (!Files.isRegularFile(body, LinkOption.NOFOLLOW_LINKS)) {
                    throw new CorruptJobException("the body file is missing");
                }
                if (Files.size(body) != s.bodyLength()) {
                    throw new CorruptJobException("the body file size does not match the job file");
                }
                loaded.add(loadedEntry(stem, s, now));
            } catch (IOException | RuntimeException ex) {
                String as = quarantine(stem);
                notices.add(Notice.failed(uuid, "corrupt job file "
                        + (as == null ? "deleted" : "quarantined as " + name + as)
                        + ": " + describe(ex), true));
            }
        }
        for (Path p : files) {
            String name = p.getFileName().toString();
            if (name.startsWith(".") || !name.endsWith(".body")) {
                continue;
            }
            String stem = name.substring(0, name.length() - ".body".length());
            if (!jobStems.contains(stem) && !entries.containsKey(stem)) {
                QueueFiles.deleteQuietly(p); // orphan body: no commit record behind it
            }
        }
        // sequence numbers follow queue order — age, then file name — not scan order
        loaded.sort(Comparator.comparingLong((Entry x) -> x.job.createdMillis())
                .thenComparing(x -> x.stem));
        Set<String> partners = new HashSet<>();
        for (Entry e : loaded) {
            Entry withSeq = new Entry(e.stem, e.job, ++seq, e.attempts, e.nextMillis);
            attach(withSeq);
            if (withSeq.job.failureMdn()) {
                partners.add(partnerKey(withSeq.job.partnerId()));
            }
        }
        // a directory written under a larger cap must not stay over the bound until the next enqueue
        for (String partner : partners) {
            for (Entry evicted : enforceFailureBound(partner)) {
                notices.add(Notice.failed(evicted.job.uuid(), "evicted at start: more than "
                        + options.maxQueuedFailureMdnsPerPartner()
                        + " failure receipts queued for the partner", true));
            }
        }
        return notices;
    }

    private Entry loadedEntry(String stem, JobFile.Stored s, long now) {
        // a creation time in the future is clamped to now and the job made due at once; otherwise
        // the recorded due time is kept, but never later than just past the give-up window
        long created = Math.min(s.createdMillis(), now);
        long pastDeadline = created + options.maxAgeFor(s.failureMdn()).toMillis() + 1;
        long next = s.createdMillis() > now
                ? now
                : Math.min(s.nextMillis(), pastDeadline);
        JobFile.Stored adjusted = created == s.createdMillis() ? s
                : new JobFile.Stored(s.uuid(), s.partnerId(), s.destination(), s.address(),
                s.headers(), s.failureMdn(), created, s.attempts(), next,
                s.bodyLength(), s.bodySha256());
        return new Entry(stem, adjusted, 0, s.attempts(), next);
    }

    private static JobFile.Stored readJob(Path p) throws IOException {
        if (Files.size(p) > 262144L) {
            throw new CorruptJobException("the job file is too large");
        }
        byte[] data;
        try (InputStream in = Files.newInputStream(p)) {
            data = Streams.readAll(in, 262144, "asyncMdnJobBytes");
        }
        return JobFile.decode(data);
    }

    private void attach(Entry e) {
        entries.put(e.stem, e);
        ready.add(e);
        e.dest = dests.computeIfAbsent(destinationKey(e.job), k -> new Dest(k, dests));
        e.dest.jobs++;
        e.host = hosts.computeIfAbsent(hostKey(e.job), k -> new Dest(k, hosts));
        e.host.jobs++;
        if (e.job.failureMdn()) {
            failureMdnsByPartner.computeIfAbsent(partnerKey(e.job.partnerId()),
                    k -> new TreeSet<>(BY_AGE)).add(e);
        }
    }

    private void detach(Entry e) {
        if (e.removed) {
            return;
        }
        e.removed = true;
        entries.remove(e.stem, e);
        if (!e.inFlight) {
            ready.remove(e); // in-flight entries are not in ready
        }
        e.dest.jobs--;
        forgetIfUnused(e.dest);
        e.host.jobs--;
        forgetIfUnused(e.host);
        if (e.job.failureMdn()) {
            String key = partnerKey(e.job.partnerId());
            TreeSet<Entry> set = failureMdnsByPartner.get(key);
            if (set != null) {
                set.remove(e);
                if (set.isEmpty()) {
                    failureMdnsByPartner.remove(key);
                }
            }
        }
    }

    // drops the oldest failure receipts while the partner is over its cap and returns them; the
    // caller reports them. Each eviction may remove the set, hence the re-fetch.
    private List<Entry> enforceFailureBound(String partner) {
        List<Entry> out = new ArrayList<>();
        TreeSet<Entry> set = failureMdnsByPartner.get(partner);
        while (set != null && set.size() > options.maxQueuedFailureMdnsPerPartner()) {
            Entry oldest = set.first();
            detach(oldest);
            deleteFiles(oldest.stem);
            out.add(oldest);
            set = failureMdnsByPartner.get(partner);
        }
        return out;
    }

    private void deleteFiles(String stem) {
        QueueFiles.deleteQuietly(jobPath(stem));
        QueueFiles.deleteQuietly(bodyPath(stem));
    }

    // drop a destination counter once nothing references it, so the maps do not keep one counter
    // per partner ever seen
    private static void forgetIfUnused(Dest d) {
        if (d.jobs <= 0 && d.inFlight <= 0) {
            d.owner.remove(d.key, d);
        }
    }

    // how many quarantine suffixes are tried before the files are deleted instead
    static final int MAX_QUARANTINE_GENERATIONS = 1000;

    // moves the job's files aside under one free suffix (".bad" first, then ".N.bad"); when no
    // suffix is free or the move fails, the file is deleted instead. Returns the suffix used, or null
    // when none was free.
    private String quarantine(String stem) {
        List<Path> files = List.of(jobPath(stem), bodyPath(stem));
        String suffix = null;
        for (int n = 0; n < MAX_QUARANTINE_GENERATIONS && suffix == null; n++) {
            String candidate = n == 0 ? ".bad" : "." + n + ".bad";
            boolean free = true;
            for (Path p : files) {
                free &= !Files.exists(p.resolveSibling(p.getFileName() + candidate),
                        LinkOption.NOFOLLOW_LINKS);
            }
            if (free) {
                suffix = candidate;
            }
        }
        for (Path p : files) {
            if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
                continue; // only files actually at the stem
            }
            try {
                if (suffix == null) {
                    // no free suffix: fall through to deletion
                    throw new FileAlreadyExistsException(p.toString());
                }
                QueueFiles.moveAside(p, p.resolveSibling(p.getFileName() + suffix));
            } catch (IOException | RuntimeException e) {
                // the file must not stay where the next load reads it again
                QueueFiles.deleteQuietly(p);
            }
        }
        return suffix;
    }

    private Path jobPath(String stem) {
        return dir.resolve(stem + ".job");
    }

    private Path bodyPath(String stem) {
        return dir.resolve(stem + ".body");
    }

    private Path newTmp() {
        return dir.resolve(tmpPrefix + tmpCounter.incrementAndGet() + ".tmp");
    }

    // --- notification and small helpers ---

    private void notify(List<Notice> notices) {
        for (Notice n : notices) {
            notifyQuietly(n);
        }
    }

    private void notifyQuietly(Notice n) {
        try {
            if (n.delivered()) {
                listener.delivered(n.uuid(), n.status());
            } else {
                listener.failed(n.uuid(), n.reason(), n.permanent());
            }
        } catch (Throwable t) {
            // a listener never breaks delivery
        }
    }

    /** Concurrency key: the resolved address plus port. */
    static String destinationKey(JobFile.Stored job) {
        return job.address().getHostAddress() + "|" + port(job.destination());
    }

    /** Per-host concurrency key: caps apply to a host, not to one URL path of it. */
    static String hostKey(JobFile.Stored job) {
        URI u = job.destination();
        String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
        return host + "|" + port(u);
    }

    private static int port(URI u) {
        return u.getPort() > 0 ? u.getPort() : "https".equalsIgnoreCase(u.getScheme()) ? 443 : 80;
    }

    private static As2Exception closedException() {
        return new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR, "async MDN dispatcher is closed");
    }

    // jobs without a partner id share one bucket
    private static String partnerKey(String partnerId) {
        return partnerId == null ? "" : partnerId;
    }

    static boolean retryableStatus(int status) {
        return status == 408 || status == 425 || status == 429
                || (status >= 500 && status <= 599);
    }

    static String destinationProblem(URI u) {
        return AsyncMdnJob.destinationProblem(u);
    }

    static String hostHeader(URI u) {
        return AsyncMdnJob.hostHeader(u);
    }

    static String target(URI u) {
        return AsyncMdnJob.target(u);
    }

    private static String reservedHeader(HttpHeaders headers) {
        for (String name : RESERVED) {
            if (headers.contains(name)) {
                return name;
            }
        }
        return null;
    }

    private static HttpHeaders copy(HttpHeaders h) {
        HttpHeaders out = new HttpHeaders();
        for (Map.Entry<String, String> e : h.entries()) {
            out.add(e.getKey(), e.getValue());
        }
        return out;
    }

    static byte[] sha256(byte[] data) throws As2Exception {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR, "SHA-256 is not available", e);
        }
    }

    private static String describe(Throwable t) {
        String msg = t.getMessage();
        String s = t.getClass().getSimpleName() + (msg == null ? "" : ": " + msg);
        StringBuilder sb = new StringBuilder(Math.min(s.length(), MAX_REASON));
        for (int i = 0; i < s.length() && sb.length() < MAX_REASON; i++) {
            char c = s.charAt(i);
            sb.append(c < 0x20 || c == 0x7f ? ' ' : c);
        }
        return sb.toString();
    }

    // --- value types ---

    private static final class Dest {
        final String key;
        final Map<String, Dest> owner;
        int jobs;
        int inFlight;
        int connectFailures;
        long blockedUntil = Long.MIN_VALUE;

        Dest(String key, Map<String, Dest> owner) {
            this.key = key;
            this.owner = owner;
        }
    }

    private static final class Entry {
        final String stem;
        final JobFile.Stored job;
        final long seq;
        int attempts;
        long nextMillis;
        boolean inFlight;
        boolean removed;
        Dest dest;
        Dest host;

        Entry(String stem, JobFile.Stored job, long seq, int attempts, long nextMillis) {
            this.stem = stem;
            this.job = job;
            this.seq = seq;
            this.attempts = attempts;
            this.nextMillis = nextMillis;
        }

        JobFile.Stored snapshot() {
            JobFile.Stored j = job;
            return new JobFile.Stored(j.uuid(), j.partnerId(), j.destination(), j.address(),
                    j.headers(), j.failureMdn(), j.createdMillis(), attempts, nextMillis,
                    j.bodyLength(), j.bodySha256());
        }
    }

    private enum Kind { DELIVERED, RETRY, PERMANENT, CORRUPT, ABORTED }

    private enum Reach { UNKNOWN, CONNECTED, UNREACHABLE }

    private record Result(Kind kind, int status, String reason, Duration retryAfter, Reach reach) {

        static final Result ABORTED = new Result(Kind.ABORTED, 0, "closed", null, Reach.UNKNOWN);

        static Result delivered(int status) {
            return new Result(Kind.DELIVERED, status, null, null, Reach.CONNECTED);
        }

        static Result retry(String reason, Duration retryAfter) {
            return new Result(Kind.RETRY, 0, reason, retryAfter, Reach.UNKNOWN);
        }

        static Result unreachable(String reason) {
            return new Result(Kind.RETRY, 0, reason, null, Reach.UNREACHABLE);
        }

        static Result permanent(String reason) {
            return new Result(Kind.PERMANENT, 0, reason, null, Reach.UNKNOWN);
        }

        static Result corrupt(String reason) {
            return new Result(Kind.CORRUPT, 0, reason, null, Reach.UNKNOWN);
        }

        Result connected() {
            return kind == Kind.ABORTED ? this
                    : new Result(kind, status, reason, retryAfter, Reach.CONNECTED);
        }
    }

    private record Notice(String uuid, boolean delivered, int status, String reason, boolean permanent) {
        static Notice delivered(String uuid, int status) {
            return new Notice(uuid, true, status, null, true);
        }

        static Notice failed(String uuid, String reason, boolean permanent) {
            return new Notice(uuid, false, 0, reason, permanent);
        }
    }

    private static final class CorruptJobException extends As2Exception {
        private static final long serialVersionUID = 1L;

        CorruptJobException(String message) {
            super(Failure.MALFORMED, message);
        }
    }
}
