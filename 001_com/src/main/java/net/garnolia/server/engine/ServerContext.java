package net.garnolia.server.engine;

import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.server.SmbServerConfig;
import net.garnolia.server.SmbServerStats;
import net.garnolia.server.auth.SmbPrincipal;
import net.garnolia.server.share.SmbFileSystem;

/**
 * The state one request is being handled against: its connection, and the session and tree
 * it is addressed to.
 *
 * <p>It carries only references the engine already holds; constructing one creates nothing.
 */
public final class ServerContext {

    private final ServerConnection connection;
    private final ServerSession session;

    /** May be {@code null} when no tree is connected. */
    private final ServerTree tree;

    /**
     * @param connection the owning connection (never null)
     * @param session the session (never null)
     * @param tree the tree the request is addressed to, or {@code null} before one exists
     */
    public ServerContext(ServerConnection connection, ServerSession session, ServerTree tree) {
        if (connection == null) {
            throw new IllegalArgumentException("connection == null");
        }
        if (session == null) {
            throw new IllegalArgumentException("session == null");
        }
        this.connection = connection;
        this.session = session;
        this.tree = tree;
    }

    /** @return the owning connection */
    public ServerConnection connection() {
        return connection;
    }

    public ServerSession session() {
        return session;
    }

    /** @return the tree, or {@code null} for a command addressed before a share is chosen */
    public ServerTree tree() {
        return tree;
    }

    /** @return who this request acts as */
    public SmbPrincipal principal() {
        return session.principal();
    }

    /** @return the file system behind this request's tree, or {@code null} with no tree */
    public SmbFileSystem fileSystem() {
        return tree == null ? null : tree.fileSystem();
    }

    /** @return the handle table scoped to this session */
    public HandleTable handles() {
        return session.handles();
    }

    public SmbServerConfig config() {
        return connection.config();
    }

    public Smb2Dialect dialect() {
        return connection.dialect();
    }

    public SmbServerStats stats() {
        return connection.stats();
    }

    /** @return this connection's negotiated transfer ceilings */
    public int maxReadSize() {
        return connection.maxReadSize();
    }

    public int maxWriteSize() {
        return connection.maxWriteSize();
    }

    public int maxTransactSize() {
        return connection.maxTransactSize();
    }

    /**
     * Whether the connected share is read-only, from share metadata; {@code false} with no tree.
     */
    public boolean readOnly() {
        return tree != null && tree.readOnly();
    }

    @Override
    public String toString() {
        return "ServerContext[" + connection.peer()
                + " session=0x" + Long.toHexString(session.sessionId())
                + (tree == null ? "" : " tree=" + tree.treeId() + " " + tree.shareName())
                + "]";
    }
}
