package net.garnolia.server.engine;

import net.garnolia.client.util.SmbLog;
import net.garnolia.server.share.SmbFileSystem;
import net.garnolia.server.share.SmbShareDef;

/**
 * One connected {@code TreeId}: a mounted share and everything opened through it.
 *
 * <p>Every {@link OpenHandle} under a tree is released when it closes. A share may be
 * {@link #readOnly() read-only} or demand {@link #encryptionRequired() encryption}; both come
 * from the share definition.
 */
public final class ServerTree {

    private static final SmbLog LOG = SmbLog.of(ServerTree.class);

    private final ServerSession session;
    private final int treeId;
    private final SmbShareDef share;
    private final SmbFileSystem fileSystem;
    private final long connectedAt = System.currentTimeMillis();

    private volatile boolean closed;

    /**
     * A tree over an already mounted share.
     *
     * @param session the owning session (never null)
     * @param treeId the {@code TreeId} reserved for it
     * @param share the share definition (never null)
     * @param fileSystem the provider serving it (never null)
     */
    public ServerTree(ServerSession session, int treeId, SmbShareDef share, SmbFileSystem fileSystem) {
        if (session == null) {
            throw new IllegalArgumentException("session == null");
        }
        if (share == null) {
            throw new IllegalArgumentException("share == null");
        }
        if (fileSystem == null) {
            throw new IllegalArgumentException("fileSystem == null");
        }
        this.session = session;
        this.treeId = treeId;
        this.share = share;
        this.fileSystem = fileSystem;
    }

    public ServerSession session() {
        return session;
    }

    public int treeId() {
        return treeId;
    }

    public SmbShareDef share() {
        return share;
    }

    public String shareName() {
        return share.name();
    }

    /** @return the file system serving this tree */
    public SmbFileSystem fileSystem() {
        return fileSystem;
    }

    /** @return whether the share refuses every mutation */
    public boolean readOnly() {
        return share.readOnly();
    }

    /** @return whether a connection must encrypt to use this tree */
    public boolean encryptionRequired() {
        return share.encryptionRequired();
    }

    public int shareType() {
        return share.shareType();
    }

    public long connectedAt() {
        return connectedAt;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * @return the {@code ShareFlags} answered in a {@code TREE_CONNECT} response
     */
    public int shareFlags() {
        int flags = 0;
        if (encryptionRequired()) {
            flags |= 0x00008000; // SMB2_SHAREFLAG_ENCRYPT_DATA
        }
        return flags;
    }

    /**
     * @return the maximal access to send in a {@code TREE_CONNECT} response: read and execute
     *     rights, plus write and delete rights unless the share is read-only
     */
    public int maximalAccess() {
        int read = 0x001200A9; // FILE_GENERIC_READ | FILE_EXECUTE
        if (readOnly()) {
            return read;
        }
        int write =
                0x00120116        // FILE_GENERIC_WRITE
                | 0x00010000      // DELETE
                | 0x00000040;     // FILE_DELETE_CHILD

        return read | write;
    }

    /**
     * Releases every handle opened through this tree and closes the file system. Idempotent.
     */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        int released = session.handles().closeTree(treeId);
        if (released > 0) {
            LOG.debug(
                    "tree {0} on session 0x{1} released {2} open handle(s)",
                    new Object[]{treeId,
                    Long.toHexString(session.sessionId()),
                    released});
        }
        try {
            fileSystem.close();
        } catch (RuntimeException e) {
            LOG.warn("closing the file system of share " + share.name() + " failed", e);
        }
    }

    @Override
    public String toString() {
        return "ServerTree[tid=" + treeId + " " + share.name() + (readOnly() ? " readOnly" : "") + (encryptionRequired() ? " encrypted" : "") + (closed ? " closed" : "") + "]";
    }
}
