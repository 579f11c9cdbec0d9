package net.garnolia.server.engine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.garnolia.client.smb2.Smb2CloseRequest;
import net.garnolia.client.smb2.Smb2CloseResponse;
import net.garnolia.client.smb2.Smb2Command;
import net.garnolia.client.smb2.Smb2FlushRequest;
import net.garnolia.client.smb2.Smb2FlushResponse;
import net.garnolia.client.smb2.Smb2LockRequest;
import net.garnolia.client.smb2.Smb2LockResponse;
import net.garnolia.client.smb2.Smb2ReadRequest;
import net.garnolia.client.smb2.Smb2ReadResponse;
import net.garnolia.client.smb2.Smb2Request;
import net.garnolia.client.smb2.Smb2Response;
import net.garnolia.client.smb2.Smb2WriteRequest;
import net.garnolia.client.smb2.Smb2WriteResponse;
import net.garnolia.server.SmbServerException;
import net.garnolia.server.share.SmbNodeInfo;
import net.garnolia.server.share.SmbOpenFile;

/**
 * The file I/O command family: {@code READ}, {@code WRITE}, {@code FLUSH}, {@code CLOSE}
 * and {@code LOCK}, which all act on an {@link OpenHandle} named by a {@code FileId}.
 *
 * <p>Byte-range locks taken through {@code LOCK} are kept here, per handle ({@code LOCKS}
 * below), and dropped again when the handle is closed.
 */
public final class FileIoHandlers implements CommandHandler {

    /** Hard ceiling on the length of one READ, whatever the configuration says. */
    private static final int MAX_READ_BYTES = 8 * 1024 * 1024;

    /** Same ceiling for WRITE. */
    private static final int MAX_WRITE_BYTES = 8 * 1024 * 1024;

    /**
     * Upper bound on how many byte-range locks one {@link OpenHandle} may hold at once.
     * A LOCK request that would take a handle past it is refused whole.
     */
    private static final int MAX_LOCKS_PER_HANDLE = 4096;

    /**
     * Byte-range locks held against open files, keyed by the {@link OpenHandle} that took them.
     *
     * <p>The keys are weak, so the lock list of a handle that is dropped without a CLOSE
     * does not stay reachable through this map. {@link #releaseLocks(OpenHandle)} removes
     * a handle's entry explicitly on CLOSE. All access synchronizes on the map.
     */
    private static final Map<OpenHandle, List<LockRange>> LOCKS = new WeakHashMap<>();

    private final CommandHandler read  = new ReadHandler();
    private final CommandHandler write = new WriteHandler();
    private final CommandHandler flush = new FlushHandler();
    private final CommandHandler close = new CloseHandler();
    private final CommandHandler lock  = new LockHandler();

    @Override
    public Smb2Response handle(ServerContext ctx, Smb2Request request) throws IOException {
        switch (request.header.command) {
            case 8: // READ
                return read.handle(ctx, request);
            case 9: // WRITE
                return write.handle(ctx, request);
            case 7: // FLUSH
                return flush.handle(ctx, request);
            case 6: // CLOSE
                return close.handle(ctx, request);
            case 10: // LOCK
                return lock.handle(ctx, request);
            default:
                throw new SmbServerException(0xC00000BB, // STATUS_NOT_SUPPORTED
                    "FileIoHandlers does not serve " + Smb2Command.name(request.header.command));
        }
    }

    /** The READ handler on its own. */
    public CommandHandler read()  { return read; }

    /** The WRITE handler on its own. */
    public CommandHandler write() { return write; }

    /** The FLUSH handler on its own. */
    public CommandHandler flush() { return flush; }

    /** The CLOSE handler on its own. */
    public CommandHandler close() { return close; }

    /** The LOCK handler on its own. */
    public CommandHandler lock()  { return lock; }

    // --- READ --------------------------------------------------------------

    /**
     * {@code READ}.
     */
    static final class ReadHandler implements CommandHandler {

        @Override
        public Smb2Response handle(ServerContext ctx, Smb2Request request) throws IOException {
            Smb2ReadRequest req = (Smb2ReadRequest) request;

            // 1. Resolve the FileId.
            net.garnolia.server.engine.OpenHandle handle = requireHandle(ctx, req.fileId);

            // 2. A directory handle has no file data to read.
            if (handle.isDirectory()) {
                throw new SmbServerException(0xC0000010, // STATUS_INVALID_DEVICE_REQUEST
                    "READ on directory handle " + CreateHandler.describe(handle.path()));
            }

            // 3. The handle must have been opened with read access.
            if (!CreateHandler.reads(handle.desiredAccess())) {
                throw new SmbServerException(0xC0000022, // STATUS_ACCESS_DENIED
                    "READ on a handle opened without FILE_READ_DATA");
            }

            if (req.offset < 0) {
                throw new SmbServerException(0xC000000D, // STATUS_INVALID_PARAMETER
                    "READ at negative offset " + req.offset);
            }
            // Length is an unsigned 32-bit field; it reads negative here only when the
            // client asked for 2 GiB or more.
            int wanted = req.length;
            if (wanted < 0) {
                throw new SmbServerException(0xC000000D, // STATUS_INVALID_PARAMETER
                    "READ of " + (req.length & 0xFFFFFFFFL) + " bytes is out of range");
            }
            // Clamped before the buffer below is allocated from it.
            int length = Math.min(wanted, maxReadSize(ctx));

            SmbOpenFile file = handle.file();
            long size = sizeOf(file);
            // A read that starts at or past the end of the file answers STATUS_END_OF_FILE.
            // A size this server cannot determine (-1) does not trip it.
            if (size >= 0 && req.offset >= size) {
                throw new SmbServerException(0xC0000011, // STATUS_END_OF_FILE
                    "READ at " + req.offset + " is at or past the end of file " + size);
            }

            Smb2ReadResponse resp = new Smb2ReadResponse();
            if (length == 0) {
                resp.setData(new byte[0], 0, 0);
                resp.dataRemaining = 0;
                return resp;
            }

            // SmbOpenFile.read may return fewer bytes than asked for, so read in a loop.
            byte[] buffer = new byte[length];
            int total = 0;
            while (total < length) {
                int n = file.read(req.offset + total, buffer, total, length - total);
                if (n <= 0) {
                    break;
                }
                total += n;
            }
            if (total == 0) {
                throw new SmbServerException(0xC0000011, // STATUS_END_OF_FILE
                    "READ at " + req.offset + " returned no data");
            }
            // A read that came up short of the client's MinimumCount fails rather than
            // returning the partial data.
            if (req.minimumCount > 0 && total < req.minimumCount) {
                throw new SmbServerException(0xC0000011, // STATUS_END_OF_FILE
                    "READ returned " + total + " bytes, below MinimumCount " + req.minimumCount);
            }

            resp.setData(buffer, 0, total);
            // The bytes this read did not reach, clamped to the 32-bit field.
            long remaining = size < 0 ? 0 : size - (req.offset + total);
            resp.dataRemaining = remaining > 0 ? Math.min(remaining, 0xFFFFFFFFL) : 0;
            return resp;
        }
    }

    // --- WRITE -------------------------------------------------------------

    /**
     * {@code WRITE}.
     */
    static final class WriteHandler implements CommandHandler {

        @Override
        public Smb2Response handle(ServerContext ctx, Smb2Request request) throws IOException {
            Smb2WriteRequest req = (Smb2WriteRequest) request;

            net.garnolia.server.engine.OpenHandle handle = requireHandle(ctx, req.fileId);
            // The directory check comes before the read-only one, so a write through a
            // directory handle gets the same status whatever the share's export options.
            if (handle.isDirectory()) {
                throw new SmbServerException(0xC0000010, // STATUS_INVALID_DEVICE_REQUEST
                    "WRITE on directory handle " + CreateHandler.describe(handle.path()));
            }
            if (isReadOnlyShare(ctx)) {
                throw new SmbServerException(0xC00000A2, // STATUS_MEDIA_WRITE_PROTECTED
                    "WRITE to a read-only share");
            }

            if (!CreateHandler.writes(handle.desiredAccess())) {
                throw new SmbServerException(0xC0000022, // STATUS_ACCESS_DENIED
                    "WRITE on a handle opened without FILE_WRITE_DATA");
            }
            if (req.offset < 0) {
                throw new SmbServerException(0xC000000D, // STATUS_INVALID_PARAMETER
                    "WRITE at negative offset " + req.offset);
            }

            // The declared payload range must lie inside the received data; a request
            // whose range spills past it is refused instead of written.
            byte[] data = req.data;
            int length = req.dataLength;
            if (length < 0 || req.dataOffset < 0
                    || (length > 0 && (data == null || (long) req.dataOffset + length > data.length))) {
                throw new SmbServerException(0xC000000D, // STATUS_INVALID_PARAMETER
                    "WRITE payload range " + req.dataOffset + "+" + length + " is not inside the PDU");
            }
            if (length > maxWriteSize(ctx)) {
                throw new SmbServerException(0xC000000D, // STATUS_INVALID_PARAMETER
                    "WRITE of " + length + " bytes exceeds the negotiated maximum " + maxWriteSize(ctx));
            }

            SmbOpenFile file = handle.file();
            int total = 0;
            while (total < length) {
                int n = file.write(req.offset + total, data, req.dataOffset + total, length - total);
                if (n <= 0) {
                    break;   // short write: the response reports what was actually written
                }
                total += n;
            }
            // Write-through flag.
            if ((req.flags & 1) != 0) {
                file.flush();
            }

            Smb2WriteResponse resp = new Smb2WriteResponse();
            resp.count = total;
            resp.remaining = 0;
            return resp;
        }
    }

    // --- FLUSH -------------------------------------------------------------

    /**
     * {@code FLUSH}.
     */
    static final class FlushHandler implements CommandHandler {

        @Override
        public Smb2Response handle(ServerContext ctx, Smb2Request request) throws IOException {
            Smb2FlushRequest req = (Smb2FlushRequest) request;

            net.garnolia.server.engine.OpenHandle handle = requireHandle(ctx, req.fileId);
            handle.file().flush();
            return new Smb2FlushResponse();
        }
    }

    // --- CLOSE -------------------------------------------------------------

    /**
     * {@code CLOSE}.
     */
    static final class CloseHandler implements CommandHandler {

        @Override
        public Smb2Response handle(ServerContext ctx, Smb2Request request) throws IOException {
            Smb2CloseRequest req = (Smb2CloseRequest) request;

            net.garnolia.server.engine.OpenHandle handle = requireHandle(ctx, req.fileId);

            // Removed first, so a racing request on the same FileId no longer finds a
            // handle that is being torn down.
            ctx.handles().remove(req.fileId);

            // Post-query attributes are sampled while the node can still be asked.
            boolean postQuery = (req.flags & 1) != 0;
            SmbNodeInfo info = null;
            if (postQuery) {
                try {
                    info = handle.file().info();
                } catch (IOException | RuntimeException e) {
                    info = null;   // the close still succeeds, just without attributes
                }
            }

            InfoHandlers.forget(handle);

            // Locks held by a handle that no longer exists are dropped.
            releaseLocks(handle);

            // Captured before close() clears it.
            String path = handle.path();
            boolean directory = handle.isDirectory();
            // A pending delete-on-close is left to the node when it reports that it
            // deletes on close itself; otherwise the path is deleted here, best effort.
            boolean delete = handle.deleteOnClose();
            boolean deletedByClose = delete && handle.file().deletesOnClose();
            handle.close();
            if (delete && !deletedByClose) {
                deleteOnClose(ctx, path, directory);
            }

            Smb2CloseResponse resp = new Smb2CloseResponse();
            if (postQuery) {
                resp.flags = 1;   // POSTQUERY_ATTRIB
                if (info != null) {
                    resp.creationTime   = info.createTime();
                    resp.lastAccessTime = info.lastAccessTime();
                    resp.lastWriteTime  = info.lastWriteTime();
                    resp.changeTime     = info.changeTime();
                    // Never answered below the length of the file.
                    resp.allocationSize = Math.max(info.allocationSize(), info.size());
                    resp.endOfFile      = info.size();
                    resp.fileAttributes = CreateHandler.attributesOf(info);
                }
            }
            return resp;
        }

        /** Removes the file a delete-on-close open named, best effort (see the caller). */
        private static void deleteOnClose(ServerContext ctx, String path, boolean directory) {
            if (path == null || path.isEmpty()) {
                return;
            }
            try {
                ctx.fileSystem().delete(path, directory);
            } catch (IOException | RuntimeException e) {
                // A close must answer; a failed delete does not fail it.
            }
        }
    }

    // --- LOCK --------------------------------------------------------------

    /**
     * {@code LOCK}.
     *
     * <p>Locks are recorded per handle in {@link #LOCKS} and checked against the locks
     * other handles on the same path hold. Ranges are taken and released whole; they are
     * never split or merged, and a release must name exactly a range the handle holds.
     * Nothing ever waits: a conflicting lock is refused at once.
     */
    static final class LockHandler implements CommandHandler {

        @Override
        public Smb2Response handle(ServerContext ctx, Smb2Request request) throws IOException {
            Smb2LockRequest req = (Smb2LockRequest) request;

            OpenHandle handle = requireHandle(ctx, req.fileId);

            List<Smb2LockRequest.Lock> locks = req.locks;
            if (locks == null || locks.isEmpty()) {
                throw new SmbServerException(0xC000000D, // STATUS_INVALID_PARAMETER
                    "LOCK request carries no lock elements");
            }
            // A range whose last byte wraps past the top of the offset space is refused.
            for (Smb2LockRequest.Lock element : locks) {
                if (!LockRange.valid(element.offset, element.length)) {
                    throw new SmbServerException(0xC00001A1, // STATUS_INVALID_LOCK_RANGE
                        "LOCK range " + LockRange.describe(element.offset, element.length)
                            + " ends past the last byte a file can have");
                }
            }
            // A request either takes locks or releases them; mixing the two is refused.
            boolean unlocking = locks.get(0).isUnlock();
            for (Smb2LockRequest.Lock element : locks) {
                if (element.isUnlock() != unlocking) {
                    throw new SmbServerException(0xC000000D, // STATUS_INVALID_PARAMETER
                        "LOCK request mixes lock and unlock elements");
                }
            }

            synchronized (LOCKS) {
                if (unlocking) {
                    List<LockRange> held = LOCKS.get(handle);
                    // Validate the whole request before removing anything: an unlock that
                    // applied half of itself would answer an error for state it had changed.
                    for (Smb2LockRequest.Lock element : locks) {
                        if (find(held, element.offset, element.length) < 0) {
                            throw new SmbServerException(0xC000007E, // STATUS_RANGE_NOT_LOCKED
                                "unlock of " + LockRange.describe(element.offset, element.length)
                                    + ", which this handle does not hold");
                        }
                    }
                    for (Smb2LockRequest.Lock element : locks) {
                        int at = find(held, element.offset, element.length);
                        if (at >= 0) {
                            held.remove(at);
                        }
                    }
                } else {
                    List<LockRange> held = LOCKS.get(handle);
                    int wouldHold = (held == null ? 0 : held.size()) + locks.size();
                    // Refused whole when the request would take the handle past the bound.
                    if (wouldHold > MAX_LOCKS_PER_HANDLE) {
                        throw new SmbServerException(0xC000009A, // STATUS_INSUFFICIENT_RESOURCES
                            "a handle may hold at most " + MAX_LOCKS_PER_HANDLE + " locks");
                    }
                    // Every element is checked before any is granted, so a conflicting
                    // request leaves no partial locks behind.
                    for (Smb2LockRequest.Lock element : locks) {
                        conflict(handle, element);
                    }
                    if (held == null) {
                        held = new ArrayList<>(locks.size());
                        LOCKS.put(handle, held);
                    }
                    // Flag 2 marks an exclusive lock; other flags are not consulted.
                    for (Smb2LockRequest.Lock element : locks) {
                        held.add(new LockRange(element.offset, element.length,
                            (element.flags & 2) != 0));
                    }
                }
            }
            return new Smb2LockResponse();
        }

        /**
         * Refuses a lock that overlaps a range another handle on the same path holds,
         * unless both locks are shared.
         *
         * <p>Only other handles are compared: a handle's own locks never conflict with
         * a new one it takes. Handles are matched by their path string.
         */
        private static void conflict(OpenHandle handle, Smb2LockRequest.Lock element)
                throws SmbServerException {
            boolean exclusive = (element.flags & 2) != 0;
            String path = handle.path();
            for (Map.Entry<OpenHandle, List<LockRange>> entry : LOCKS.entrySet()) {
                OpenHandle owner = entry.getKey();
                // Never the asker, and never a key the WeakHashMap has already cleared.
                if (owner == handle || owner == null) {
                    continue;
                }
                if (path == null ? owner.path() != null : !path.equals(owner.path())) {
                    continue;
                }
                for (LockRange range : entry.getValue()) {
                    if (range.overlaps(element.offset, element.length)
                            && (exclusive || range.exclusive)) {
                        throw new SmbServerException(0xC0000055, // STATUS_LOCK_NOT_GRANTED
                            "lock " + LockRange.describe(element.offset, element.length)
                                + " on " + CreateHandler.describe(path)
                                + " conflicts with a lock another handle holds");
                    }
                }
            }
        }

        /**
         * The index of the entry at exactly this range, or {@code -1}.
         *
         * <p>Exact is what is meant here: a range that merely overlaps one the handle
         * holds is not a range it has locked.
         */
        private static int find(List<LockRange> held, long offset, long length) {
            if (held == null) {
                return -1;
            }
            for (int i = 0; i < held.size(); i++) {
                LockRange range = held.get(i);
                if (range.offset == offset && range.length == length) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * One locked range: a start and a length over the file's bytes, both treated as
     * unsigned 64-bit values.
     */
    private static final class LockRange {

        final long offset;
        final long length;
        final boolean exclusive;

        LockRange(long offset, long length, boolean exclusive) {
            this.offset = offset;
            this.length = length;
            this.exclusive = exclusive;
        }

        /**
         * Whether the range's last byte, {@code offset + (length - 1)}, does not wrap past
         * the top of the unsigned offset space. Empty ranges carry no end to wrap.
         */
        static boolean valid(long offset, long length) {
            if (length == 0) {
                return true;
            }
            return Long.compareUnsigned(offset + (length - 1), offset) >= 0;
        }

        /**
         * The range as it appears in a refusal, printed unsigned because Java's default
         * decimal printing is signed.
         */
        static String describe(long offset, long length) {
            return Long.toUnsignedString(offset) + "+" + Long.toUnsignedString(length);
        }

        /** Whether {@code [otherOffset, otherOffset+otherLength)} shares a byte with this one. */
        boolean overlaps(long otherOffset, long otherLength) {
            if (length == 0 || otherLength == 0) {
                return false;   // an empty range covers no byte
            }
            // Inclusive last bytes compared unsigned, so a range ending at the top of
            // the offset space orders as the greatest one rather than as a negative offset.
            long last = offset + (length - 1);
            long otherLast = otherOffset + (otherLength - 1);
            return Long.compareUnsigned(offset, otherLast) <= 0
                && Long.compareUnsigned(otherOffset, last) <= 0;
        }
    }

    /**
     * Drops every byte-range lock a handle held.
     */
    static void releaseLocks(OpenHandle handle) {
        synchronized (LOCKS) {
            LOCKS.remove(handle);
        }
    }

    // --- shared plumbing ---------------------------------------------------

    /**
     * Resolves the FileId in a request's fixed part against the session's handle
     * table and checks that it belongs to the tree the request came in on.
     *
     * @throws SmbServerException {@code STATUS_FILE_CLOSED} for an unknown FileId or one
     *         belonging to another tree, {@code STATUS_INVALID_PARAMETER} for a malformed one
     */
    public static OpenHandle requireHandle(ServerContext ctx, byte[] fileId) throws SmbServerException {
        if (fileId == null || fileId.length != 16) {
            throw new SmbServerException(0xC000000D, "malformed FileId"); // STATUS_INVALID_PARAMETER
        }
        OpenHandle handle = ctx.handles().get(fileId);
        if (handle == null) {
            throw new SmbServerException(0xC0000128, "no open handle for the supplied FileId"); // STATUS_FILE_CLOSED
        }
        ServerTree tree = ctx.tree();
        if (tree != null && handle.treeId() != tree.treeId()) {
            throw new SmbServerException(0xC0000128, // STATUS_FILE_CLOSED
                "the FileId belongs to tree " + handle.treeId() + ", not to tree " + tree.treeId());
        }
        return handle;
    }

    /**
     * Whether the tree this request came in on was connected to a read-only share.
     *
     * @throws IOException if the question cannot be answered
     */
    public static boolean isReadOnlyShare(ServerContext ctx) throws IOException {
        return ctx.readOnly();
    }

    /**
     * Refuses the operation on a read-only share, and on a handle opened without write
     * data, delete, write-attributes or write-EA access.
     *
     * @param what the verb, for the message
     * @throws IOException if the operation is refused
     */
    static void requireWritable(ServerContext ctx, OpenHandle handle, String what) throws IOException {
        if (isReadOnlyShare(ctx)) {
            throw new SmbServerException(0xC00000A2, // STATUS_MEDIA_WRITE_PROTECTED
                what + " on a read-only share");
        }
        int access = handle.desiredAccess();
        // DELETE | FILE_WRITE_ATTRIBUTES | FILE_WRITE_EA
        if (!CreateHandler.writes(access) && (access & 0x10110) == 0) {
            throw new SmbServerException(0xC0000022, // STATUS_ACCESS_DENIED
                what + " on a handle opened without write access");
        }
    }

    /**
     * The handle's current size, or {@code -1} when it cannot be asked.
     *
     * <p>A node is not obliged to answer {@link SmbOpenFile#info()}; READ treats
     * {@code -1} as "nothing stops the read", not "the file is empty".
     */
    static long sizeOf(SmbOpenFile file) {
        try {
            SmbNodeInfo info = file.info();
            return info == null ? -1 : info.size();
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /**
     * The data path's ceilings: the configured value, capped at the hard maximum, or
     * 65536 when nothing positive is configured.
     */
    static int maxReadSize(ServerContext ctx) {
        return clamp(ctx.config().maxReadSize(), MAX_READ_BYTES);
    }

    static int maxWriteSize(ServerContext ctx) {
        return clamp(ctx.config().maxWriteSize(), MAX_WRITE_BYTES);
    }

    static int maxTransactSize(ServerContext ctx) {
        return clamp(ctx.config().maxTransactSize(), 8 * 1024 * 1024);
    }

    private static int clamp(int configured, int hardMax) {
        return configured <= 0 ? 65536 : Math.min(configured, hardMax);
    }

    /** The number of handles that currently have a lock list. */
    static int lockedHandleCount() {
        synchronized (LOCKS) {
            return LOCKS.size();
        }
    }
}
