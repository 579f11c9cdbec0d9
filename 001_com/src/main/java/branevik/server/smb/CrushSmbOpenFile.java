/*
 * Serves one open SMB handle by driving the session's download and upload transfer handlers as if
 * they were positional files. A read at the current position continues the open download stream, a
 * small forward gap is skipped, and any other position closes and reopens the download at the
 * requested offset. Writes go to one upload stream at writeLoc; a write ahead of it is copied into
 * a sorted stash and written once the gap fills, while any other position drains the stash and
 * reopens the upload there. highWater holds the largest known end of the file, so size reports and
 * end-of-file checks include bytes not yet stored. Resolution, metadata lookups and transfer setup
 * all run under the file system's session lock, and close or abandon ends the handle exactly once.
 */
package branevik.server.smb;

import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.server.RETR_handler;
import branevik.server.STOR_handler;
import branevik.server.ServerStatus;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.NoSuchFileException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import net.garnolia.client.util.SmbPaths;
import net.garnolia.server.SmbServerException;
import net.garnolia.server.share.SmbNodeInfo;
import net.garnolia.server.share.SmbOpenFile;

/**
 * One SMB open (file handle) for the SMB 3 server (net.garnolia).
 * Translates SMB reads/writes to this session's reused
 * RETR_handler/STOR_handler streams (getRETRSocket / getSTORSocket).
 * Out-of-order writes are stashed or the upload is reopened at the new
 * offset; forward reads skip within the open stream when the gap is small;
 * delete-on-close is deferred.
 */
public class CrushSmbOpenFile implements SmbOpenFile {

    /** Largest forward gap we absorb by skipping on a sequential read before reopening at the new offset. */
    private static final long MAX_SKIP = 5L * 1024 * 1024;

    /** Upper bound on out-of-order bytes we will stash rather than reopen an upload. */
    private static final long MAX_REORDER = (long) 8 * 1024 * 1024;

    /**
     * Supplies path resolution, permission and quota checks, truncate, delete and listing; the
     * session and lock below are copied from it in the constructor.
     */
    private CrushSmbFileSystem fs = null;
    private SessionCrush thisSession = null;
    /**
     * Taken from fs, so every handle built on the same file system serializes its resolves, VFS
     * lookups and transfer setup on this one object.
     */
    private Object sessionLock = null;

    /**
     * smbPath and vfsPath change on rename, and vfsPath is also refreshed from a new resolve each
     * time a download or upload is opened.
     */
    private String smbPath = "";
    private String vfsPath = "";
    /**
     * Replaced on each open, truncate and resolved rename; applyMtime reads its "url" property,
     * and freshItem falls back to it when a lookup fails.
     */
    private Properties item = null; // resolved metadata
    private boolean isDir = false;
    /**
     * canRead and canWrite are fixed at construction and checked on every read and write call.
     */
    private boolean canRead = false;
    private boolean canWrite = false;

    // read state: one download socket, reused and re-seeked (seek + skip).
    private RETR_handler retr_files = null;
    private InputStream in = null;
    /**
     * Offset of the next byte `in` will return; it only has meaning while `in` is non-null.
     */
    private long readLoc = 0;
    /**
     * Ensures the session counts one SMB command per handle for downloads, however many times the
     * stream is reopened.
     */
    private boolean download_counted = false;

    // write state: one upload socket, reopened for out-of-order offsets
    // so clients that don't serialize their writes still work.
    private STOR_handler stor_files = null;
    private OutputStream out = null;
    /**
     * Offset the next byte written to `out` lands at; set by openUpload and advanced by each
     * direct or drained write.
     */
    private long writeLoc = 0;
    private boolean upload_counted = false;
    /**
     * Maps a Long offset to a private byte[] copy. Because no overlapping write is ever stashed,
     * the stored ranges stay disjoint, and firstKey is always the lowest pending offset.
     */
    private TreeMap pending = new TreeMap();
    /**
     * Sum of stashed lengths; a new stash is refused once this plus the incoming length would pass
     * MAX_REORDER.
     */
    private long pendingBytes = 0;
    private long highWater = 0; // largest known end of the file

    /**
     * Result of the last successful VFS lookup and the time it was taken; it is reused for 500 ms
     * and cleared whenever the upload closes, a truncate runs or the handle is renamed.
     */
    private Properties item_cache = null;
    private long item_cache_stamp = 0;

    /**
     * Set by any byte reaching the upload stream; end() uses it to decide whether the VFS needs a
     * reset.
     */
    private boolean wrote = false;
    private boolean deleteOnClose = false;
    /**
     * A modified time held back while an upload is open, applied by end() after the upload closes;
     * zero means none.
     */
    private long pendingMtime = 0;
    /**
     * Once set, reads, writes and truncates fail with NoSuchFileException, and a second close or
     * abandon does nothing.
     */
    private boolean closed = false;

    public CrushSmbOpenFile(CrushSmbFileSystem fs, String smbPath, String vfsPath,
            Properties item, boolean isDir, boolean canRead, boolean canWrite) {
        this.fs = fs;
        this.thisSession = fs.thisSession;
        this.sessionLock = fs.sessionLock;
        this.smbPath = smbPath;
        this.vfsPath = vfsPath;
        this.item = item;
        this.isDir = isDir;
        this.canRead = canRead;
        this.canWrite = canWrite;
        // Seeds highWater from the stored size. A missing item leaves it at 0, an unparsable size
        // gives 0, and a directory is always 0.
        if (item != null) {
            try {
                // Surrounding spaces are trimmed, so a size of " 1024 " gives 1024.
                highWater = Long.parseLong(item.getProperty("size", "0").trim());
            } catch (Exception ignored) {
                highWater = 0;
            }
            if (isDir) {
                highWater = 0;
            }
        }
    }

    @Override
    public String path() {
        return smbPath;
    }

    @Override
    public boolean isDirectory() {
        return isDir;
    }

    @Override
    public SmbNodeInfo info() throws IOException {
        // The share root has an empty path, so it gets an empty name instead of being split.
        String name = smbPath.equals("") ? "" : SmbPaths.name(smbPath);
        Properties use = freshItem();
        // With no metadata at all, a record is synthesized with the current time and, for a file,
        // highWater as its size.
        if (use == null) {
            return isDir
                    ? SmbNodeInfo.directory(name, System.currentTimeMillis())
                    : SmbNodeInfo.file(name, highWater, System.currentTimeMillis());
        }
        SmbNodeInfo info = fs.toNodeInfo(use, name, vfsPath);
        // When the stored size lags behind bytes written through this handle (still streaming or
        // stashed), the record is rebuilt with highWater in the size arguments and every other
        // field copied. Example: stored size 4096 after 10000 bytes written reports 10000.
        if (!isDir && info.size() < highWater) {
            return new SmbNodeInfo(name, highWater, highWater, info.attributes(),
                    info.createTime(), info.lastAccessTime(), info.lastWriteTime(),
                    info.changeTime(), info.fileId());
        }
        return info;
    }

    @Override
    public synchronized int read(long offset, byte[] dst, int off, int len)
            throws IOException {
        if (closed) {
            throw new NoSuchFileException(smbPath);
        }
        if (isDir) {
            throw SmbServerException.isADirectory(smbPath);
        }
        if (!canRead) {
            throw new AccessDeniedException(smbPath);
        }
        // A zero or negative length returns 0 without opening or moving any stream.
        if (len <= 0) {
            return 0;
        }
        // The EOF shortcut applies only while no download is open; with a stream open, the
        // stream's own end decides.
        if (offset >= highWater && in == null) {
            // The cached size may predate a concurrent write through
            // another handle; re-check once before answering EOF.
            refreshHighWater();
            if (offset >= highWater) {
                return -1;
            }
        }
        try {
            positionRead(offset);
            int total = 0;
            // Fills the buffer across several socket reads, stopping early at end of stream or a
            // zero-byte read. Whatever was collected is returned, and a total of zero is reported
            // as end of file (-1).
            while (total < len) {
                int r = in.read(dst, off + total, len - total);
                if (r < 0) {
                    break;
                }
                if (r == 0) {
                    break;
                }
                total += r;
            }
            // Keeps readLoc in step with the stream so the next contiguous read needs no
            // repositioning.
            readLoc += total;
            return total == 0 ? -1 : total;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            Log.log("SMB_SERVER", 1, e);
            doError(e, "RETR");
            throw new IOException("Read failed: " + smbPath);
        }
    }

    @Override
    public synchronized int write(long offset, byte[] src, int off, int len)
            throws IOException {
        if (closed) {
            throw new NoSuchFileException(smbPath);
        }
        if (isDir) {
            throw SmbServerException.isADirectory(smbPath);
        }
        if (!canWrite) {
            throw new AccessDeniedException(smbPath);
        }
        if (len <= 0) {
            return 0;
        }
        try {
            // Must be computed before deciding, because an overlapping write is a re-send that has
            // to replace stashed bytes, not sit beside them.
            boolean overlaps = overlapsPending(offset, len);
            // Example: writeLoc 0 and a 64 KiB write at 65536 are stashed. A later 64 KiB write at
            // 0 goes straight to the stream, writeLoc becomes 65536, and drainPending then writes
            // the stashed chunk, leaving writeLoc at 131072. The call returns len for stashed
            // data, so a failure to store it only surfaces at a later write, flush or close.
            if (out != null && offset > writeLoc
                    && pendingBytes + len <= MAX_REORDER && !overlaps) {
                // Out-of-order but plausibly a gap, not a re-send of
                // bytes already on their way: stash, apply in order once
                // the gap is filled.
                stash(offset, src, off, len);
                return len;
            }
            // Reopens when there is no stream, the offset is behind writeLoc, the stash budget is
            // exceeded, or the write overlaps the stash. Stashed bytes are written first so that
            // this newer write, made after the reopen, overwrites any overlap.
            if (out == null || offset != writeLoc || overlaps) {
                flushPending();
                closeUpload(null);
                openUpload(offset);
            }
            out.write(src, off, len);
            writeLoc += len;
            wrote = true;
            if (writeLoc > highWater) {
                highWater = writeLoc;
            }
            // After advancing, stashed chunks that now start exactly at writeLoc are written in
            // order.
            drainPending();
            return len;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            Log.log("SMB_SERVER", 1, e);
            doError(e, "STOR");
            throw new IOException("Write failed: " + smbPath);
        }
    }

    @Override
    public synchronized void setEndOfFile(long size) throws IOException {
        if (closed) {
            throw new NoSuchFileException(smbPath);
        }
        if (isDir) {
            throw SmbServerException.isADirectory(smbPath);
        }
        if (!canWrite) {
            throw new AccessDeniedException(smbPath);
        }
        if (size < 0) {
            throw SmbServerException.invalidParameter("negative length");
        }
        try {
            // The stash is drained and the upload closed first, so the truncate acts on a fully
            // stored file and no open stream later writes past the new end.
            flushPending();
            closeUpload(null);
            synchronized (sessionLock) {
                CrushSmbFileSystem.Resolved r = fs.resolveForHandle(smbPath);
                if (r == null) {
                    throw new NoSuchFileException(smbPath);
                }
                fs.truncate(r, size);
                item = r.item;
            }
            // Unlike refreshHighWater, this sets highWater exactly, so it can shrink; the cache is
            // cleared so info reports the new size.
            item_cache = null;
            highWater = size;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            Log.log("SMB_SERVER", 1, e);
            throw new IOException("Set length failed: " + smbPath);
        }
    }

    @Override
    public synchronized void setTimes(long created, long lastAccess, long lastWrite)
            throws IOException {
        // Only the last-write time is used. Created and last-access times are ignored, as are zero
        // or negative values, directories, and handles without metadata.
        if (lastWrite <= 0 || isDir || item == null) {
            return;
        }
        // A timestamp change without write permission is ignored.
        if (!canWrite) {
            Log.log("SMB_SERVER", 2,
                    "SMB: ignoring a set-times on " + vfsPath
                            + "; this user does not have write permission on it.");
            return;
        }
        // Any open upload, live handler or stashed data means the file is not final yet; setting
        // the time now could be undone when the upload completes.
        if (out != null || stor_files != null || !pending.isEmpty()) {
            // An upload in flight: the timestamp is applied when the file
            // closes. pendingMtime is consumed by end().
            pendingMtime = lastWrite;
            return;
        }
        applyMtime(lastWrite);
    }

    /** Apply a client-chosen modified time (epoch millis) to the file, best effort. */
    private void applyMtime(long lastWrite) {
        // The client is obtained and released under the session lock, with release in a finally
        // block so a failing mdtm still returns it. Errors are only logged at level 2, so the SMB
        // call still succeeds.
        try {
            GenericClient c = null;
            synchronized (sessionLock) {
                c = thisSession.uVFS.getClient(item);
                try {
                    c.mdtm(new VRL(item.getProperty("url")).getPath(), lastWrite);
                } finally {
                    c = thisSession.uVFS.releaseClient(c);
                }
            }
        } catch (Exception e) {
            Log.log("SMB_SERVER", 2,
                    "SMB: could not set the modified time on " + vfsPath + ": " + e);
        }
    }

    @Override
    public void setAttributes(int fileAttributes) throws IOException {
        // Accepted and ignored.
    }

    @Override
    public synchronized void setDeleteOnClose(boolean delete) throws IOException {
        // Clearing the flag needs no checks.
        if (!delete) {
            deleteOnClose = false;
            return;
        }
        try {
            synchronized (sessionLock) {
                CrushSmbFileSystem.Resolved r = fs.resolveForHandle(smbPath);
                // Rights and emptiness are checked when the request is made, so the client gets a
                // refusal now and not a silent failure at close.
                fs.refuseInvalid(smbPath, r);
                if (r == null) {
                    throw new NoSuchFileException(smbPath);
                }
                if (!fs.checkDelete(r.vfsPath, r.item, isDir)) {
                    throw new AccessDeniedException(smbPath);
                }
                // A directory counts as empty only when a listing of its path with a trailing
                // slash returns no entries.
                if (isDir) {
                    Vector v = new Vector();
                    thisSession.uVFS.getListing(v,
                            r.vfsPath.endsWith("/") ? r.vfsPath : r.vfsPath + "/");
                    if (v.size() > 0) {
                        throw new DirectoryNotEmptyException(smbPath);
                    }
                }
            }
            // Only checked now; the delete itself is deferred.
            deleteOnClose = true;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            Log.log("SMB_SERVER", 1, e);
            throw new IOException("Delete on close failed: " + smbPath);
        }
    }

    /** True when delete-on-close has been requested for this handle. */
    public boolean isDeleteOnClose() {
        return deleteOnClose;
    }

    @Override
    public synchronized void flush() throws IOException {
        if (closed || isDir) {
            return;
        }
        try {
            // Because out becomes null, the next write reopens the upload at its own offset.
            flushPending();
            // Finish the upload socket rather than just flushing the
            // stream, so the stored file is complete.
            closeUpload(null);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            Log.log("SMB_SERVER", 1, e);
            throw new IOException("Flush failed: " + smbPath);
        }
    }

    @Override
    public synchronized void renamed(String newPath) {
        try {
            // The download is closed because its transfer was started on the old path. The upload,
            // if any, is left open.
            closeDownload(); // old-name state; re-resolved by path on the next read
            synchronized (sessionLock) {
                CrushSmbFileSystem.Resolved r = fs.resolveForHandle(newPath);
                // If the new path resolves, its canonical paths and metadata are adopted;
                // otherwise the given path is kept and vfsPath is derived from it. Failures are
                // only logged.
                if (r != null) {
                    smbPath = r.smbPath;
                    vfsPath = r.vfsPath;
                    item = r.item;
                } else {
                    smbPath = newPath;
                    vfsPath = fs.toVfsPath(newPath, isDir);
                }
            }
            item_cache = null;
        } catch (Exception e) {
            Log.log("SMB_SERVER", 1, e);
        }
    }

    @Override
    public List<SmbNodeInfo> list(String pattern) throws IOException {
        // Only a directory handle can list; a file handle gets notADirectory.
        if (!isDir) {
            throw SmbServerException.notADirectory(smbPath);
        }
        return fs.list(smbPath, pattern);
    }

    @Override
    public synchronized void close() {
        // A null message means a normal close; abandon passes a message, which marks the upload
        // failed and skips the deferred mtime.
        end(null);
    }

    @Override
    public synchronized void abandon() {
        end("SMB connection ended before the file was closed.");
    }

    private void end(String abortMessage) {
        // Setting closed first makes repeat calls return at once and makes later reads and writes
        // fail. Each step below has its own try, so one failure does not skip the rest.
        if (closed) {
            return;
        }
        closed = true;

        // 1. Apply any out-of-order remainder before the upload closes.
        try {
            flushPending();
        } catch (Exception e) {
            Log.log("SMB_SERVER", 1, e);
        }
        // 2. Close the upload; on an aborted end the transfer is marked failed.
        try {
            closeUpload(abortMessage);
        } catch (Exception e) {
            Log.log("SMB_SERVER", 1, e);
        }
        // 3. Apply a deferred client-chosen mtime once the file is in place.
        if (abortMessage == null && pendingMtime > 0) {
            applyMtime(pendingMtime);
        }
        // 4. Release the download socket.
        try {
            closeDownload();
        } catch (Exception e) {
            Log.log("SMB_SERVER", 1, e);
        }
        // 5. Deferred delete-on-close, done here only when the handle is abandoned.
        try {
            if (abortMessage != null && deleteOnClose) {
                fs.delete(smbPath, isDir);
            }
        } catch (Exception e) {
            Log.log("SMB_SERVER", 1, e);
        }
        // One batched reset for whatever changed in this open.
        try {
            // The VFS is reset once per handle, only if a byte reached the upload stream.
            if (wrote) {
                thisSession.uVFS.reset();
            }
        } catch (Exception e) {
            Log.log("SMB_SERVER", 1, e);
        }
    }

    // ---------------------------------------------------------------
    // Metadata
    // ---------------------------------------------------------------

    /** Fresh metadata from the VFS, cached briefly so one query storm costs one lookup. */
    private Properties freshItem() {
        // Reached from the unsynchronized info as well as from synchronized methods, so only the
        // cache checks lock this; the lookup itself holds only the session lock.
        long now = System.currentTimeMillis();
        synchronized (this) {
            // Example: a lookup at t=1000 ms is reused for calls at 1400 ms, and a call at 1500 ms
            // looks up again.
            if (item_cache != null && now - item_cache_stamp < 500) {
                return item_cache;
            }
        }
        Properties fresh = null;
        try {
            synchronized (sessionLock) {
                fresh = thisSession.uVFS.get_item(vfsPath);
            }
        } catch (Exception e) {
            Log.log("SMB_SERVER", 1, e);
        }
        // A failed or empty lookup falls back to the handle's own metadata and is not cached.
        if (fresh == null) {
            return item;
        }
        synchronized (this) {
            item_cache = fresh;
            item_cache_stamp = now;
        }
        return fresh;
    }

    /** Refresh the (max of) known size from a real metadata lookup. */
    private void refreshHighWater() {
        Properties p = freshItem();
        if (p == null) {
            return;
        }
        try {
            long n = Long.parseLong(p.getProperty("size", "0").trim());
            // Only grows highWater: a stored size of 80 with highWater 100 keeps 100, since bytes
            // written here may not be stored yet.
            if (n > highWater) {
                highWater = n;
            }
        } catch (Exception ignored) {
        }
    }

    // ---------------------------------------------------------------
    // Read side (positional reads over one reused download socket)
    // ---------------------------------------------------------------

    private void positionRead(long offset) throws Exception {
        // Cases in order: already positioned, a short forward skip within the open stream, or a
        // full reopen. A backward seek always reopens.
        if (in != null && offset == readLoc) {
            return;
        }
        // Example: readLoc 1,000,000 and offset 3,000,000 give a 2,000,000-byte gap, which is
        // under the 5,242,880 limit, so the bytes are skipped.
        if (in != null && offset > readLoc && offset - readLoc <= MAX_SKIP) {
            long skip = offset - readLoc;
            while (skip > 0) {
                long n = in.skip(skip);
                // A skip that makes no progress stops the loop; readLoc then records how far the
                // stream really moved, and a short skip falls through to a reopen.
                if (n <= 0) {
                    break;
                }
                skip -= n;
            }
            readLoc = offset - skip;
            if (readLoc == offset) {
                return;
            }
        }
        closeDownload();
        openDownload(offset);
    }

    private void openDownload(long offset) throws Exception {
        if (!download_counted) {
            download_counted = true;
            thisSession.count_command("SMB");
        }
        Socket local = null;
        synchronized (sessionLock) {
            // The path is resolved again on every open, so a rename or change since the last open
            // is picked up, and the read check includes the start offset.
            CrushSmbFileSystem.Resolved r = fs.resolveForHandle(smbPath);
            if (r == null) {
                throw new NoSuchFileException(smbPath);
            }
            item = r.item;
            vfsPath = r.vfsPath;
            if (!fs.checkRead(vfsPath, item, offset)) {
                throw new AccessDeniedException(smbPath);
            }
            thisSession.uiPUT("the_command", "RETR");
            thisSession.uiPUT("the_command_data", vfsPath);
            // The "beforeCommand" plugin hook runs as for a RETR of this path; current_dir is set
            // to the file for the transfer call and restored in a finally block.
            thisSession.runPlugin("beforeCommand", null);
            thisSession.uiPUT("start_resume_loc", "" + offset);
            String tempCurrentDir = thisSession.uiSG("current_dir");
            thisSession.uiPUT("current_dir", vfsPath);
            // A free pooled handler is reused if available, otherwise one is created; it is then
            // registered in the session's used pool.
            synchronized (thisSession.retr_files_pool_free) {
                if (thisSession.retr_files_pool_free.size() > 0) {
                    retr_files = (RETR_handler) thisSession.retr_files_pool_free.remove(0);
                } else {
                    retr_files = new RETR_handler();
                }
            }
            // A reused handler may carry an error and stop message from earlier; these are
            // cleared, and the status is set to PENDING so the wait below waits for the new
            // stream.
            retr_files.inError = false;
            retr_files.stop_message = "";
            retr_files.active2.put("streamOpenStatus", "PENDING");
            thisSession.retr_files_pool_used.addElement(retr_files);
            retr_files.setThreadName(thisSession.uiSG("user_name") + ":(" + thisSession.uiSG("user_number")
                    + ")-" + thisSession.uiSG("user_ip") + " (smb retr)");
            try {
                local = Common.getRETRSocket(thisSession, retr_files, offset, "", false, true);
            } finally {
                thisSession.uiPUT("current_dir", tempCurrentDir);
            }
            thisSession.add_log_formatted("RETR START " + vfsPath, "RETR");
        }
        // Wait for the transfer stream to open.
        int loops = 0;
        // Polls about every millisecond, up to 10000 times, until the status leaves
        // STOPPED/PENDING or the handler errors. If the limit runs out with no error, the code
        // continues and reads from the socket.
        while (loops++ < 10000
                && (retr_files.active2.getProperty("streamOpenStatus", "").equals("STOPPED")
                        || retr_files.active2.getProperty("streamOpenStatus", "").equals("PENDING"))
                && !retr_files.inError) {
            Thread.sleep(1);
        }
        // The stop message is taken and cleared before closeDownload, and an empty message gets a
        // generic text.
        if (retr_files.inError) {
            String msg = retr_files.stop_message;
            retr_files.stop_message = "";
            try {
                local.close();
            } catch (Exception ignored) {
            }
            closeDownload();
            throw new IOException(msg == null || msg.equals("") ? "Download could not be started." : msg);
        }
        // max_idle_time is in minutes, with 60 when unset or non-positive; for example, 10 gives a
        // read timeout of 600,000 ms.
        local.setSoTimeout((thisSession.IG("max_idle_time") <= 0 ? 60
                : thisSession.IG("max_idle_time")) * 1000 * 60);
        in = new BufferedInputStream(local.getInputStream());
        readLoc = offset;
    }

    private void closeDownload() {
        // The fields are cleared before waiting, so a repeat call returns at once.
        if (in == null && retr_files == null) {
            return;
        }
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception ignored) {
        }
        in = null;
        RETR_handler r = retr_files;
        retr_files = null;
        if (r == null) {
            return;
        }
        try {
            long start = System.currentTimeMillis();
            // Waits up to 60 s for the handler's "active" flag to leave "true" before closing r.c.
            while (r.active2.getProperty("active", "").equals("true")
                    && System.currentTimeMillis() - start < (long) 60 * 1000) {
                Thread.sleep(1);
            }
        } catch (Exception ignored) {
        }
        try {
            r.c.close();
        } catch (Exception ignored) {
        }
        try {
            thisSession.add_log_formatted("RETR END   " + vfsPath, "RETR");
        } catch (Exception ignored) {
        }
    }

    // ---------------------------------------------------------------
    // Write side (sequential stream; reopen for non-contiguous offsets)
    // ---------------------------------------------------------------

    private void openUpload(long offset) throws Exception {
        // Counts one SMB command per handle for uploads, however many times the upload is
        // reopened.
        if (!upload_counted) {
            upload_counted = true;
            thisSession.count_command("SMB");
        }
        Socket local = null;
        synchronized (sessionLock) {
            CrushSmbFileSystem.Resolved r = fs.resolveForHandle(smbPath);
            if (r == null) {
                throw new NoSuchFileException(smbPath);
            }
            item = r.item;
            vfsPath = r.vfsPath;
            // Write permission, quota and the configured URL length limit are all checked before
            // any transfer starts.
            if (!fs.checkWrite(vfsPath, item)) {
                throw new AccessDeniedException(smbPath);
            }
            fs.checkQuota(vfsPath);
            if (item.getProperty("url", "").length() > ServerStatus.IG("max_url_length")) {
                throw new IOException("File url length too long:" + item.getProperty("url", "").length());
            }
            thisSession.uiPUT("the_command", "STOR");
            thisSession.uiPUT("the_command_data", vfsPath);
            thisSession.runPlugin("beforeCommand", null);
            thisSession.uiPUT("start_resume_loc", "" + offset);
            String tempCurrentDir = thisSession.uiSG("current_dir");
            thisSession.uiPUT("current_dir", vfsPath);
            synchronized (thisSession.stor_files_pool_free) {
                if (thisSession.stor_files_pool_free.size() > 0) {
                    stor_files = (STOR_handler) thisSession.stor_files_pool_free.remove(0);
                } else {
                    stor_files = new STOR_handler();
                }
            }
            // Unless filepart_silent_ignore is set, a path ending in ".filepart" has
            // allowTempExtensions turned off on the handler.
            if (!ServerStatus.BG("filepart_silent_ignore") && vfsPath.endsWith(".filepart")) {
                stor_files.allowTempExtensions = false;
            }
            thisSession.stor_files_pool_used.addElement(stor_files);
            stor_files.setThreadName(thisSession.uiSG("user_name") + ":(" + thisSession.uiSG("user_number")
                    + ")-" + thisSession.uiSG("user_ip") + " (smb stor)");
            try {
                local = Common.getSTORSocket(thisSession, stor_files, "", false, vfsPath, true, offset, null, true);
            } finally {
                thisSession.uiPUT("current_dir", tempCurrentDir);
            }
            thisSession.add_log_formatted("STOR START " + vfsPath, "STOR");
        }
        int loops = 0;
        // Same bounded wait as the download side: about 10000 one-millisecond sleeps until the
        // stream leaves STOPPED/PENDING or errors.
        while (loops++ < 10000
                && (stor_files.active2.getProperty("streamOpenStatus", "").equals("STOPPED")
                        || stor_files.active2.getProperty("streamOpenStatus", "").equals("PENDING"))
                && !stor_files.inError) {
            Thread.sleep(1);
        }
        // The stop message is cleared before closeUpload, so that call finds no message and does
        // not throw; the message is thrown here instead.
        if (stor_files.inError) {
            String msg = stor_files.stop_message;
            stor_files.stop_message = "";
            try {
                local.close();
            } catch (Exception ignored) {
            }
            closeUpload(null);
            throw new IOException(msg == null || msg.equals("") ? "Upload could not be started." : msg);
        }
        local.setSoTimeout((thisSession.IG("max_idle_time") <= 0 ? 60
                : thisSession.IG("max_idle_time")) * 1000 * 60);
        out = local.getOutputStream();
        // Further writes continue from this offset.
        writeLoc = offset;
    }

    /**
     * Close the upload stream and wait for the STOR handler to finish.
     * abortMessage non-null marks the transfer as failed; any transfer
     * error found here is rethrown so the client sees a failure too.
     */
    private void closeUpload(String abortMessage) throws IOException {
        if (out == null && stor_files == null) {
            return;
        }
        // Cleared so the next info call looks up the stored size.
        item_cache = null;
        STOR_handler s = stor_files;
        // stor_files is cleared before the slow steps below, so any nested or repeat call returns
        // early.
        stor_files = null;
        if (abortMessage != null && s != null) {
            // Mark the transfer failed and wake its thread.
            s.inError = true;
            s.stop_message = abortMessage;
            try {
                s.thisThread.interrupt();
            } catch (Exception ignored) {
            }
        }
        try {
            if (out != null) {
                // Closing the stream from Socket.getOutputStream also closes that socket.
                out.close();
            }
        } catch (Exception ignored) {
        }
        out = null;
        if (s == null) {
            return;
        }
        // Wait for the STOR handler to finish before continuing.
        try {
            Socket data = s.data_sock;
            long start = System.currentTimeMillis();
            int i = 1;
            // Waits up to 300 s while the data socket is open or the handler is not marked
            // inactive. Each sleep is one millisecond longer than the last, so 100 rounds sleep
            // 5050 ms in total.
            while (data != null && System.currentTimeMillis() - start < (long) 300 * 1000
                    && (!data.isClosed() || !s.active2.getProperty("active", "").equals("false"))) {
                Thread.sleep(i++);
            }
        } catch (Exception ignored) {
        }
        try {
            thisSession.add_log_formatted("STOR END   " + vfsPath, "STOR");
        } catch (Exception ignored) {
        }
        String msg = null;
        // A transfer counts as failed only when it is in error and has a non-empty stop message;
        // the message is cleared so it is reported once.
        if (s.stop_message != null && !s.stop_message.equals("") && s.inError) {
            msg = s.stop_message;
            s.stop_message = "";
        }
        try {
            // The handler is freed before the error is reported, so a failed upload still releases
            // it.
            s.freeStor();
        } catch (Exception e) {
            Log.log("SMB_SERVER", 1, e);
        }
        if (msg != null) {
            try {
                thisSession.add_log_formatted("550 STOR close error:" + msg, "STOR");
                thisSession.doErrorEvent(new IOException(msg), "STOR", vfsPath);
            } catch (Exception ignored) {
            }
            // The match ignores case, so a message such as "Quota exceeded" or "No space left"
            // becomes diskFull; any other message is thrown as a plain IOException.
            if (msg.toLowerCase().indexOf("quota") >= 0 || msg.toLowerCase().indexOf("space") >= 0) {
                throw SmbServerException.diskFull(smbPath);
            }
            throw new IOException(msg);
        }
    }

    // ---------------------------------------------------------------
    // Out-of-order write helpers
    // ---------------------------------------------------------------

    private boolean overlapsPending(long offset, int len) {
        if (pending.isEmpty()) {
            return false;
        }
        // Stashed ranges never overlap, so checking only the entry with the greatest start at or
        // before the write's last byte is enough. Example: with 100..149 stashed, a write of 20 at
        // 140 finds key 100 and 150 > 140, so it overlaps; a write of 10 at 150 finds the same
        // entry but 150 > 150 fails, so it does not.
        Map.Entry e = pending.floorEntry(offset + len - 1);
        return e != null && (Long) e.getKey() + ((byte[]) e.getValue()).length > offset;
    }

    private void stash(long offset, byte[] src, int off, int len) {
        byte[] copy = new byte[len];
        System.arraycopy(src, off, copy, 0, len);
        // If an entry already existed at this offset, its length is taken off the running total
        // before the new length is added.
        byte[] prev = (byte[]) pending.put(offset, copy);
        if (prev != null) {
            pendingBytes -= prev.length;
        }
        pendingBytes += len;
        // Stashed data counts toward highWater so size reports include it before it is written.
        if (offset + len > highWater) {
            highWater = offset + len;
        }
    }

    /** Apply stashed buffers that have become sequential with the write position. */
    private void drainPending() throws Exception {
        // Stops at the first entry that does not start exactly at writeLoc, so entries behind a
        // gap stay stashed.
        while (out != null && !pending.isEmpty()) {
            Long key = (Long) pending.firstKey();
            if (key.longValue() != writeLoc) {
                return;
            }
            byte[] b = (byte[]) pending.remove(key);
            pendingBytes -= b.length;
            out.write(b, 0, b.length);
            writeLoc += b.length;
            wrote = true;
            if (writeLoc > highWater) {
                highWater = writeLoc;
            }
        }
    }

    /** Drain the stash completely, reopening the upload at gap offsets. */
    private void flushPending() throws Exception {
        if (pending.isEmpty()) {
            return;
        }
        // First writes whatever is already contiguous, then handles each remaining chunk in offset
        // order.
        drainPending();
        while (!pending.isEmpty()) {
            Long key = (Long) pending.firstKey();
            byte[] b = (byte[]) pending.remove(key);
            pendingBytes -= b.length;
            Log.log("SMB_SERVER", 2, "SMB: reopening " + vfsPath + " at offset " + key + " to place an out of order write.");
            // Each remaining gap costs one close and one reopen at the chunk's offset, after which
            // any chunks that follow it contiguously are drained.
            closeUpload(null);
            openUpload(key);
            out.write(b, 0, b.length);
            writeLoc += b.length;
            wrote = true;
            if (writeLoc > highWater) {
                highWater = writeLoc;
            }
            drainPending();
        }
    }

    /**
     * Logs a 550 line for the command, raises the session's error event for this path, and adds
     * the current time to the failed_commands list, all under the session lock. A failure here is
     * only logged.
     */
    private void doError(Exception e, String command) {
        try {
            synchronized (sessionLock) {
                thisSession.add_log_formatted("550 " + command + " error:" + e.getMessage(), command);
                thisSession.doErrorEvent(e, command, vfsPath);
                thisSession.uiVG("failed_commands").addElement("" + System.currentTimeMillis());
            }
        } catch (Exception e2) {
            Log.log("SMB_SERVER", 1, e2);
        }
    }
}
