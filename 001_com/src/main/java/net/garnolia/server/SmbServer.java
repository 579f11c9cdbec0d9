package net.garnolia.server;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.garnolia.client.SmbConfig;
import net.garnolia.client.transport.SmbTransport;
import net.garnolia.client.transport.Transport;
import net.garnolia.client.util.SmbLog;
import net.garnolia.server.auth.SmbUserRegistry;
import net.garnolia.server.engine.CommandHandler;
import net.garnolia.server.engine.CreateHandler;
import net.garnolia.server.engine.DirectoryHandler;
import net.garnolia.server.engine.FileIoHandlers;
import net.garnolia.server.engine.InfoHandlers;
import net.garnolia.server.engine.MiscHandlers;
import net.garnolia.server.engine.ServerConnection;
import net.garnolia.server.share.SmbShareRegistry;

/**
 * An in-process SMB3 file server. It binds a port, accepts connections and dispatches each
 * command to the {@link CommandHandler} registered for its command code.
 *
 * <h3>Lifecycle</h3>
 * <ul>
 *   <li>{@link #start()} binds ({@link SmbServerConfig#backlog()}) the listener and starts an
 *       accept thread.</li>
 *   <li>{@link #stop()} closes the listener, every live connection, and the request-handler
 *       pool.</li>
 *   <li>{@link #close()} is an alias for {@link #stop()}.</li>
 * </ul>
 *
 * <h3>Concurrency</h3>
 * One accept thread per listener, an idle-connection reaper thread when an idle timeout is
 * configured, and a lazily created pool for request work ({@link #requestExecutor()}).
 *
 * <h3>Embedding example</h3>
 * <pre>{@code
 * SmbServer srv = new SmbServer(config, shares, users);
 * srv.start();
 * int port = srv.port();        // the port actually bound, also when configured as 0
 * // ... later:
 * srv.stop();
 * }</pre>
 */
public final class SmbServer implements Closeable
{
    private static final SmbLog LOG = SmbLog.of(SmbServer.class);
    /** Upper bound on how often the reaper scans for idle connections. */
    private static final long REAP_INTERVAL_MS = 15000L;
    
    private final SmbServerConfig config;
    private final SmbShareRegistry shares;
    private final SmbUserRegistry users;
    private final SmbServerStats stats = new SmbServerStats();
    /** Command-code → handler. Keyed by the command's wire code. */
    private final Map<Integer, CommandHandler> handlers = new ConcurrentHashMap<>();

    /** Every live, accepted connection. */
    private final List<ServerConnection> connections = new CopyOnWriteArrayList<>();

    private final AtomicBoolean running = new AtomicBoolean();
    private final AtomicBoolean stopped = new AtomicBoolean();
    /** True once the idle-timeout reaper thread has been started. */
    private final AtomicBoolean reaping = new AtomicBoolean();
    private final AtomicLong nextSessionId = new AtomicLong(RANDOM.nextLong() | 1L);

    private final long startTime = System.currentTimeMillis();

    private volatile ServerSocket listener;
    private volatile Thread acceptThread;
    private volatile Thread reaperThread;
    private volatile ExecutorService requestPool;
    private volatile int boundPort;
    /** The client-transport config shared by all connections; built once. */
    private volatile SmbConfig transportConfig;
    
    /** Build a server; callers pick a config, registries, and then call {@link #start()}. */
    public SmbServer(final SmbServerConfig config, final SmbShareRegistry shares, final SmbUserRegistry users)
    {
        if(config == null) throw new IllegalArgumentException("config == null");
        if(shares == null) throw new IllegalArgumentException("shares == null");
        if(users == null)  throw new IllegalArgumentException("users == null");
                
        this.config = config.copy();
        this.shares = shares;
        this.users  = users;
        this.boundPort = this.config.port();
        
        installDefaultHandlers();
    }
    
    // -----------------------------------------------------------------------------------------
    // Lifecycle.
    // -----------------------------------------------------------------------------------------

    /**
     * Bind a listener and start an accepting thread.
     *
     * @throws IOException           if the listener fails to bind
     * @throws IllegalStateException if the server is already running
     */
    public void start() throws IOException
    {
        config.validate();

        if(!running.compareAndSet(false, true))
        {
            throw new IllegalStateException("this server is already running on port " + boundPort);
        }
        stopped.set(false);

        final ServerSocket s = new ServerSocket();
        boolean ok = false;
        
        try
        {
            s.setReuseAddress(true);            
            if(config.soRcvBuf() > 0) s.setReceiveBufferSize(config.soRcvBuf());
            
            final InetAddress address = (config.bindAddress() == null)
                ? /* wildcard address */ null
                : InetAddress.getByName(config.bindAddress());
            s.bind(new InetSocketAddress(address, config.port()), config.backlog());
            
            this.listener = s;
            // The transport config is built once from the server config; every accepted
            // connection's Transport reads it.
            this.transportConfig = buildTransportConfig();
            // A bind to port 0 picked an ephemeral port — remember what it actually was.
            this.boundPort = s.getLocalPort();
            ok = true;
        }
        finally
        {
            if(!ok)
            {
                running.set(false);
                closeQuietly(s);
            }
        }

        final Thread accept = new Thread(this::acceptLoop, "smb3-accept-" + describeBind() + ":" + boundPort);
        accept.setDaemon(true);
        this.acceptThread = accept;
        accept.start();
        
        // The idle-timeout reaper runs for the life of the listener (it exits on stop()), whether
        // or not any connection has arrived yet when it starts.
        ensureReaper();
        
        LOG.info("SMB server listening on {0}:{1} ({2} to {3})",
            new Object[]{describeBind(), Integer.valueOf(boundPort), config.minDialect(), config.maxDialect()});
    }

    private String describeBind()
    {
        return config.bindAddress() == null ? "*" : config.bindAddress();
    }

    /**
     * The per-connection client-transport config, derived from the server config: the server's
     * request timeout becomes the socket timeout, and the send buffer, no-delay flag and the
     * per-op size caps carry over from the server config.
     * Built in {@link #start()} (or lazily by {@link #transportConfig()}) and shared by all connections.
     */
    private SmbConfig buildTransportConfig()
    {
        return SmbConfig.defaults().socketTimeoutMs(config.requestTimeoutMs()).tcpNoDelay(config.tcpNoDelay())
                        .soSndBuf(config.soSndBuf()).maxReadSize(config.maxReadSize()).maxWriteSize(config.maxWriteSize())
                        .transactBufferSize(config.maxTransactSize());
    }

    /** Stop accepting, close every live connection, shut down; idempotent. */
    public void stop()
    {
        if(!stopped.compareAndSet(false, true)) return;
        running.set(false);        
        closeQuietly(listener);        
        this.listener = null;        
        // Close every live connection.
        for(final ServerConnection c : new ArrayList<>(connections))
        {
            try { c.close(); } catch(final RuntimeException e) { LOG.warn("closing the connection from " + c.peer() + " failed", e); }
        }
        connections.clear();
        
        joinQuietly(acceptThread);
        final Thread reaper = reaperThread;
        if(reaper != null) reaper.interrupt();
        joinQuietly(reaper);
        
        this.acceptThread = null;
        this.reaperThread = null;
        reaping.set(false);
        
        final ExecutorService pool = requestPool;
        requestPool = null;
        if(pool != null) pool.shutdownNow();
        
        LOG.info("SMB server on port {0} stopped; {1}", new Object[]{Integer.valueOf(boundPort), stats});
    }

    /**
     * Executor for request work that may block. Lazily created on first use as a pool of daemon
     * threads that are dropped after 60 s idle ({@link #stop()} shuts it down). Threads are named
     * {@code smb3-request-<port>-<n>} once a port is bound.
     */
    public Executor requestExecutor()
    {
        ExecutorService pool = requestPool;
        if(pool != null) return pool;
        synchronized(this)
        {
            if(requestPool == null)
            {
                final AtomicLong n = new AtomicLong();
                final String name = "smb3-request-" + (boundPort > 0 ? boundPort + "-" : "");
                requestPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                    60L, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>(),
                    r ->
                    {
                        final Thread t = new Thread(r, name + n.incrementAndGet());
                        t.setDaemon(true);
                        return t;
                    });
            }
            pool = requestPool;
        }
        return pool;
    }
    
    @Override
    public void close()
    {
        stop();
    }

    /** Whether this server is currently bound to and accepting a listener. */
    public boolean isRunning()
    {
        return running.get() && listener != null;
    }

    /**
     * The port actually bound to. After {@link SmbServerConfig#port()} {@code 0} this is the ephemeral
     * port — the right way to discover it without guessing. Before {@link #start()} this is the
     * configured port.
     */
    public int port()
    {
        return boundPort;
    }

    // -----------------------------------------------------------------------------------------
    // Wiring.
    // -----------------------------------------------------------------------------------------

    /** Stats counters for this server's lifetime. */
    public SmbServerStats stats()
    {
        return stats;
    }

    /** The config this server was built with. */
    public SmbServerConfig config()
    {
        return config;
    }

    /** The share registry this server serves. */
    public SmbShareRegistry shares()
    {
        return shares;
    }

    /** The user registry this server authenticates against. */
    public SmbUserRegistry users()
    {
        return users;
    }

    /** When this server was constructed. */
    public long startTime()
    {        
        return startTime;
    }

    /** Snapshot of the live connections. */
    public Collection<ServerConnection> connections()
    {        
        return Collections.unmodifiableList(new ArrayList<>(connections));
    }

    /** Current count of live connections. */
    public int connectionCount()
    {        
        return connections.size();
    }

    // -----------------------------------------------------------------------------------------
    // Maintenance: server-wide analogues of the per-connection methods, driven by the embedding
    // application (which knows when the filesystem under a share changes out-of-band).
    // -----------------------------------------------------------------------------------------

    /** The directories watched under {@code share}, collected from every live connection. */
    public Map<String, Long> watchedDirectories(final String share)
    {
        final Map<String, Long> out = new HashMap<>();
        for(final ServerConnection c : new ArrayList<>(connections))
        {
            c.watchedDirectories(share, out);
        }
        return out;
    }

    /** Break the leases on {@code path} on every connection; returns the total count. */
    public int breakLeases(final String share, final String path)
    {
        int n = 0;
        for(final ServerConnection c : new ArrayList<>(connections))
        {
            n += c.breakLeases(share, path);
        }
        return n;
    }

    /** Tell every connection that the filesystem path {@code path} has changed; returns the total count. */
    public int notifyChanged(final String share, final String path)
    {
        int n = 0;
        for(final ServerConnection c : new ArrayList<>(connections))
        {
            n += c.notifyChanged(share, path);
        }
        return n;
    }

    // -----------------------------------------------------------------------------------------
    // Command-handler wiring — handlers are installed per command code from [0, 0xFFFF].
    // -----------------------------------------------------------------------------------------

    /** Install or clear a handler for the given command code. {@code null} clears. */
    public SmbServer handler(final int command, final CommandHandler handler)
    {
        if((command < 0) || (command > 0xFFFF)) throw new IllegalArgumentException("bad command code " + command);
        if(handler == null)
        {
            handlers.remove(Integer.valueOf(command));
        }
        else
        {
            handlers.put(Integer.valueOf(command), handler);
        }
        
        return this;
    }

    /** Current handler for {@code command}, or {@code null} if none is installed. */
    public CommandHandler handler(final int command)
    {
        return handlers.get(Integer.valueOf(command));
    }

    /** Snapshot of the currently-installed handler map (copy). */
    public Map<Integer, CommandHandler> handlers()
    {
        final Map<Integer, CommandHandler> copy = new HashMap<>(handlers);        
        return Collections.unmodifiableMap(copy);
    }

    /**
     * Register the default handler set: create, query-directory, file I/O, info and the
     * remaining miscellaneous commands.
     */
    private void installDefaultHandlers()
    {
        final CommandHandler create = new CreateHandler();
		final CommandHandler directory = new DirectoryHandler();
		final CommandHandler fileIo = new FileIoHandlers();
		final CommandHandler info = new InfoHandlers();
		final CommandHandler misc = new MiscHandlers();        
        
        // CreateHandler: create
        this.handlers.put(5, create);
        
		// DirectoryHandler: query-directory
		this.handlers.put(14, directory);
        
		// FileIoHandlers: read, write, flush, close, lock
        this.handlers.put(8, fileIo);
        this.handlers.put(9, fileIo);
        this.handlers.put(7, fileIo);
        this.handlers.put(6, fileIo);
        this.handlers.put(10, fileIo);
        
		// InfoHandlers: query-info, set-info
        this.handlers.put(16, info);
        this.handlers.put(17, info);
        
		// MiscHandlers: echo, ioctl, change-notify, oplock-break
        this.handlers.put(13, misc);
        this.handlers.put(11, misc);
        this.handlers.put(15, misc);
        this.handlers.put(18, misc);
    }

    // -----------------------------------------------------------------------------------------
    // Accept loop.
    // -----------------------------------------------------------------------------------------

    private void acceptLoop()
    {
        while(running.get())
        {
            final ServerSocket l = listener;
            if(l == null) break;
            
            final Socket socket;
            try
            {
                socket = l.accept();
            }
            catch(final IOException e)
            {                
                if(running.get())
                {
                    // Only complain when we weren't shutting down.
                    LOG.warn("accept on port " + boundPort + " failed", e);
                    if(!l.isClosed())
                    {
                        // Pause so a lasting failure (out of file descriptors) doesn't spin.
                        try { Thread.sleep(100L); } catch(final InterruptedException ie) { Thread.currentThread().interrupt(); break; }
                        continue;
                    }
                }
                
                break;
            }
            catch(final RuntimeException e)
            {
                LOG.warn("accept on port " + boundPort + " threw", e);
                break;
            }
            
            try
            {
                serve(socket);
            }
            catch(final Throwable t)
            {
                LOG.warn("could not start serving an accepted connection", t);
                closeQuietly(socket);
            }
        }
        
        running.set(false);
    }

    private void serve(final Socket socket) throws java.io.IOException
    {
        serveSocket(socket);
    }

    /**
     * Start serving a connection that arrived on {@code socket}: an SMB3 {@link ServerConnection}
     * over a {@link Transport} built with this server's {@linkplain #transportConfig() transport config}.
     * This is what the TCP accept loop calls for each accepted connection; a caller wanting a
     * different transport should build it and call {@link #serveTransport(SmbTransport)}.
     *
     * @return the live {@link ServerConnection} (it's also tracked in {@link #connections}), or
     *         {@code null} if the connection limit was reached
     */
    public ServerConnection serveSocket(final Socket socket) throws java.io.IOException
    {
        if(socket == null) throw new IllegalArgumentException("socket == null");
        
        return serveTransport(new Transport(socket, transportConfig()));
    }

    /** The transport config to use for new connections, built lazily for manual serveSocket use. */
    SmbConfig transportConfig()
    {
        SmbConfig tc = transportConfig;
        if(tc == null)
        {
            synchronized(this)
            {
                tc = transportConfig;
                if(tc == null)
                {
                    config.validate();
                    tc = buildTransportConfig();
                    transportConfig = tc;
                }
            }
        }
        
        return tc;
    }

    /**
     * Begin serving an already-constructed {@link SmbTransport} — the entry point for custom
     * transports, and the underpinning for {@link #serveSocket(Socket)}. The connection is
     * registered in {@link #connections}, the idle reaper is kicked off, and the transport is
     * connected to the new connection.
     *
     * @return the live {@link ServerConnection}, or {@code null} if the connection limit was
     *         reached (the transport is then closed)
     */
    public ServerConnection serveTransport(final SmbTransport transport) throws java.io.IOException
    {
        if(transport == null) throw new IllegalArgumentException("transport == null");
        
        if(connections.size() >= config.maxConnections())
        {
            stats.connectionRefused();
            LOG.warn("refusing {0}: already serving {1} connections, the configured maximum",
                new Object[]{transport.host() + ":" + transport.port(), Integer.valueOf(config.maxConnections())});
            transport.close();
            return null;
        }
        
        final ServerConnection connection = new ServerConnection(this, transport);
        connections.add(connection);
        stats.connectionAccepted();
        // Make sure the idle-timeout reaper is running (one is shared across this server's lifetime).
        ensureReaper();
        
        boolean started = false;
        try
        {
            transport.connect(connection);
            started = true;
        }
        finally
        {
            if(!started)
            {
                // The transport couldn't be started — untrack the dead connection.
                connections.remove(connection);
                stats.connectionClosed();
                transport.close();
            }
        }
        
        return connection;
    }

    /** Called by a connection when it closes (via any means), to be removed from the live set. */
    public void connectionClosed(final ServerConnection connection)
    {
        if(connections.remove(connection))
        {
            stats.connectionClosed();
        }
    }

    // -----------------------------------------------------------------------------------------
    // Session-id allocation.
    // -----------------------------------------------------------------------------------------

    /** Next non-zero session id: a random odd start stepped by a fixed odd increment. */
    public long nextSessionId()
    {
        long id;
        do
        {
            id = nextSessionId.addAndGet(0x9E3779B97F4A7C15L);
        }
        while(id == 0L);
        return id;
    }

    // -----------------------------------------------------------------------------------------
    // Reaper.
    // -----------------------------------------------------------------------------------------

    private void ensureReaper()
    {
        if(config.idleTimeoutMs() <= 0) return;
        if(!reaping.compareAndSet(false, true)) return;
        
        final Thread reaper = new Thread(this::reapLoop, boundPort > 0 ? "smb3-reaper-" + boundPort : "smb3-reaper");
        reaper.setDaemon(true);        
        this.reaperThread = reaper;
        reaper.start();
    }

    private void reapLoop()
    {
        final long idle = config.idleTimeoutMs();
        // Scan at a fraction of the timeout so a dead connection is caught within ~timeout + interval,
        // but never spin faster than once a second.
        final long interval = Math.max(1000L, Math.min(REAP_INTERVAL_MS, idle / 4));
        while(!stopped.get())
        {
            try
            {
                Thread.sleep(interval);
            }
            catch(final InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return;
            }
            
            final long deadline = System.currentTimeMillis() - idle;
            for(final ServerConnection c : new ArrayList<>(connections))
            {
                if(c.lastActivity() <= deadline)
                {
                    LOG.debug("closing the idle connection from {0} after {1} ms", new Object[]{c.peer(), Long.valueOf(idle)});
                    try
                    {
                        c.close();
                    }
                    catch(final RuntimeException e)
                    {
                        LOG.warn("closing the idle connection from " + c.peer() + " failed", e);
                    }
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // Helpers.
    // -----------------------------------------------------------------------------------------

    private static void closeQuietly(final Closeable c)
    {
        if(c == null) return;
        try { c.close(); } catch(final IOException e) { /* ignored — we're tearing down */ }
    }

    private static void joinQuietly(final Thread t)
    {
        if((t == null) || (t == Thread.currentThread())) return;
        try { t.join(2000L); } catch(final InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    @Override
    public String toString()
    {
        return "SmbServer[" + describeBind() + ":" + boundPort + (isRunning() ? " running" : " stopped")
            + " connections=" + connections.size() + " handlers=" + handlers.size() + "]";
    }

    private static final SecureRandom RANDOM = new SecureRandom();
}
