package com.branevik.as2core.store;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.util.Hex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.zip.CheckedOutputStream;

/**
 * The indexed journal of messages.
 *
 * <p>One {@link Journal} holds the messages' lives: {@code msg.create}, {@code msg.state}, {@code msg.forget}.
 * In memory, the store keeps indexes by uuid, creation order, dedupe key and outbound message-id; they are
 * snapshotted and rebuilt from snapshot and journal on open.</p>
 *
 * <h2>Writing</h2>
 * Each mutation enqueues its journal record <b>first</b> and only then updates memory. With {@code durable=true}
 * the call also waits until the record is durable; until then readers do not see the change.
 * {@code forget} removes messages one at a time as their records are enqueued, so a failure mid-batch leaves the
 * store consistent and a retry finishes the job.
 *
 * <h2>Snapshot (optional)</h2>
 * The snapshot records the last applied sequence number and replay continues after it. A corrupt snapshot fails
 * the open; removing it rebuilds the store from the journal alone. A gap in the journal's sequence numbers fails
 * the open unless {@code acceptMissingRecords} is set.
 *
 * <p>Snapshot body: magic {@code "AS2S"}, version (1 byte), last applied sequence (8), store time (8), message count (u32), then
 * per message: creation sequence (8), uuid (string), direction (1), nullable partner/messageId/dedupeKey, state (string),
 * created (8), updated (8), attribute count (u32), (name, value)*. Followed by a CRC32 (u32) over that body.</p>
 *
 * <p>Reads are served from memory under the read lock; a change whose durable write is still pending is invisible
 * to them until it is durable. The dedupe key is {@link #dedupeKey(String, String, String)}.</p>
 */
public final class MessageStore implements Closeable {

    /** Which way a message travels. */
    public enum Direction {
        /** A message received from a partner. */
        INBOUND,
        /** A message sent to a partner. */
        OUTBOUND
    }

    /**
     * One message's indexed metadata; the attributes are an immutable copy.
     */
    public record Message(
        String uuid,
        Direction direction,
        /** Partner id; may be {@code null}. */
        String partnerId,
        /** The message-id as given; normalized only for matching. */
        String messageId,
        /** The dedupe key, or {@code null}. */
        String dedupeKey,
        /** A free-form state. */
        String state,
        /** Milliseconds of creation. */
        long created,
        /** Milliseconds of the last change. */
        long updated,
        /** Additional metadata. Immutable. */
        Map<String, String> attributes
    ) {
        public Message {
            Objects.requireNonNull(uuid, "uuid");
            Objects.requireNonNull(direction, "direction");
            Objects.requireNonNull(state, "state");
            attributes = Journal.immutableCopy(attributes);
        }
    }

    static final String TYPE_CREATE = "msg.create";
    static final String TYPE_TRANSITION = "msg.state";
    static final String TYPE_FORGET = "msg.forget";

    static final String F_DIRECTION = "dir";
    static final String F_PARTNER = "partner";
    static final String F_MESSAGE_ID = "mid";
    static final String F_DEDUPE = "dedupe";
    static final String F_STATE = "state";
    static final String ATTR = "a:";
    static final String REMOVED = "r:";

    static final String SNAPSHOT_DIR = "snapshot";
    static final String SNAPSHOT_FILE = "latest.snap";
    private static final byte[] SNAP_MAGIC = {'A', 'S', '2', 'S'};
    private static final int SNAP_VERSION = 1;

    private final Journal journal;
    private final Path snapshotDir;

    /**
     * One message in memory and its links in the index chains. {@link #msg} is the current view,
     * {@link #durableView} what readers see while a durable write of this message is pending. Chains run
     * newest-to-oldest. All fields are accessed under the store's lock.
     */
    private static final class Rec {
        /** Sequence number of the create record: orders messages, also within a chain. */
        final long createSeq;
        Message msg;
        /** The message as readers see it while {@link #pendingSeq} is not yet durable. */
        Message durableView;
        /** Sequence number of the durable write pending on this message — {@code 0} = none pending. */
        long pendingSeq;
        /** Next older message with the same dedupe key. */
        Rec olderSameDedupe;
        /** Next older OUTBOUND message with this normalized message-id. */
        Rec olderSameOutbound;

        Rec(long createSeq, Message msg) {
            this.createSeq = createSeq;
            this.msg = msg;
        }
    }

    // ---- State: mutated under the WRITE lock; reads through this class hold the read lock ----
    private final ReentrantReadWriteLock rw = new ReentrantReadWriteLock();
    private final ReentrantLock snapshotLock = new ReentrantLock();
    private final Map<String, Rec> byUuid = new HashMap<>();
    private final TreeMap<Long, Rec> byOrder = new TreeMap<>();                       // createSeq -> rec, sorted oldest to newest
    private final Map<String, Rec> byDedupe = new HashMap<>();
    private final Map<String, Rec> byOutbound = new HashMap<>();
    private long lastApplied;

    private final ConcurrentHashMap<String, Object> attachments = new ConcurrentHashMap<>();

    private MessageStore(Path dir, Journal journal) {
        this.journal = journal;
        this.snapshotDir = dir.resolve(SNAPSHOT_DIR);
    }

    /**
     * Opens (or creates) the store rooted at {@code dir}. A gap in the journal's records that no snapshot covers
     * fails the open; see {@link #open(Path, Journal.Options, boolean)}.
     *
     * @throws IOException if the journal cannot be opened or is corrupt, the journal has records missing,
     *                     or the snapshot is corrupt
     */
    public static MessageStore open(Path dir, Journal.Options options) throws IOException {
        return open(dir, options, System::currentTimeMillis, false);
    }

    /**
     * Opens the store; with {@code acceptMissingRecords} a gap in the journal's records after the snapshot is
     * skipped instead of failing the open, and the store starts without the messages those records held.
     */
    public static MessageStore open(
        Path dir, Journal.Options options, boolean acceptMissingRecords) throws IOException {
        return open(dir, options, System::currentTimeMillis, acceptMissingRecords);
    }

    /** @param clock time source for the journal's timestamps */
    static MessageStore open(Path dir, Journal.Options options, LongSupplier clock) throws IOException {
        return open(dir, options, clock, false);
    }

    static MessageStore open(
        Path dir, Journal.Options options, LongSupplier clock, boolean acceptMissingRecords)
            throws IOException {
        Journal opened = Journal.open(dir, options, clock);
        try {
            MessageStore store = new MessageStore(opened.directory(), opened);
            Path snap = store.snapshotDir.resolve(SNAPSHOT_FILE);
            if (Files.exists(snap)) {
                store.loadSnapshot(snap);
            }
            long base = store.lastApplied;
            opened.advanceSeqTo(base);
            // Replay the records after the snapshot; a gap in the sequence numbers means journal records were
            // deleted that no snapshot covers.
            long[] expected = {base + 1};
            try {
                opened.replayFrom(base, entry -> {
                    try {
                        if (entry.seq() != expected[0] && !acceptMissingRecords) {
                            throw missingRecords(base, expected[0], entry.seq());
                        }
                        expected[0] = entry.seq() + 1;
                        store.apply(entry);
                    } catch (As2Exception ex) {
                        throw new UncheckedIOException(ex);    // propagate an integrity error through the visitor
                    }
                });
            } catch (UncheckedIOException e) {
                throw e.getCause();
            }
            return store;
        } catch (IOException | RuntimeException | Error failure) {
            // Close the journal on a failed open.
            try {
                opened.close();
            } catch (IOException | RuntimeException suppressed) {
                failure.addSuppressed(suppressed);
            }
            throw failure;
        }
    }

    private static As2Exception missingRecords(long snapshotSeq, long expected, long found) {
        String after = snapshotSeq == 0 ? "the start of the journal"
            : "the snapshot at seq " + snapshotSeq;
        return new As2Exception(Failure.MALFORMED,
            "message store journal is missing records " + expected + ".." + (found - 1)
                + " after " + after
                + " (journal days deleted that no snapshot covered); open with acceptMissingRecords to start without the messages they held");
    }

    // -------------------------------------------------------------------------------------------------------------
    // Writes: journal record first, then memory
    // -------------------------------------------------------------------------------------------------------------

    /**
     * Creates a message. The uuid is chosen by the caller and must not exist yet; attributes with {@code null}
     * values are skipped. With {@code durable} the call waits until the record is durable; until then the message
     * is invisible to readers.
     */
    public Message create(Direction direction, String uuid, String partnerId, String messageId, String dedupeKey,
            String state, Map<String, String> attributes, boolean durable) throws IOException {
        Objects.requireNonNull(direction, "direction");
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(state, "state");
        if (uuid.isEmpty()) {
            throw new IllegalArgumentException("uuid must not be empty");
        }
        Map<String, String> attrs = new LinkedHashMap<>();
        if (attributes != null) {
            for (Map.Entry<String, String> e : attributes.entrySet()) {
                if (e.getKey() == null) {
                    throw new IllegalArgumentException("attribute names must not be null");
                }
                if (e.getValue() != null) {
                    attrs.put(e.getKey(), e.getValue());
                }
            }
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put(F_DIRECTION, direction.name());
        fields.put(F_STATE, state);
        putIfNotNull(fields, F_PARTNER, partnerId);
        putIfNotNull(fields, F_MESSAGE_ID, messageId);
        putIfNotNull(fields, F_DEDUPE, dedupeKey);
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            fields.put(ATTR + e.getKey(), e.getValue());
        }

        Journal.Stamp stamp;
        Message m;
        Rec rec;
        rw.writeLock().lock();
        try {
            if (byUuid.containsKey(uuid)) {
                throw new IllegalStateException("message already exists: " + uuid);
            }
            stamp = journal.enqueue(TYPE_CREATE, uuid, fields, durable);
            m = new Message(uuid, direction, partnerId, messageId, dedupeKey, state, stamp.timeMillis(), stamp.timeMillis(),
                attrs);
            rec = new Rec(stamp.seq(), m);
            if (durable) {
                // Invisible to readers until durable.
                rec.pendingSeq = stamp.seq();
            }
            insert(rec);
            lastApplied = stamp.seq();
        } finally {
            rw.writeLock().unlock();
        }
        if (durable) {
            journal.awaitDurable(stamp.seq());
            settle(rec, stamp.seq());
        }
        return m;
    }

    /**
     * Changes a message's state and attributes. With {@code durable} the call waits until the record is durable;
     * until then readers see the message as it was before.
     *
     * @param attributes attributes to set; a {@code null} value removes the attribute
     * @param newState a new state, or {@code null} to keep it
     */
    public Message transition(String uuid, String newState, Map<String, String> attributes, boolean durable)
            throws IOException {
        Objects.requireNonNull(uuid, "uuid");
        Map<String, String> fields = new LinkedHashMap<>();
        if (newState != null) {
            fields.put(F_STATE, newState);
        }
        if (attributes != null) {
            for (Map.Entry<String, String> e : attributes.entrySet()) {
                if (e.getKey() == null) {
                    throw new IllegalArgumentException("attribute names must not be null");
                }
                if (e.getValue() == null) {
                    fields.put(REMOVED + e.getKey(), "");
                } else {
                    fields.put(ATTR + e.getKey(), e.getValue());
                }
            }
        }
        Rec r;
        Message m;
        Journal.Stamp stamp;
        rw.writeLock().lock();
        try {
            r = byUuid.get(uuid);
            if (r == null) {
                throw new IllegalStateException("unknown message: " + uuid);
            }
            stamp = journal.enqueue(TYPE_TRANSITION, uuid, fields, durable);
            m = merged(r.msg, newState, attributes, stamp.timeMillis());
            // An earlier pending write that is already durable no longer needs its durable view.
            if (r.pendingSeq != 0L && r.pendingSeq <= journal.durableSeq()) {
                r.pendingSeq = 0L;
                r.durableView = null;
            }
            if (durable) {
                if (r.pendingSeq == 0L) {
                    r.durableView = r.msg;   // what a reader is still owed while the record is queued
                }
                r.pendingSeq = stamp.seq();
            }
            r.msg = m;
            lastApplied = stamp.seq();
        } finally {
            rw.writeLock().unlock();
        }
        if (durable) {
            journal.awaitDurable(stamp.seq());
            settle(r, stamp.seq());
        }
        return m;
    }

    /**
     * Called once the write {@code seq} is durable: drops the durable view unless a later write is still pending.
     */
    private void settle(Rec r, long seq) {
        rw.writeLock().lock();
        try {
            if (r.pendingSeq != 0L && r.pendingSeq <= seq) {
                r.pendingSeq = 0L;
                r.durableView = null;
            }
        } finally {
            rw.writeLock().unlock();
        }
    }

    /**
     * Removes all messages selected by {@code filter}, one at a time: journal record first, memory after. Removals
     * are not durable: a removal lost in a power failure makes the message reappear.
     *
     * @param filter selects what to remove; called at most once per message
     * @return number of removed messages
     */
    public int forget(Predicate<Message> filter) throws IOException {
        Objects.requireNonNull(filter, "filter");
        rw.writeLock().lock();
        try {
            // Collect first: remove() changes byOrder while it would be iterated.
            List<Rec> victims = new ArrayList<>();
            for (Rec r : byOrder.values()) {
                if (filter.test(r.msg)) {
                    victims.add(r);
                }
            }
            for (Rec r : victims) {
                Journal.Stamp stamp = journal.enqueue(TYPE_FORGET, r.msg.uuid(), null, false);
                remove(r);
                lastApplied = stamp.seq();
            }
            return victims.size();
        } finally {
            rw.writeLock().unlock();
        }
    }

    // -------------------------------------------------------------------------------------------------------------
    // Reads — from memory under the read lock
    // -------------------------------------------------------------------------------------------------------------

    /** The message with the given id, or {@code null}. */
    public Message get(String uuid) {
        if (uuid == null) {
            return null;
        }
        return read((d, wait) -> {
            Rec r = byUuid.get(uuid);
            if (r == null) {
                return null;
            }
            if (wait != null && r.pendingSeq > d) {
                wait[0] = r.pendingSeq;
                return null;
            }
            return view(r, d);
        });
    }

    /** The newest visible message with the given dedupe key, or {@code null}. */
    public Message findByDedupeKey(String dedupeKey) {
        if (dedupeKey == null) {
            return null;
        }
        return read((d, out) -> newestVisible(byDedupe.get(dedupeKey), true, d, out));
    }

    /** The newest visible OUTBOUND message with the given normalized message-id, or {@code null}. */
    public Message findOutbound(String normalizedMessageId) {
        if (normalizedMessageId == null) {
            return null;
        }
        return read((d, out) -> newestVisible(byOutbound.get(normalizedMessageId), false, d, out));
    }

    /**
     * Stored messages from newest to oldest, matching {@code filter} (all if {@code null}), at most {@code limit}
     * (unlimited if {@code <= 0}).
     */
    public List<Message> list(Predicate<Message> filter, int limit) {
        return read((d, out) -> {
            List<Message> r = new ArrayList<>();
            for (Rec rec : byOrder.descendingMap().values()) {
                if (out != null && rec.pendingSeq > d) {
                    out[0] = Math.max(out[0], rec.pendingSeq);
                    continue;                   // skipped in this pass; the pass after waiting sees it
                }
                Message v = view(rec, d);
                if (v == null || (filter != null && !filter.test(v))) {
                    continue;
                }
                r.add(v);
                if (limit > 0 && r.size() >= limit) {
                    break;
                }
            }
            return r;
        });
    }

    /**
     * Runs {@code reader} under the read lock. If it meets a pending durable write, waits for that write outside
     * the lock and reads once more without waiting.
     */
    private <T> T read(Reader<T> reader) {
        long[] wait = {0L};
        long d = journal.durableSeq();
        rw.readLock().lock();
        T result;
        try {
            result = reader.read(d, wait);
        } finally {
            rw.readLock().unlock();
        }
        if (wait[0] == 0) {
            return result;     // nothing not-yet-durable passed
        }
        try {
            journal.awaitDurable(wait[0]);
        } catch (IOException ignore) {
            // Ignored: the second pass reads whatever is durable.
        }
        d = journal.durableSeq();
        rw.readLock().lock();
        try {
            return reader.read(d, null);
        } finally {
            rw.readLock().unlock();
        }
    }

    /** The message as visible at durable sequence number {@code durable}; {@code null} if its create is not yet durable. */
    private static Message view(Rec r, long durable) {
        return r.pendingSeq <= durable ? r.msg : r.durableView;
    }

    /**
     * The first message in the chain visible at {@code durable}; if {@code out} is non-null and a not-yet-durable
     * link is met, stores its sequence number in {@code out[0]} and returns {@code null}.
     */
    private static Message newestVisible(Rec head, boolean dedupeChain, long durable, long[] out) {
        for (Rec r = head; r != null; r = next(r, dedupeChain)) {
            if (out != null && r.pendingSeq > durable) {
                out[0] = r.pendingSeq;
                return null;
            }
            Message v = view(r, durable);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** Number of messages in the store. */
    public int size() {
        rw.readLock().lock();
        try {
            return byUuid.size();
        } finally {
            rw.readLock().unlock();
        }
    }

    /**
     * An inbound-message dedupe key: the first 32 hex characters of SHA-256(station id NUL partner id NUL normalized
     * message-id); {@code null} parts count as empty.
     */
    public static String dedupeKey(String stationId, String partnerId, String messageId) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
        md.update(nullToEmpty(stationId).getBytes(StandardCharsets.UTF_8));
        md.update((byte) 0);
        md.update(nullToEmpty(partnerId).getBytes(StandardCharsets.UTF_8));
        md.update((byte) 0);
        String mid = normalizeMessageId(messageId);
        md.update(nullToEmpty(mid).getBytes(StandardCharsets.UTF_8));
        return Hex.encode(md.digest()).substring(0, 32);
    }

    /** Normalizes a message-id for matching and indexing: trims whitespace and one surrounding {@code <>} pair. */
    public static String normalizeMessageId(String messageId) {
        if (messageId == null) {
            return null;
        }
        String s = messageId.trim();
        if (s.length() >= 2 && s.charAt(0) == '<' && s.charAt(s.length() - 1) == '>') {
            s = s.substring(1, s.length() - 1).trim();
        }
        return s;
    }

    /**
     * A per-store shared object, created by {@code factory} on first request and kept for the store's lifetime;
     * fails if the existing object is not of {@code type}. Attachments are not closed with the store.
     */
    public <T> T attachment(String name, Class<T> type, java.util.function.Supplier<? extends T> factory) {
        if (name == null || type == null || factory == null) {
            throw new IllegalArgumentException("name, type and factory are required");
        }
        Object existing = attachments.computeIfAbsent(name, k -> {
            Object created = factory.get();
            if (created == null) {
                throw new IllegalArgumentException("the factory for " + name + " returned null");
            }
            return created;
        });
        if (!type.isInstance(existing)) {
            throw new IllegalStateException("the attachment " + name + " is a "
                + existing.getClass().getName() + ", not a " + type.getName());
        }
        return type.cast(existing);
    }

    /** The underlying journal. */
    public Journal journal() {
        return journal;
    }

    /** Closes the journal. */
    @Override
    public void close() throws IOException {
        journal.close();
    }

    // -------------------------------------------------------------------------------------------------------------
    // Snapshot — optional; serialized by snapshotLock
    // -------------------------------------------------------------------------------------------------------------

    /**
     * Writes all messages to a new snapshot: copied under the read lock, written to a temporary file, forced and
     * moved into place atomically.
     */
    public void snapshot() throws IOException {
        snapshotLock.lock();
        try {
            writeSnapshot();
        } finally {
            snapshotLock.unlock();
        }
    }

    /**
     * Writes a snapshot, then deletes journal days before {@code before} that the snapshot covers.
     *
     * @return the count reported by {@link Journal#deleteDaysBefore}
     */
    public int pruneJournal(LocalDate before) throws IOException {
        Objects.requireNonNull(before, "before");
        snapshotLock.lock();
        try {
            long covered = writeSnapshot();
            return journal.deleteDaysBefore(before, covered);
        } finally {
            snapshotLock.unlock();
        }
    }

    /** Writes the store to a snapshot; returns the last applied sequence number the snapshot covers. */
    private long writeSnapshot() throws IOException {
        // Copy under the lock so that seq matches the copied state.
        rw.readLock().lock();
        long seq;
        List<Rec> items;
        try {
            seq = lastApplied;
            items = new ArrayList<>(byOrder.size());
            for (Rec r : byOrder.values()) {
                Rec copy = new Rec(r.createSeq, r.msg);   // only createSeq and msg are written
                items.add(copy);
            }
        } finally {
            rw.readLock().unlock();
        }

        journal.sync();        // everything <= seq becomes durable before the snapshot may claim it is covered
        Spool.createDirectoriesDurably(snapshotDir);
        Spool.restrictQuietly(snapshotDir);
        Path tmp = snapshotDir.resolve(SNAPSHOT_FILE + ".tmp");
        try (FileChannel ch = FileChannel.open(tmp,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            Spool.restrictQuietly(tmp);
            OutputStream raw = new BufferedOutputStream(java.nio.channels.Channels.newOutputStream(ch), 64 << 10);
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            DataOutputStream out = new DataOutputStream(new CheckedOutputStream(raw, crc));
            out.write(SNAP_MAGIC);
            out.writeByte(SNAP_VERSION);
            out.writeLong(seq);
            out.writeLong(System.currentTimeMillis());
            out.writeInt(items.size());
            for (Rec r : items) {
                writeMessage(out, r.createSeq, r.msg);
            }
            out.flush();
            DataOutputStream trailer = new DataOutputStream(raw);   // CRC not included in itself
            trailer.writeInt((int) crc.getValue());
            trailer.flush();
            ch.force(true);
        }
        Spool.atomicMove(tmp, snapshotDir.resolve(SNAPSHOT_FILE));
        return seq;
    }

    private static void writeMessage(DataOutputStream out, long createSeq, Message m) throws IOException {
        out.writeLong(createSeq);
        writeStr(out, m.uuid());
        out.writeByte(m.direction() == Direction.INBOUND ? 0 : 1);
        writeNullable(out, m.partnerId());
        writeNullable(out, m.messageId());
        writeNullable(out, m.dedupeKey());
        writeStr(out, m.state());
        out.writeLong(m.created());
        out.writeLong(m.updated());
        out.writeInt(m.attributes().size());
        for (Map.Entry<String, String> e : m.attributes().entrySet()) {
            writeStr(out, e.getKey());
            writeStr(out, e.getValue());
        }
    }

    private static void writeNullable(DataOutputStream out, String s) throws IOException {
        if (s == null) {
            out.writeByte(0);
        } else {
            out.writeByte(1);
            writeStr(out, s);
        }
    }

    private static void writeStr(DataOutputStream out, String s) throws IOException {
        byte[] bytes = JournalFormat.utf8(s, "snapshot string");
        if (bytes.length > 0xFFFF) {
            throw new IllegalStateException("string longer than 65535 bytes");
        }
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    /**
     * Loads an existing snapshot. Its structure and CRC are checked before anything is put into memory.
     */
    private void loadSnapshot(Path snap) throws IOException {
        List<Rec> loaded = new ArrayList<>();
        long seq;
        try (InputStream raw = new BufferedInputStream(Files.newInputStream(snap), 64 << 10)) {
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            DataInputStream in = new DataInputStream(new java.util.zip.CheckedInputStream(raw, crc));
            byte[] magic = new byte[SNAP_MAGIC.length];
            in.readFully(magic);
            int version = in.readUnsignedByte();
            if (!java.util.Arrays.equals(magic, SNAP_MAGIC) || version != SNAP_VERSION) {
                throw corrupt(snap, "not an as2-core snapshot of a supported version");
            }
            seq = in.readLong();
            in.readLong();            // saved time — not used, but covered by the CRC
            long count = in.readInt() & 0xFFFFFFFFL;
            if (seq < 0) {
                throw corrupt(snap, "negative sequence number");
            }
            Map<String, Boolean> seen = new HashMap<>();
            long prevCreate = 0;
            for (long i = 0; i < count; i++) {
                long createSeq = in.readLong();
                String uuid = readStr(in, snap);
                int dir = in.readUnsignedByte();
                if (dir > 1) {
                    throw corrupt(snap, "bad direction code " + dir);
                }
                String partner = readNullable(in, snap);
                String mid = readNullable(in, snap);
                String dedupe = readNullable(in, snap);
                String state = readStr(in, snap);
                long created = in.readLong();
                long updated = in.readLong();
                long n = in.readInt() & 0xFFFFFFFFL;
                Map<String, String> attrs = new LinkedHashMap<>();
                for (long k = 0; k < n; k++) {
                    String name = readStr(in, snap);
                    String value = readStr(in, snap);
                    if (attrs.put(name, value) != null) {
                        throw corrupt(snap, "duplicate attribute");
                    }
                }
                // The chains and byOrder rely on unique, increasing createSeq values and unique uuids.
                if (createSeq <= prevCreate || createSeq > seq || seen.put(uuid, Boolean.TRUE) != null) {
                    throw corrupt(snap, "messages out of order or duplicated");
                }
                prevCreate = createSeq;
                Direction d = dir == 0 ? Direction.INBOUND : Direction.OUTBOUND;
                Message m = new Message(uuid, d, partner, mid, dedupe, state, created, updated, attrs);
                loaded.add(new Rec(createSeq, m));
            }
            long expected = crc.getValue();
            byte[] crcBytes = new byte[4];
            if (raw.readNBytes(crcBytes, 0, 4) < 4) {
                throw corrupt(snap, "truncated");
            }
            if (JournalFormat.u32(crcBytes, 0) != expected) {
                throw corrupt(snap, "CRC mismatch");
            }
            if (raw.read() >= 0) {
                throw corrupt(snap, "trailing bytes");
            }
        } catch (EOFException e) {
            throw corrupt(snap, "truncated");
        }
        rw.writeLock().lock();
        try {
            for (Rec r : loaded) {
                insert(r);
            }
            lastApplied = seq;
        } finally {
            rw.writeLock().unlock();
        }
    }

    private static String readNullable(DataInputStream in, Path snap) throws IOException {
        int flag = in.readUnsignedByte();
        if (flag == 0) {
            return null;
        }
        if (flag != 1) {
            throw corrupt(snap, "bad presence flag");
        }
        return readStr(in, snap);
    }

    private static String readStr(DataInputStream in, Path snap) throws IOException {
        int len = in.readUnsignedShort();
        byte[] b = new byte[len];
        in.readFully(b);
        try {
            return JournalFormat.decodeUtf8(b, 0, len);
        } catch (java.nio.charset.CharacterCodingException e) {
            throw corrupt(snap, "invalid UTF-8");
        }
    }

    private static As2Exception corrupt(Path snap, String why) {
        return new As2Exception(Failure.MALFORMED,
            "message store snapshot " + snap + " is corrupt (" + why
                + "); removing it rebuilds the store from the journal alone");
    }

    // -------------------------------------------------------------------------------------------------------------
    // Internals — callers hold the write lock
    // -------------------------------------------------------------------------------------------------------------

    /** @throws As2Exception if a create record is malformed */
    private void apply(Journal.Entry e) throws As2Exception {
        rw.writeLock().lock();
        try {
            switch (e.type()) {
                case TYPE_CREATE -> applyCreate(e);
                case TYPE_TRANSITION -> applyTransition(e);
                case TYPE_FORGET -> {
                    Rec r = byUuid.get(e.key());
                    if (r != null) {
                        remove(r);
                    }
                }
                default -> { } // unknown record types are skipped
            }
            lastApplied = e.seq();
        } finally {
            rw.writeLock().unlock();
        }
    }

    private void applyCreate(Journal.Entry e) throws As2Exception {
        Map<String, String> fields = e.fields();
        String dir = fields.get(F_DIRECTION);
        String state = fields.get(F_STATE);
        Direction direction;
        try {
            direction = Direction.valueOf(dir == null ? "" : dir);
        } catch (IllegalArgumentException ex) {
            throw new As2Exception(Failure.MALFORMED,
                "journal seq " + e.seq() + ": bad direction");
        }
        if (state == null || e.key().isEmpty()) {
            throw new As2Exception(Failure.MALFORMED,
                "journal seq " + e.seq() + ": create without state or uuid");
        }
        Map<String, String> attrs = new LinkedHashMap<>();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getKey().startsWith(ATTR)) {
                attrs.put(field.getKey().substring(ATTR.length()), field.getValue());
            }
        }
        Rec old = byUuid.get(e.key());
        if (old != null) {
            remove(old);      // a repeated create replaces the earlier message
        }
        Message m = new Message(e.key(), direction, fields.get(F_PARTNER), fields.get(F_MESSAGE_ID), fields.get(F_DEDUPE),
            state, e.timeMillis(), e.timeMillis(), attrs);
        insert(new Rec(e.seq(), m));
    }

    private void applyTransition(Journal.Entry e) {
        Rec r = byUuid.get(e.key());
        if (r == null) {
            return;            // the message was forgotten or never created
        }
        Map<String, String> changes = new LinkedHashMap<>();
        for (Map.Entry<String, String> field : e.fields().entrySet()) {
            String k = field.getKey();
            if (k.startsWith(ATTR)) {
                changes.put(k.substring(ATTR.length()), field.getValue());
            } else if (k.startsWith(REMOVED)) {
                changes.put(k.substring(REMOVED.length()), null);
            }
        }
        r.msg = merged(r.msg, e.fields().get(F_STATE), changes, e.timeMillis());
    }

    /**
     * Shared by live calls and replay. A {@code null} change value removes the attribute.
     */
    private static Message merged(Message old, String newState, Map<String, String> changes, long time) {
        Map<String, String> attrs = new LinkedHashMap<>(old.attributes());
        if (changes != null) {
            for (Map.Entry<String, String> change : changes.entrySet()) {
                if (change.getValue() == null) {
                    attrs.remove(change.getKey());
                } else {
                    attrs.put(change.getKey(), change.getValue());
                }
            }
        }
        return new Message(old.uuid(), old.direction(), old.partnerId(), old.messageId(), old.dedupeKey(),
            newState != null ? newState : old.state(), old.created(), time, attrs);
    }

    private void insert(Rec r) {
        Message m = r.msg;
        byUuid.put(m.uuid(), r);
        byOrder.put(r.createSeq, r);
        if (m.dedupeKey() != null) {
            byDedupe.put(m.dedupeKey(), link(byDedupe.get(m.dedupeKey()), r, true));
        }
        if (m.direction() == Direction.OUTBOUND && m.messageId() != null) {
            String key = normalizeMessageId(m.messageId());
            byOutbound.put(key, link(byOutbound.get(key), r, false));
        }
    }

    /**
     * Inserts {@code r} into a chain kept newest-to-oldest by createSeq; returns the chain's new head.
     */
    private static Rec link(Rec head, Rec r, boolean dedupeChain) {
        if (head == null || head.createSeq < r.createSeq) {
            setNext(r, head, dedupeChain);
            return r;
        }
        Rec prev = head;
        while (next(prev, dedupeChain) != null && next(prev, dedupeChain).createSeq > r.createSeq) {
            prev = next(prev, dedupeChain);
        }
        setNext(r, next(prev, dedupeChain), dedupeChain);
        setNext(prev, r, dedupeChain);
        return head;
    }

    private void remove(Rec r) {
        Message m = r.msg;
        byUuid.remove(m.uuid());
        byOrder.remove(r.createSeq);
        if (m.dedupeKey() != null) {
            unlink(byDedupe, m.dedupeKey(), r, true);
        }
        if (m.direction() == Direction.OUTBOUND && m.messageId() != null) {
            unlink(byOutbound, normalizeMessageId(m.messageId()), r, false);
        }
    }

    private static void unlink(Map<String, Rec> index, String key, Rec r, boolean dedupeChain) {
        Rec head = index.get(key);
        if (head != r) {
            for (Rec p = head; p != null; p = next(p, dedupeChain)) {
                if (next(p, dedupeChain) == r) {
                    setNext(p, next(r, dedupeChain), dedupeChain);
                    break;
                }
            }
        } else {
            Rec nextRec = next(r, dedupeChain);
            if (nextRec == null) {
                index.remove(key);
            } else {
                index.put(key, nextRec);
            }
        }
        setNext(r, null, dedupeChain);
    }

    private static Rec next(Rec r, boolean dedupeChain) {
        return dedupeChain ? r.olderSameDedupe : r.olderSameOutbound;
    }

    private static void setNext(Rec r, Rec target, boolean dedupeChain) {
        if (dedupeChain) {
            r.olderSameDedupe = target;
        } else {
            r.olderSameOutbound = target;
        }
    }

    private static void putIfNotNull(Map<String, String> fields, String name, String value) {
        if (value != null) {
            fields.put(name, value);
        }
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /** Sequence number of the last applied journal record. */
    long lastApplied() {
        rw.readLock().lock();
        try {
            return lastApplied;
        } finally {
            rw.readLock().unlock();
        }
    }

    /**
     * A read at durable sequence number {@code durable}; if {@code out} is non-null and a pending durable write is
     * met, its sequence number goes into {@code out[0]}.
     */
    @FunctionalInterface
    private interface Reader<T> {
        T read(long durable, long[] out);
    }
}
