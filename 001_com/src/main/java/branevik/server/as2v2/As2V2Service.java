package branevik.server.as2v2;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.asyncmdn.AsyncMdnDispatcher;
import com.branevik.as2core.asyncmdn.DispatchOptions;
import com.branevik.as2core.client.OutboundRecords;
import com.branevik.as2core.http.DestinationGuard;
import com.branevik.as2core.http.SocketSupplier;
import com.branevik.as2core.server.As2Endpoint;
import com.branevik.as2core.server.DeliveryHandler;
import com.branevik.as2core.server.PartnerConfig;
import com.branevik.as2core.server.ReceivedMessage;
import com.branevik.as2core.server.RecoveryReport;
import com.branevik.as2core.store.DiskLedger;
import com.branevik.as2core.store.Journal;
import com.branevik.as2core.store.MessageStore;
import com.branevik.as2core.store.Spool;
import com.branevik.client.As2Msg;
import com.branevik.client.File_S;

import branevik.server.As2V2Exchange;
import branevik.server.As2V2Hook;
import branevik.server.ServerSessionHTTP;
import branevik.server.ServerStatus;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

/**
 * The AS2 v2 service: owns the live objects of the embedded module and
 * serves the seams of {@link As2V2Hook}.
 *
 * <h3>One lock, one worker</h3>
 * <p>Settings changes, retries, keystore reparses and storage restarts never
 * touch the runtime from the caller's thread: they raise a request flag
 * under the lock and start the worker thread if it is not already running.
 * The worker takes all pending requests at once and loops until none is
 * left. Runtime transitions (start, stop, endpoint rebuild) are serialised
 * by the runtime lock.</p>
 *
 * <h3>The statuses</h3>
 * <p>{@code OFF}, {@code STARTING}, {@code READY}, {@code STORE_LOCKED}
 * (another process or node holds the store; retried every minute),
 * {@code FAILED} (start failed for another reason; retried every minute),
 * {@code STOPPING}.</p>
 *
 * <h3>The storage</h3>
 * <p>A change of the store or spool path is refused while the store in use
 * still holds unfinished work; the store is kept in use and the refusal is
 * remembered in a marker file, so a server restart starts on the kept store.
 * A failing journal restarts the storage.</p>
 */
public final class As2V2Service implements As2V2Hook.Service {

	// ---- the statuses ---------------------------------------------------

	/** Gate closed: nothing opened. */
	public static final String STATE_OFF = "OFF";
	/** Opening: store/dispatcher/endpoint, recovery, waiting for the previous run. */
	public static final String STATE_STARTING = "STARTING";
	/** Running: exchanges are served. */
	public static final String STATE_READY = "READY";
	/** Another process or node holds the store; retried every minute. */
	public static final String STATE_STORE_LOCKED = "STORE_LOCKED";
	/** Start failed for another reason; retried every minute, full log once. */
	public static final String STATE_FAILED = "FAILED";
	/** Stop under way, exchanges drained, then {@link #STATE_OFF}. */
	public static final String STATE_STOPPING = "STOPPING";

	// ---- the one instance ---------------------------------------------

	private static As2V2Service instance = null;

	/** The service instance the HTTP seams call. */
	public static synchronized As2V2Service instance() {
		if (instance == null)
			instance = new As2V2Service();
		return instance;
	}

	private As2V2Service() {
	}

	// ===================== the request path ============================

	/**
	 * The request path. Order: active count → state/gate → trusted
	 * forwarder IP → IP restrictions → throttle → {@link
	 * As2Endpoint#handle}. Before the runtime is up, the request is
	 * answered 503 with a retry hint. Nothing thrown reaches the caller:
	 * an exception is answered 500 (or the connection closed when a
	 * response was already written), an error closes the connection.
	 */
	@Override
	public void handle(ServerSessionHTTP s, String claim) {
		active.incrementAndGet();
		As2V2Exchange ex = null;
		try {
			As2V2Config cfg = config;
			As2Endpoint ep = endpoint;
			if (ep == null || !STATE_READY.equals(state) || !cfg.gate()) {
				int retry_after = retryAfter();
				As2V2Exchange.writeStatus(s, 503,
						"Retry-After: " + (retry_after > 0 ? retry_after : 60) + "\r\n");
				return;
			}
			String ip = As2V2Exchange.trustedAddress(s, cfg.trusted_forwarders);
			String why = As2V2Exchange.ipRestrictions(s, ip);
			if (why != null && !why.equals("")) {
				As2V2Exchange.writeStatus(s, 429, "");
				denied("ip_restrictions", ip, claim, why);
				return;
			}
			if (throttle().blocked(ip)) {
				As2V2Exchange.writeStatus(s, 429, "");
				denied("throttle", ip, claim, "");
				return;
			}
			ex = new As2V2Exchange(s, ip, claim,
					cfg.read_timeout_secs, cfg.min_rate_bps);
			ep.handle(ex);
			// a short read timeout for the rest of the connection
			try {
				if (s.sock != null)
					s.sock.setSoTimeout(2000);
			} catch (Throwable ignore) {
			}
		} catch (Error e) {
			// the response may be half-written: close the connection so it
			// is not reused
			As2V2Log.server("handle_error", "a request failed with "
					+ e.getClass().getName() + "; the connection was closed");
			As2V2Log.log(1, e);
			closeSocket(s);
		} catch (Throwable t) {
			As2V2Log.server("handle", "a request could not be served: "
					+ t.getClass().getName());
			As2V2Log.log(1, t);
			// only answer 500 when the exchange has not responded yet; a
			// second response after a partial one is not valid HTTP
			boolean answered = true;
			try {
				answered = ex != null && ex.responded();
			} catch (Throwable ignore) {
			}
			if (answered) {
				closeSocket(s);
				return;
			}
			try {
				As2V2Exchange.writeStatus(s, 500, "");
			} catch (Throwable t2) {
				closeSocket(s);
			}
		} finally {
			active.decrementAndGet();
		}
	}

	/**
	 * Retry-After seconds for the 503s: 300 when the gate is off, 60 while
	 * not ready, 0 (no hint) when ready.
	 */
	@Override
	public int retryAfter() {
		try {
			As2V2Config c = config;
			if (c.hash == null || c.hash.equals(""))
				return As2V2Hook.gateOn() ? 60 : 300;
			if (!c.gate())
				return 300;
			if (!STATE_READY.equals(state) || endpoint == null)
				return 60;
			return 0;
		} catch (Throwable t) {
			return 60;
		}
	}

	/** The configured endpoint path. */
	@Override
	public String path() {
		String p = config.path;
		return p == null ? "/as2v2/" : p;
	}

	/** AS2 v2 claims no AS2 name pair. */
	@Override
	public boolean pairClaimed(String as2_from, String as2_to) {
		return false;
	}

	/** See {@link #pairClaimed(String, String)}: AS2 v2 never claims an alias. */
	@Override
	public boolean aliasClaimed(String as2_to) {
		return false;
	}

	// ===================== reconcile & apply ===========================

	/**
	 * The periodic check: applies the current settings once their hash has
	 * been stable for the debounce window, and retries a due start when the
	 * settings are unchanged. Exceptions are logged, never thrown.
	 */
	@Override
	public void reconcile() {
		try {
			Properties live = ServerStatus.server_settings;
			String h = As2V2Config.hashOf(live);
			long now = System.currentTimeMillis();
			synchronized (lock) {
				if (!liveAfterShutdownLocked())
					return;
				if (h.equals(config.hash)) {
					// settled: the snapshot the applied settings match
					settled_settings = live;
					pending_hash = null;
					// a start whose retry time has come
					if (startDueLocked(now))
						requestLocked(REQ_RETRY);
					return;
				}
				if (!h.equals(pending_hash)) {
					pending_hash = h;
					pending_since = now;
					return;
				}
				if (now - pending_since < DEBOUNCE_MS)
					return;
				// stable for the debounce window: apply
				pending_hash = null;
				debounced_hash = h;
				requestLocked(REQ_DEBOUNCED);
			}
		} catch (Throwable t) {
			// one broken settings pass must not silence the module for the
			// rest of the process
			As2V2Log.server("reconcile", "settings check failed: " + t);
		}
	}

	/**
	 * A settings save: requests an immediate apply without debounce. The
	 * request never blocks the caller; when an apply is running it is
	 * picked up by the worker afterwards.
	 */
	@Override
	public void configChanged() {
		try {
			synchronized (lock) {
				if (!liveAfterShutdownLocked())
					return;
				pending_hash = null;
				requestLocked(REQ_FORCED);
			}
		} catch (Throwable t) {
			As2V2Log.server("config_changed", "a settings change could not be applied: " + t);
		}
	}

	/** The operator command surface (see {@link As2V2Admin}). */
	@Override
	public String admin(String command, Properties request, String site,
			Properties user_info, String admin_user) {
		try {
			String result = adminObj().run(command, request, site, user_info, admin_user);
			return result == null ? As2V2Json.error("no answer") : result;
		} catch (Throwable t) {
			// one broken command must not take the command pages down
			As2V2Log.log(1, t);
			return As2V2Json.error("AS2 v2 admin command failed: " + t.getClass().getName());
		}
	}

	/**
	 * The server-to-server RPC (see {@link As2V2Outbound#rpc(Properties)}).
	 */
	@Override
	public Properties rpc(Properties request) {
		Properties p = null;
		String why = "AS2 v2 RPC failed";
		active.incrementAndGet();
		try {
			p = outbound().rpc(request);
		} catch (Throwable t) {
			// one broken RPC must not break the control channel
			As2V2Log.log(1, t);
			why = "AS2 v2 RPC failed: " + t.getClass().getName();
			p = null;
		} finally {
			active.decrementAndGet();
		}
		if (p == null) {
			p = new Properties();
			p.put("ok", "false");
			p.put("error", why);
		}
		return p;
	}

	/**
	 * The Prometheus exposition (see {@link As2V2Metrics#prometheus()})
	 * while READY, an empty string otherwise — a scrape never fails.
	 */
	@Override
	public String prometheus() {
		try {
			if (!STATE_READY.equals(state))
				return "";
			String s = metrics().prometheus();
			return s == null ? "" : s;
		} catch (Throwable t) {
			As2V2Log.log(1, "prometheus failed: " + t);
			return "";
		}
	}

	/**
	 * Best-effort shutdown: blocks every later start until the server
	 * starts again, stops the maintenance loop, waits (at most the
	 * timeout, capped at {@link #STOP_WAIT_MS}) for a start in progress
	 * and for the in-flight work, then closes the dispatcher and the
	 * store. Safe to call while OFF; exceptions are logged, never thrown.
	 */
	@Override
	public void shutdown(long max_wait_ms) {
		try {
			long deadline = System.currentTimeMillis() +
					Math.max(0, Math.min(STOP_WAIT_MS, max_wait_ms));
			// the shutdown claim: from here on every start and settings path
			// is off, and the server instance that shuts down is remembered
			// to recognise a later restart
			synchronized (lock) {
				shut_down = true;
				restart_seen = false;
				shutdown_owner = ServerStatus.thisObj;
				stop_requested = true;
				pending_hash = null;
				req_forced = req_debounced = req_retry = req_reparse = req_restart = false;
				if (!STATE_OFF.equals(state))
					setState(STATE_STOPPING, "shutting down");
			}
			// wake the maintenance loop off its tick wait at once
			signalMaintenanceStop();
			// a start or apply in progress is waited for first (the stop flag
			// ends it); then the runtime is closed here
			boolean locked = false;
			try {
				locked = runtime.tryLock(Math.max(0, deadline - System.currentTimeMillis()),
						TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				locked = false;
			}
			if (locked) {
				try {
					if (running())
						stopRuntime(Math.max(0, deadline - System.currentTimeMillis()),
								"shutting down");
					else
						setState(STATE_OFF, "shut down");
				} finally {
					runtime.unlock();
				}
			} else {
				// the holder did not finish in time: close the objects here so
				// the store lock is freed; the holder's start fails on the
				// closed store and rolls itself back
				As2V2Log.server("shutdown", "the start in progress did not finish in time; closing the store now");
				AsyncMdnDispatcher d = dispatcher;
				MessageStore st = store;
				As2Endpoint ep = endpoint;
				CountingDelivery c = c_delivery;
				closeQuietly(d);
				closeQuietly(st);
				if (c != null)
					c.close();
				installRuntime(null, null, null, null, null);
				retire(ep);
				setState(STATE_OFF, "shut down");
			}
		} catch (Throwable t) {
			As2V2Log.server("shutdown", "shutdown failed: " + t);
		}
	}

	// ===================== component accessors =========================

	private volatile As2V2Config config = As2V2Config.defaults();
	private volatile As2V2Registry registry = As2V2Registry.empty();
	private final As2V2Keys keys = new As2V2Keys();
	private volatile MessageStore store = null;
	private volatile Spool spool = null;
	private volatile DiskLedger ledger = null;
	private volatile AsyncMdnDispatcher dispatcher = null;
	private volatile As2Endpoint endpoint = null;

	static final long DEBOUNCE_MS = 1000L;
	static final long RETRY_MS = 60000L;
	/** The stop budget: a stop waits at most this long for the in-flight work. */
	static final long STOP_WAIT_MS = 30000L;
	/** The maintenance tick (redelivery, async receipts, throttle prune). */
	static final long TICK_MS = 60000L;
	/** The interval of the hourly maintenance work and of repeated journal alerts. */
	static final long HOUR_MS = 3600000L;
	/** Re-deliveries per maintenance tick. */
	static final int REDELIVER_BATCH = 100;
	/** Records stripped per hourly run. */
	static final int STRIP_BATCH = 10000;
	/** The poll interval while waiting for the previous run's in-flight work. */
	static final long PREVIOUS_RUN_POLL_MS = 250L;
	// The request kinds the worker coalesces: FORCED applies at once
	// (configChanged), DEBOUNCED applies the stable settings, RETRY
	// reconciles the runtime with the settings in force, REPARSE re-reads
	// the station keystores, RESTART restarts the storage (failed journal).
	private static final int REQ_FORCED = 1;
	private static final int REQ_DEBOUNCED = 2;
	private static final int REQ_RETRY = 3;
	private static final int REQ_REPARSE = 4;
	private static final int REQ_RESTART = 5;

	/** The running configuration (after the last apply). */
	As2V2Config config() {
		return config;
	}

	/** The running station/partner view (after the last apply). */
	As2V2Registry registry() {
		return registry;
	}

	/** The station keys for signing and decryption. */
	As2V2Keys keys() {
		return keys;
	}

	/** The message store; {@code null} while OFF. */
	MessageStore store() {
		return store;
	}

	/** The request endpoint; {@code null} while OFF or not yet started. */
	As2Endpoint endpoint() {
		return endpoint;
	}

	/** The async MDN dispatcher; {@code null} while OFF. */
	AsyncMdnDispatcher dispatcher() {
		return dispatcher;
	}

	/** The disk ledger; {@code null} while OFF. */
	DiskLedger ledger() {
		return ledger;
	}

	/** The file spool; {@code null} while OFF. */
	Spool spool() {
		return spool;
	}

	/**
	 * Hands an apply result in: the {@link As2V2Config} to serve and the
	 * {@link As2V2Registry} to resolve against.
	 */
	void install(As2V2Config c, As2V2Registry r) {
		if (c == null || r == null)
			throw new IllegalArgumentException("config and registry are required");
		config = c;
		registry = r;
	}

	/**
	 * Hands the runtime objects in: store, spool, ledger, dispatcher and
	 * the endpoint built around them.
	 */
	void installRuntime(MessageStore store, Spool spool, DiskLedger ledger,
			AsyncMdnDispatcher dispatcher, As2Endpoint endpoint) {
		// a new store object starts a new generation, so journal failures
		// marked for the previous store no longer count
		synchronized (lock) {
			if (store != null && store != this.store)
				store_gen++;
			this.store = store;
		}
		this.spool = spool;
		this.ledger = ledger;
		this.dispatcher = dispatcher;
		this.endpoint = endpoint;
	}

	private volatile As2V2Metrics metrics_obj = null;
	private volatile As2V2Throttle throttle_obj = null;
	private volatile As2V2Outbound outbound_obj = null;
	private volatile As2V2Admin admin_obj = null;

	/** The metrics collector (created lazily, outlives the start/stop cycles). */
	As2V2Metrics metrics() {
		As2V2Metrics m = metrics_obj;
		if (m != null)
			return m;
		synchronized (lazy_lock) {
			if (metrics_obj == null)
				metrics_obj = new As2V2Metrics(this);
			return metrics_obj;
		}
	}

	/** The pre-AUTH failure throttle (see {@link As2V2Throttle}). */
	As2V2Throttle throttle() {
		As2V2Throttle t = throttle_obj;
		if (t != null)
			return t;
		synchronized (lazy_lock) {
			if (throttle_obj == null)
				throttle_obj = new As2V2Throttle();
			return throttle_obj;
		}
	}

	/** The outbound send client (see {@link As2V2Outbound}). */
	As2V2Outbound outbound() {
		As2V2Outbound o = outbound_obj;
		if (o != null)
			return o;
		synchronized (lazy_lock) {
			if (outbound_obj == null)
				outbound_obj = new As2V2Outbound(this);
			return outbound_obj;
		}
	}

	/** The operator commands (see {@link As2V2Admin}). */
	private As2V2Admin adminObj() {
		As2V2Admin a = admin_obj;
		if (a != null)
			return a;
		synchronized (lazy_lock) {
			if (admin_obj == null)
				admin_obj = new As2V2Admin(this);
			return admin_obj;
		}
	}

	/** The current status (one of the STATE_* constants). */
	String state() {
		return state;
	}

	/** The current status reason (empty when READY). */
	String stateReason() {
		if (STATE_READY.equals(state))
			return "";
		String r = state_reason;
		return r == null ? "" : r;
	}

	/** The most recent recovery report (null before the first start). */
	RecoveryReport lastRecovery() {
		return last_recovery;
	}

	/** No AS2 name is mapped to a station by alias. */
	String aliasStation(String as2_to) {
		return null;
	}

	private volatile String state = STATE_OFF;
	private volatile String state_reason = "not started yet";
	private volatile RecoveryReport last_recovery = null;
	/** The configuration the running runtime was built with (for comparison). */
	private volatile As2V2Config running_cfg = null;
	private final Vector retired = new Vector();
	private As2V2Directory c_directory = null;
	private As2V2PreBodyAuth c_auth = null;
	private volatile CountingDelivery c_delivery = null;
	private As2V2Receipts c_receipts = null;
	/** The refused target storage ("store|spool") while a refused move keeps the old store in use. */
	private volatile String storage_kept_for = null;
	/** The storage to start on instead of the settings (kept store, see restartStorage). */
	private volatile As2V2Config storage_pin = null;
	/** The remembered in-use store as "store|spool", when a marker is on disk. */
	private volatile String marker_names = null;
	/** The generation of the installed store, raised for every new store object. */
	private long store_gen = 0;
	/** The store generation a journal failure marked (0 = journal healthy). */
	private long journal_failed = 0;
	/** When the last journal failure alert was raised. */
	private volatile long journal_alerted = 0;

	private final Object maint_lock = new Object();
	private Thread maint_thread = null;
	private long maint_gen = 0;
	private volatile boolean maint_stopping = false;

	/** Guards request flags, shutdown claim and store generation. */
	private final Object lock = new Object();
	// guards the first creation of the lazy components, so two first
	// callers do not build two objects
	private final Object lazy_lock = new Object();
	/** The in-flight requests and RPCs. */
	private final AtomicInteger active = new AtomicInteger();
	private final AtomicInteger deliveries = new AtomicInteger();
	/** The applies so far. */
	private final AtomicLong applies = new AtomicLong();

	// ---- reconcile/apply internals ----------------------------------

	/** The hash waiting for its stable debounce window. */
	private String pending_hash = null;
	/** When {@link #pending_hash} was first seen (ms). */
	private long pending_since = 0;
	/** The stable hash handed to the worker for a debounced apply. */
	private String debounced_hash = null;
	/** True while the worker thread runs — one worker at a time. */
	private boolean worker_running = false;
	/** A settings save requested an immediate apply. */
	private boolean req_forced = false;
	/** A stable hash requested an apply. */
	private boolean req_debounced = false;
	/** Reconcile the runtime with the settings in force. */
	private boolean req_retry = false;
	/** Re-read the station keystores. */
	private boolean req_reparse = false;
	/** Restart the storage (failed journal). */
	private boolean req_restart = false;
	/** The earliest next start attempt after a failure (ms, 0 = none). */
	private long next_start_attempt = 0;
	/** The settings hash the mirror was last written for. */
	private String mirrored_hash = null;
	/**
	 * The {@code ServerStatus.server_settings} snapshot that was in force
	 * the last time the applied settings provably matched it. A save
	 * replaces the snapshot, so a different snapshot means a save is still
	 * propagating and a forced apply has to wait for it.
	 */
	private Properties settled_settings = null;
	/** Shutdown claimed the server life: no settings change starts the module again. */
	private boolean shut_down = false;
	/** A restart of the server was seen after the shutdown. */
	private boolean restart_seen = false;
	/** The server instance the shutdown claim was filed against. */
	private Object shutdown_owner = null;
	/** Shutdown asked every start and settings path to stop. */
	private volatile boolean stop_requested = false;

	/** The applies so far. */
	long applies() {
		return applies.get();
	}

	/** Whether the server exists, has finished starting and is not shutting down. */
	static boolean serverReady() {
		ServerStatus so = ServerStatus.thisObj;
		return so != null && !so.starting && !ServerStatus.shutting_down;
	}

	/** Whether any runtime object is installed. */
	private boolean running() {
		return endpoint != null || store != null || dispatcher != null;
	}

	/**
	 * The shutdown gate over every settings path: after a shutdown, only a
	 * restart of the server (a different server instance, or a start flag
	 * seen raised) that has finished starting opens the module again.
	 */
	private boolean liveAfterShutdownLocked() {
		if (!shut_down)
			return true;
		ServerStatus so = ServerStatus.thisObj;
		if (so == null || ServerStatus.shutting_down)
			return false;
		if (so != shutdown_owner || so.starting)
			restart_seen = true;
		if (!restart_seen || so.starting)
			return false;
		shut_down = false;
		restart_seen = false;
		shutdown_owner = null;
		stop_requested = false;
		// the new server life starts without a backoff
		next_start_attempt = 0;
		As2V2Log.log(1, "the server started again in this JVM; AS2 v2 may start again");
		return true;
	}

	/** True when a pending start is allowed to run now. */
	private boolean startDueLocked(long now) {
		return !worker_running && !stop_requested && endpoint == null
				&& now >= next_start_attempt && config.gate()
				&& serverReady();
	}

	/** Raises a request and starts the worker when none runs. */
	private void requestLocked(int kind) {
		if (kind == REQ_FORCED)
			req_forced = true;
		else if (kind == REQ_DEBOUNCED)
			req_debounced = true;
		else if (kind == REQ_RETRY)
			req_retry = true;
		else if (kind == REQ_RESTART)
			req_restart = true;
		else
			req_reparse = true;
		if (worker_running)
			return;
		worker_running = true;
		try {
			Thread t = new Thread(new Runnable() {
				public void run() {
					workLoop();
				}
			}, "AS2V2-apply");
			t.setDaemon(true);
			t.start();
		} catch (Throwable t) {
			// no thread, no apply: a later request starts a new worker
			worker_running = false;
			As2V2Log.server("worker", "the settings worker could not be started: " + t);
		}
	}

	/** Requests a re-read of the station keystores, unless stopping. */
	private void requestReparse() {
		synchronized (lock) {
			if (stop_requested)
				return;
			requestLocked(REQ_REPARSE);
		}
	}

	/** Requests a runtime reconcile, unless stopping. */
	private void requestRetry() {
		synchronized (lock) {
			if (stop_requested)
				return;
			requestLocked(REQ_RETRY);
		}
	}

	/** Runs the worker and frees it even when the loop dies. */
	private void workLoop() {
		// a thread death outside the guarded loop must not leave the
		// worker marked busy: every later request would wait for a thread
		// that is gone
		boolean exited = false;
		try {
			exited = workLoopInner();
		} finally {
			if (!exited) {
				synchronized (lock) {
					worker_running = false;
					lock.notifyAll();
				}
			}
		}
	}

	/** @return true when the loop freed {@link #worker_running} itself */
	private boolean workLoopInner() {
		while (true) {
			boolean forced;
			boolean debounced;
			boolean retry;
			boolean reparse;
			boolean restart;
			String dh;
			synchronized (lock) {
				forced = req_forced;
				debounced = req_debounced;
				retry = req_retry;
				reparse = req_reparse;
				restart = req_restart;
				dh = debounced_hash;
				req_forced = req_debounced = req_retry = req_reparse = req_restart = false;
				if (!forced && !debounced && !retry && !reparse && !restart) {
					worker_running = false;
					lock.notifyAll();
					return true;
				}
			}
			// storage restart before the apply of the same pass
			if (restart)
				try {
					restartStorage();
				} catch (Throwable t) {
					As2V2Log.server("restart", "the storage could not be restarted: " + t);
					As2V2Log.log(1, t);
				}
			try {
				if (forced || debounced)
					// reconciles the runtime itself
					applySettings(forced, dh);
				else {
					if (reparse)
						reparseKeys();
					if (retry)
						reconcileRuntime(config);
				}
			} catch (Throwable t) {
				As2V2Log.server("apply", "the settings could not be applied: " + t);
				As2V2Log.log(1, t);
			}
		}
	}

	/**
	 * Waits until the worker is idle.
	 * @param timeout_ms the wait limit
	 * @return true when the worker is idle and no request is pending
	 */
	boolean awaitIdle(long timeout_ms) {
		long deadline = System.currentTimeMillis() + timeout_ms;
		synchronized (lock) {
			while (worker_running || req_forced || req_debounced || req_retry || req_reparse || req_restart) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0)
					return false;
				try {
					lock.wait(left);
				} catch (InterruptedException e) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Reads the current {@link ServerStatus#server_settings} and applies
	 * them. A debounced apply is skipped when the settings changed again
	 * since; a forced apply waits until {@link #settledForForced} confirms
	 * that the snapshot is the one the settings live in.
	 */
	private void applySettings(boolean forced, String debounced) {
		Properties live = ServerStatus.server_settings;
		As2V2Config cfg = As2V2Config.read(live);
		if (!forced && debounced != null && !debounced.equals(cfg.hash)) {
			// settings changed again since — a later reconcile re-checks the window
			As2V2Log.log(2, "the settings changed again while being read; waiting for them to settle");
			return;
		}
		if (forced && !settledForForced(live, cfg)) {
			// the prefs are being replaced: the apply must not run on a
			// snapshot that is about to go; reconcile applies it once settled
			As2V2Log.log(1, "a settings change was not applied at once (prefs are being reloaded); "
					+ "it is applied when they settle");
			return;
		}
		apply(cfg);
		// the snapshot provably in force
		synchronized (lock) {
			if (ServerStatus.server_settings == live)
				settled_settings = live;
		}
	}

	/**
	 * Whether {@code live} is provably the settings snapshot in force: the
	 * last settled snapshot (when one is known), still the current one,
	 * and its hash matches the read configuration.
	 */
	private boolean settledForForced(Properties live, As2V2Config cfg) {
		Properties settled = null;
		synchronized (lock) {
			settled = settled_settings;
		}
		if (settled != null && live != settled)
			return false;
		if (ServerStatus.server_settings != live)
			return false;
		return (As2V2Config.hashOf(live)).equals(cfg.hash);
	}

	/** The one apply: config and registry swap first, runtime reconcile behind. */
	void apply(As2V2Config cfg) {
		String old_hash = config.hash;
		As2V2Registry reg = parseRegistry(cfg);
		// ready for serving before the runtime is touched: an exchange
		// in flight always resolves against one consistent pair
		install(cfg, reg);
		applies.incrementAndGet();
		try {
			throttle().configure(cfg.auth_fail_limit,
					cfg.auth_fail_window_secs, cfg.auth_fail_block_mins,
					cfg.trusted_forwarders);
		} catch (Throwable t) {
			As2V2Log.server("throttle", "the failure throttle could not be configured: " + t);
		}
		// the settings are logged only when they changed
		if (!cfg.hash.equals(old_hash))
			logSettings(cfg, reg);
		reconcileRuntime(cfg);
		refreshMirror();
	}

	private As2V2Registry parseRegistry(As2V2Config cfg) {
		As2V2Keys k = null;
		if (cfg.gate()) {
			try {
				keys.forgetFiles();
				k = keys;
			} catch (Throwable t) {
				As2V2Log.server("keys", "station keys cannot be loaded: " + t);
				// the registry is still read, without keys
				k = null;
			}
		}
		try {
			As2V2Registry r = As2V2Registry.parse(cfg.stations, cfg.partners, k);
			if (r == null)
				throw new IllegalStateException("no registry");
			As2V2Log.cleared("registry");
			return r;
		} catch (Throwable t) {
			As2V2Log.server("registry", "the station/partner registry could not be read, "
					+ "no partner is served: " + t);
			As2V2Log.log(1, t);
			return As2V2Registry.empty();
		}
	}

	private void logSettings(As2V2Config cfg, As2V2Registry reg) {
		try {
			As2V2Log.log(1, "settings in force: gate="
					+ (cfg.gate() ? "on" : "off (" + cfg.gateReason() + ")")
					+ " path=" + cfg.path
					+ " store=" + cfg.store_dir
					+ " stations=" + reg.stations().size()
					+ " partners=" + reg.partners().size());
			// one problem log for the settings and the registry, cleared
			// when nothing is left
			Vector problems = new Vector(cfg.problems);
			problems.addAll(reg.problems());
			if (problems.size() == 0)
				As2V2Log.cleared("settings");
			else {
				StringBuffer sb = new StringBuffer();
				for (int x = 0; x < problems.size() && x < 20; x++)
					sb.append(x == 0 ? "" : "; ").append(problems.elementAt(x));
				As2V2Log.server("settings", "settings problems: " + As2V2Log.clean(sb.toString()));
			}
		} catch (Throwable t) {
			// a broken log line must not undo a correct apply
			As2V2Log.log(1, t);
		}
	}

	/** New station keys reach signing and decryption without another settings save. */
	private void reparseKeys() {
		As2V2Config cfg = config;
		if (!cfg.gate())
			return;
		As2V2Registry reg = parseRegistry(cfg);
		install(cfg, reg);
		As2V2Log.log(1, "a station keystore changed on disk; the registry was read again");
	}

	// ---- the runtime lifecycle --------------------------------------

	/** Brings the runtime in line with the applied settings. */
	private void reconcileRuntime(As2V2Config cfg) {
		// serialise runtime transitions against shutdown and restarts
		runtime.lock();
		try {
			// nothing is started after the shutdown claim
			if (stop_requested)
				return;
			if (!cfg.gate()) {
				storage_pin = null;
				if (running()) {
					forgetKeptIfDone();
					stopRuntime(STOP_WAIT_MS, cfg.gateReason());
				}
				setState(STATE_OFF, cfg.gateReason());
				return;
			}
			if (endpoint == null) {
				if (!serverReady()) {
					setState(STATE_OFF, "waiting for the server to finish starting");
					return;
				}
				// a pin on a storage that keeps failing is dropped when the
				// settings name another storage
				dropFailingPin(cfg);
				startRuntime(cfg);
				return;
			}
			As2V2Config running_with = running_cfg;
			if (cfg.storageDiffers(running_with)) {
				if (keepStorage(cfg, running_with) || keptAfterQuiesce(cfg, running_with)) {
					// the runtime keeps serving on the old storage; endpoint
					// settings are still applied
					As2V2Config kept = cfg.withStorageOf(running_with);
					if (kept.endpointDiffers(running_with))
						rebuildEndpoint(kept);
					return;
				}
				stopRuntime(STOP_WAIT_MS, "the storage settings changed");
				if (!stop_requested)
					startRuntime(cfg);
			} else {
				storageMoveSettled();
				if (cfg.endpointDiffers(running_with))
					rebuildEndpoint(cfg);
			}
		} finally {
			runtime.unlock();
		}
	}

	/**
	 * Refuses a store move while the running store holds unfinished work
	 * (unfinished inbound records, open outbound records that tasks wait
	 * for, or pending async receipts) and keeps the old storage in use.
	 * The refusal is logged and alerted whenever the target changes, and
	 * remembered in the marker file.
	 */
	private boolean keepStorage(As2V2Config cfg, As2V2Config running_with) {
		if (running_with == null || !cfg.storageMoves(running_with))
			return false;
		MessageStore st = store;
		if (st == null)
			return false;
		int[] n = unfinished(st);
		AsyncMdnDispatcher d = dispatcher;
		int receipts = d == null ? 0 : d.pending();
		int records = n[0] + n[1] + n[2] + n[3];
		int outbound = n[4];
		if (records == 0 && receipts == 0 && outbound == 0) {
			// drained: the move goes ahead (and says so)
			if (storage_kept_for != null)
				As2V2Log.server("storage_move", "the store " + As2V2Log.clean(running_with.store_dir)
						+ " has no unfinished work left; moving to " + As2V2Log.clean(cfg.store_dir)
						+ " (spool " + As2V2Log.clean(cfg.spool_dir) + ")");
			storage_kept_for = null;
			forgetMarker();
			return false;
		}
		// a refused move has to survive a server restart
		rememberKept(running_with, cfg);
		String target = cfg.store_dir + "|" + cfg.spool_dir;
		if (!target.equals(storage_kept_for)) {
			storage_kept_for = target;
			As2V2Log.server("storage_move", "as2v2_store_path/as2v2_spool_path now name "
					+ As2V2Log.clean(cfg.store_dir) + " (spool " + As2V2Log.clean(cfg.spool_dir)
					+ "), but the store in use " + As2V2Log.clean(running_with.store_dir)
					+ " (spool " + As2V2Log.clean(running_with.spool_dir)
					+ ") still holds " + records + " unfinished inbound message(s)"
					+ " (RECEIVING " + n[0] + ", VERIFIED " + n[1] + ", DELIVERY_FAILED " + n[2]
					+ ", HELD " + n[3] + "), " + outbound + " open outbound message(s) that tasks"
					+ " wait for (SENDING, RETRYABLE, ASYNC_PENDING) and " + receipts + " pending async"
					+ " receipt(s); AS2 v2 keeps using"
					+ " it. To move the store: pause AS2 v2 (as2v2_paused=true), move the directory,"
					+ " then change the path and resume.");
			As2V2Log.alert("AS2 v2 did not move its store to " + cfg.store_dir
					+ ": " + running_with.store_dir + " still holds " + records
					+ " unfinished inbound message(s), " + outbound + " open outbound message(s) and "
					+ receipts + " pending async receipt(s). Pause AS2 v2, move the directory, "
					+ "then change the path.");
		}
		return true;
	}

	/**
	 * A store move that found unfinished work: waits (STOPPING) for the
	 * in-flight work to finish and checks once more. When work is still
	 * left, the old storage is kept and the status goes back to READY
	 * (unless a shutdown was requested meanwhile).
	 *
	 * @return {@code true} when the old storage is kept (runtime serves on)
	 */
	private boolean keptAfterQuiesce(As2V2Config cfg, As2V2Config running_with) {
		if (running_with == null || !cfg.storageMoves(running_with)
				|| store == null)
			return false;
		setState(STATE_STOPPING, "the storage settings changed");
		waitIdle(System.currentTimeMillis() + STOP_WAIT_MS);
		if (!keepStorage(cfg, running_with))
			return false;
		// a shutdown in between wins
		synchronized (lock) {
			if (!stop_requested)
				setState(STATE_READY, "");
		}
		return true;
	}

	/**
	 * The settings name the store in use again: the refused move and its
	 * marker are forgotten.
	 */
	private void storageMoveSettled() {
		if (storage_kept_for == null)
			return;
		storage_kept_for = null;
		forgetMarker();
		As2V2Log.server("storage_move", "the store path in force is the store in use again");
	}

	/**
	 * Before a stop: forgets the refused move and its marker when the kept
	 * store holds no unfinished work anymore.
	 */
	private void forgetKeptIfDone() {
		try {
			if (storage_kept_for == null)
				return;
			MessageStore st = store;
			if (st == null)
				return;
			int[] n = unfinished(st);
			AsyncMdnDispatcher d = dispatcher;
			int receipts = d == null ? 0 : d.pending();
			if (n[0] + n[1] + n[2] + n[3] + n[4] + receipts > 0)
				return;
			storage_kept_for = null;
			forgetMarker();
		} catch (Throwable t) {
			// never derail a stop over the marker
			As2V2Log.log(1, "the refused store move could not be looked at before the stop: "
					+ t.getClass().getName());
		}
	}

	/**
	 * A pinned storage that failed to start: unless the settings still
	 * name the refused target, the pin and the marker are dropped and
	 * AS2 v2 starts on the storage the settings name. The unfinished
	 * messages stay in the pinned store; an alert names it.
	 */
	private void dropFailingPin(As2V2Config cfg) {
		As2V2Config pin = storage_pin;
		if (pin == null)
			return;
		if (!STATE_FAILED.equals(state) && !STATE_STORE_LOCKED.equals(state))
			return;
		if ((cfg.store_dir + "|" + cfg.spool_dir).equals(storage_kept_for))
			return;
		storage_pin = null;
		storage_kept_for = null;
		forgetMarker();
		// a pin that names the storage the settings name anyway strands nothing
		if (!cfg.storageMoves(pin))
			return;
		As2V2Log.server("storage_move", "the store " + As2V2Log.clean(pin.store_dir)
				+ " (spool " + As2V2Log.clean(pin.spool_dir) + ") kept in use for its unfinished"
				+ " messages could not be restarted, and the settings now name "
				+ As2V2Log.clean(cfg.store_dir) + " (spool " + As2V2Log.clean(cfg.spool_dir) + "): AS2 v2"
				+ " starts there; the unfinished messages stay in " + As2V2Log.clean(pin.store_dir)
				+ " and are not processed until AS2 v2 runs on it again");
		As2V2Log.alert("AS2 v2 gave up restarting its store " + pin.store_dir
				+ " (" + As2V2Log.clean(state_reason) + ") and starts on " + cfg.store_dir
				+ " as the settings now name it; the unfinished messages stay in " + pin.store_dir
				+ " and are not processed until AS2 v2 runs on it again.");
	}

	/**
	 * Where a refused store move is remembered, so a server restart starts
	 * on the kept store instead of leaving its unfinished messages behind:
	 * next to the preferences.
	 */
	static String keptMarkerPath() {
		return System.getProperty("branevik.prefs", "./") + "as2v2_store_kept.XML";
	}

	/** Remembers the running store as kept in use (atomic file rewrite). */
	private void rememberKept(As2V2Config in_use, As2V2Config wanted) {
		String names = in_use.store_dir + "|" + in_use.spool_dir;
		if (names.equals(marker_names))
			return;
		try {
			Properties p = new Properties();
			p.put("store_dir", in_use.store_dir);
			p.put("spool_dir", in_use.spool_dir);
			p.put("refused_store_dir", wanted.store_dir);
			p.put("refused_spool_dir", wanted.spool_dir);
			p.put("since", String.valueOf(System.currentTimeMillis()));
			String xml = branevik.handlers.Common.getXMLString(p, "as2v2_store_kept", null);
			java.nio.file.Path f = new File_S(keptMarkerPath()).toPath();
			java.nio.file.Path tmp = new File_S(keptMarkerPath() + ".tmp").toPath();
			java.io.FileOutputStream out = new java.io.FileOutputStream(tmp.toFile());
			try {
				out.write(xml.getBytes("UTF8"));
				// durable before the rename
				out.getFD().sync();
			} finally {
				out.close();
			}
			try {
				java.nio.file.Files.move(tmp, f, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
						java.nio.file.StandardCopyOption.ATOMIC_MOVE);
			} catch (java.nio.file.AtomicMoveNotSupportedException e) {
				// a filesystem without atomic rename: a plain replace
				java.nio.file.Files.move(tmp, f, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
			marker_names = names;
			As2V2Log.cleared("storage_marker");
			As2V2Log.log(1, "the refused store move is remembered in " + keptMarkerPath()
					+ " (store in use " + As2V2Log.clean(in_use.store_dir) + ")");
		} catch (Throwable t) {
			// the run goes on; a server restart would strand the unfinished messages
			As2V2Log.server("storage_marker", "the refused store move could not be written to "
					+ keptMarkerPath() + " (" + t.getClass().getName() + "); a restart of the"
					+ " server would start on " + As2V2Log.clean(wanted.store_dir) + " and leave"
					+ " the unfinished messages of " + As2V2Log.clean(in_use.store_dir) + " behind");
		}
	}

	/** Clears the kept marker (the store move settled). */
	private void forgetMarker() {
		try {
			java.nio.file.Path f = new File_S(keptMarkerPath()).toPath();
			if (java.nio.file.Files.deleteIfExists(f))
				As2V2Log.log(1, "the refused store move is no longer remembered ("
						+ keptMarkerPath() + " removed)");
			marker_names = null;
			As2V2Log.cleared("storage_marker");
		} catch (Throwable t) {
			// a stale marker names a store the settings have left: the next
			// start would open it
			As2V2Log.server("storage_marker", "the store move marker "
					+ keptMarkerPath() + " could not be removed (" + t.getClass().getName()
					+ "); a restart of the server would start on the storage it names");
		}
	}

	/**
	 * Reads the remembered in-use storage ([store,spool]) off the marker;
	 * {@code null} when no marker is on disk or it cannot be read.
	 */
	private static String[] readMarker() {
		File_S f = new File_S(keptMarkerPath());
		if (!f.exists())
			return null;
		try {
			byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
			Object o = branevik.handlers.Common.readXMLObject(
					new java.io.ByteArrayInputStream(b));
			if (o instanceof Properties) {
				String store = ((Properties) o).getProperty("store_dir", "").trim();
				String spool = ((Properties) o).getProperty("spool_dir", "").trim();
				if (!store.equals("") && !spool.equals(""))
					return new String[] { As2V2Config.dir(store), As2V2Config.dir(spool) };
			}
			throw new IOException("no store_dir/spool_dir");
		} catch (Throwable t) {
			// an unreadable marker must not stop the start, but it must not
			// go unnoticed either
			As2V2Log.server("storage_marker", "the store move marker " + keptMarkerPath()
					+ " could not be read (" + t.getClass().getName() + "); AS2 v2 starts on the"
					+ " settings in force");
			As2V2Log.alert("AS2 v2: the store move marker " + keptMarkerPath() + " could not be read,"
					+ " so AS2 v2 starts on the store path in force; if a store move was refused"
					+ " before, the unfinished messages of the old store are not processed.");
			return null;
		}
	}

	/**
	 * At start: the storage the marker names when it differs from the
	 * settings and is still there; remembers the marker names.
	 */
	private String[] keptStorage(As2V2Config cfg) {
		String[] m = readMarker();
		if (m == null)
			return null;
		marker_names = m[0] + "|" + m[1];
		if (m[0].equals(cfg.store_dir) && m[1].equals(cfg.spool_dir)) {
			// the settings name the kept store
			return null;
		}
		// a kept store that is gone must not block the start
		if (!new File_S(m[0] + "journal").isDirectory()) {
			keptStoreUnusable(m[0], cfg, "it is no longer there (moved?)");
			return null;
		}
		As2V2Log.log(1, "a store move was refused before this start (" + keptMarkerPath()
				+ "): starting on the store kept in use, " + As2V2Log.clean(m[0]));
		return m;
	}

	/**
	 * The kept store cannot be used: logs and alerts that AS2 v2 starts on
	 * the settings storage and the messages in the kept store are not
	 * processed.
	 */
	private void keptStoreUnusable(String kept_store, As2V2Config cfg, String why) {
		As2V2Log.server("storage_move", "the store " + As2V2Log.clean(kept_store)
				+ " that a refused store move kept in use cannot be used: "
				+ As2V2Log.clean(why) + "; AS2 v2 starts on " + As2V2Log.clean(cfg.store_dir)
				+ " (spool " + As2V2Log.clean(cfg.spool_dir) + ") as the settings name it."
				+ " Unfinished messages left in " + As2V2Log.clean(kept_store) + " are not processed.");
		As2V2Log.alert("AS2 v2 starts on " + cfg.store_dir + ": the store " + kept_store
				+ " it kept in use for unfinished messages cannot be used ("
				+ As2V2Log.clean(why) + "). If its messages were not moved into "
				+ cfg.store_dir + ", they are not processed.");
	}

	/** Runtime transitions (start/stop/rebuild/move) never interleave. */
	private final ReentrantLock runtime = new ReentrantLock();

	/** Unfinished storage work: {RECEIVING, VERIFIED, DELIVERY_FAILED, HELD, open outbound}. */
	static int[] unfinished(MessageStore st) {
		List<MessageStore.Message> all = st.list(new Predicate<MessageStore.Message>() {
			public boolean test(MessageStore.Message m) {
				if (m.direction() == MessageStore.Direction.OUTBOUND)
					return OutboundRecords.isOpen(m.state());
				return m.direction() == MessageStore.Direction.INBOUND
						&& unfinishedIndex(m.state()) >= 0;
			}
		}, 0);
		int[] n = new int[5];
		for (int x = 0; x < all.size(); x++) {
			MessageStore.Message m = all.get(x);
			int i = m.direction() == MessageStore.Direction.OUTBOUND ? 4 : unfinishedIndex(m.state());
			if (i >= 0)
				n[i]++;
		}
		return n;
	}

	/** The {@link #unfinished} slot of an inbound state, -1 when finished. */
	private static int unfinishedIndex(String state) {
		if ("RECEIVING".equals(state))
			return 0;
		if ("VERIFIED".equals(state))
			return 1;
		if ("DELIVERY_FAILED".equals(state))
			return 2;
		if ("HELD".equals(state))
			return 3;
		return -1;
	}

	/** Thrown between the start phases when shutdown asks to stop. */
	private static final class StopRequested extends Exception {
		private static final long serialVersionUID = 1L;
		StopRequested() {
			super("stop requested");
		}
	}

	private void checkStop() throws StopRequested {
		if (stop_requested)
			throw new StopRequested();
	}

	// ---- start: open, build, recover, re-deliver ---------------------

	/** Opens the runtime; a failure is retried after {@link #RETRY_MS}. */
	private void startRuntime(As2V2Config cfg) {
		// the next attempt is pushed ahead right away, the open can take long
		synchronized (lock) {
			next_start_attempt = System.currentTimeMillis() + RETRY_MS;
		}
		// a retry after a failure logs quietly
		String before = state;
		boolean retrying = STATE_STORE_LOCKED.equals(before) || STATE_FAILED.equals(before);
		// the start waits until the deliveries and exchanges of the
		// previous run have finished
		int[] prev = previousRun();
		if (prev[0] <= 0 && prev[1] <= 0) {
			// a pinned storage wins; otherwise a refused move remembered in
			// the marker keeps the old storage
			As2V2Config run = cfg;
			String[] kept = null;
			As2V2Config pin = storage_pin;
			if (pin != null) {
				run = cfg.withStorageOf(pin);
			} else {
				kept = keptStorage(cfg);
				if (kept != null)
					run = cfg.withStorageDirs(kept[0], kept[1]);
			}
			setState(STATE_STARTING, "starting", !retrying);
			Throwable t = openRuntime(run);
			// a kept store from the marker that cannot be opened (other than
			// a lock conflict) is given up: start on the settings storage
			if (t != null && kept != null && !(t instanceof StopRequested) && !isLockHeld(t)) {
				keptStoreUnusable(run.store_dir, cfg, "it could not be opened: "
						+ message(t));
				if (!retrying)
					As2V2Log.log(1, t);
				run = cfg;
				t = openRuntime(run);
			}
			if (t == null)
				started(cfg, run, kept != null);
			else if (t instanceof StopRequested)
				// shutdown asked in between: openRuntime closed what it had opened
				setState(STATE_OFF, "shut down");
			else {
				String why = message(t);
				if (isLockHeld(t)) {
					setState(STATE_STORE_LOCKED, "the store is in use by another"
							+ " process or node (" + run.store_dir + "); retrying every minute", !retrying || !STATE_STORE_LOCKED.equals(before));
					As2V2Log.server("start", "the store " + run.store_dir
							+ " is in use by another process or node; retrying every minute (" + As2V2Log.clean(why) + ")");
				} else {
					setState(STATE_FAILED, "could not start: " + As2V2Log.clean(why)
							+ "; retrying every minute", !retrying || !STATE_FAILED.equals(before));
					As2V2Log.server("start", "could not start, retrying every minute: " + As2V2Log.clean(why));
				}
				// the full stack once, not once per minute
				if (!retrying)
					As2V2Log.log(1, t);
			}
			return;
		}
		String why = "waiting for " + prev[0] + " deliveries"
				+ (prev[1] > 0 ? " and " + prev[1] + " exchanges" : "") + " of the previous run to finish";
		setState(STATE_STARTING, why);
		As2V2Log.log(1, why);
		awaitPreviousRun();
	}

	/** The async MDN guard of a partner that allows uri, or null. */
	private DestinationGuard asyncGuard(java.net.URI uri) {
		for (Object o : registry == null ? new Vector() : registry.partners()) {
			PartnerConfig c = ((As2V2Registry.Partner) o).config;
			DestinationGuard g = c == null ? null : c.asyncMdn().guard();
			if (g != null && g.check(uri).allowed())
				return g;
		}
		return null;
	}

	/**
	 * Opens the components in order, builds the endpoint, recovers and
	 * re-delivers the verified records. Returns null on success (READY
	 * set); on failure closes what it had opened and returns the
	 * throwable for the caller to classify.
	 */
	private Throwable openRuntime(As2V2Config cfg) {
		MessageStore st = null;
		AsyncMdnDispatcher d = null;
		CountingDelivery counting = null;
		try {
			java.nio.file.Path store_path = new File_S(cfg.store_dir).toPath();
			java.nio.file.Path spool_path = new File_S(cfg.spool_dir).toPath();
			st = MessageStore.open(store_path, Journal.Options.defaults());
			Spool sp = new Spool(spool_path);
			DiskLedger lg = new DiskLedger(spool_path, cfg.spool_min_free_bytes,
					cfg.spool_min_free_percent);
			// async receipts connect only to the target As2Msg checks
			SocketSupplier direct = SocketSupplier.direct(null);
			SocketSupplier checked = (uri, addr, timeout) -> direct.connect(uri,
					As2Msg.asyncMdnTarget(uri.toString(), asyncGuard(uri)), timeout);
			d = new AsyncMdnDispatcher(store_path.resolve("amdn"), checked,
					DispatchOptions.defaults().withThreads(cfg.async_threads), Clock.systemUTC(),
					metrics());
			d.start();
			checkStop();
			// the delivery is wrapped fresh every run, so its open flag is set again
			c_directory = new As2V2Directory(this);
			c_auth = new As2V2PreBodyAuth(this);
			counting = new CountingDelivery(new As2V2Delivery(this));
			c_delivery = counting;
			c_receipts = new As2V2Receipts(this);
			As2Endpoint ep = newEndpoint(cfg, st, sp, lg, d);
			installRuntime(st, sp, lg, d, ep);
			running_cfg = cfg;
			RecoveryReport r = ep.recover();
			last_recovery = r;
			logRecovery(r);
			redeliverAll(ep, r.verified(), "after a restart");
			checkStop();
			try {
				outbound().rebuildIndex();
			} catch (Throwable t) {
				// a broken index must not keep the runtime down
				As2V2Log.server("outbound_index", "the outbound index could not be rebuilt: " + t);
			}
			checkStop();
			startMaintenance();
			// the stop check and the READY write share the lock with the
			// shutdown claim
			synchronized (lock) {
				checkStop();
				setState(STATE_READY, "");
			}
			return null;
		} catch (Throwable t) {
			// unwind what this attempt created
			signalMaintenanceStop();
			As2Endpoint ep = endpoint;
			closeQuietly(d);
			closeQuietly(st);
			if (counting != null)
				counting.close();
			installRuntime(null, null, null, null, null);
			running_cfg = null;
			retire(ep);
			return t;
		}
	}

	/** After a successful start: pin, kept-move bookkeeping and the log line. */
	private void started(As2V2Config cfg, As2V2Config run, boolean from_marker) {
		storage_pin = null;
		try {
			if (!cfg.storageMoves(run)) {
				// running on the settings storage: no move is kept anymore
				storage_kept_for = null;
				forgetMarker();
			} else {
				if (from_marker)
					// the refusal is logged again for this run
					storage_kept_for = null;
				if (!keepStorage(cfg, run))
					// the kept store is empty: the move goes ahead
					requestRetry();
			}
		} catch (Throwable t) {
			// a failed check must not derail an open runtime
			As2V2Log.log(1, "the store move check after the start failed: " + t.getClass().getName());
		}
		As2V2Log.cleared("start");
		As2V2Log.server("lifecycle", "started (store " + run.store_dir + ", spool " + run.spool_dir + ")");
	}

	/** [deliveries, exchanges of retired endpoints] still running from a prior run. */
	private int[] previousRun() {
		pruneRetired();
		return new int[] { deliveries.get(), retiredInFlight() };
	}

	/** At most one waiter for the previous run at a time. */
	private boolean start_waiter = false;

	/**
	 * Waits for the previous run's in-flight work on its own thread
	 * (polling every {@link #PREVIOUS_RUN_POLL_MS}), then requests the
	 * start again.
	 */
	private void awaitPreviousRun() {
		synchronized (lock) {
			if (start_waiter || stop_requested)
				return;
			start_waiter = true;
		}
		try {
			Thread t = new Thread(new Runnable() {
				public void run() {
					previousRunWaiter();
				}
			}, "AS2V2-start-wait");
			t.setDaemon(true);
			t.start();
		} catch (Throwable t) {
			synchronized (lock) {
				start_waiter = false;
			}
			As2V2Log.server("start_wait", "the start cannot wait for the previous run"
					+ " (retried every minute): " + t);
		}
	}

	private void previousRunWaiter() {
		try {
			while (!stop_requested && endpoint == null && config.gate()) {
				int[] n = previousRun();
				if (n[0] == 0 && n[1] == 0)
					break;
				try {
					Thread.sleep(PREVIOUS_RUN_POLL_MS);
				} catch (InterruptedException e) {
					break;
				}
			}
		} catch (Throwable t) {
			As2V2Log.log(1, t);
		} finally {
			synchronized (lock) {
				start_waiter = false;
				if (!stop_requested)
					requestLocked(REQ_RETRY);
			}
		}
	}

	/** True when the throwable chain carries a foreign lock conflict. */
	static boolean isLockHeld(Throwable t) {
		for (int x = 0; t != null && x < 10; t = t.getCause(), x++) {
			String m = t.getMessage();
			if (m != null && (m.startsWith("journal locked")
					|| m.startsWith("async MDN queue locked")))
				return true;
		}
		return false;
	}

	/**
	 * The failure summary for the status and the log: the simple class
	 * name and the message, or the full class name when there is no
	 * message. Callers clean it with {@code As2V2Log.clean()}.
	 */
	private static String message(Throwable t) {
		String m = t.getMessage();
		if (m == null || m.trim().equals(""))
			return t.getClass().getName();
		return t.getClass().getSimpleName() + ": " + m;
	}

	private As2Endpoint newEndpoint(As2V2Config cfg, MessageStore st, Spool sp,
			DiskLedger lg, AsyncMdnDispatcher d) {
		As2Endpoint ep = new As2Endpoint(cfg.endpointConfig(), c_directory, c_auth,
				st, sp, lg, c_delivery, d, c_receipts, Clock.systemUTC(), new SecureRandom());
		ep.exchangeListener(metrics());
		return ep;
	}

	/**
	 * The delivery handed to the endpoint: counts the running deliveries,
	 * which a stop and the next start wait for. Once closed with its
	 * runtime, it refuses new deliveries; they are delivered after the
	 * next start.
	 */
	private final class CountingDelivery implements DeliveryHandler {
		final As2V2Delivery raw;
		private volatile boolean open = true;

		CountingDelivery(As2V2Delivery raw) {
			this.raw = raw;
		}

		public void deliver(ReceivedMessage message) throws java.io.IOException {
			// counted before the open check, so waiters see every caller
			deliveries.incrementAndGet();
			// only deliveries that ran are counted in the metrics
			boolean ran = false;
			boolean ok = false;
			try {
				if (!open)
					throw new IOException("AS2 v2 stopped before this delivery"
							+ " began; it is delivered after the next start");
				ran = true;
				raw.deliver(message);
				ok = true;
			} finally {
				deliveries.decrementAndGet();
				if (ran)
					countDelivery(ok);
			}
		}

		void close() {
			open = false;
		}
	}

	private void countDelivery(boolean ok) {
		try {
			metrics().delivery(ok);
		} catch (Throwable ignore) {
		}
	}

	/** The delivery of the current run, or a fresh one while none runs. */
	private As2V2Delivery rawDelivery() {
		CountingDelivery c = c_delivery;
		return c != null ? c.raw : new As2V2Delivery(this);
	}

	/**
	 * Rebuilds the endpoint around the kept store (endpoint-only settings):
	 * the new endpoint takes over at once, the old one is retired.
	 */
	private void rebuildEndpoint(As2V2Config cfg) {
		try {
			As2Endpoint old = endpoint;
			As2Endpoint ep = newEndpoint(cfg, store, spool, ledger, dispatcher);
			installRuntime(store, spool, ledger, dispatcher, ep);
			running_cfg = cfg;
			retire(old);
			As2V2Log.cleared("endpoint");
			As2V2Log.log(1, "the endpoint settings changed; new exchanges use them");
		} catch (Throwable t) {
			// the runtime keeps the old endpoint
			As2V2Log.server("endpoint", "the new endpoint settings were refused, "
					+ "the previous ones stay in force: " + As2V2Log.clean(message(t)));
		}
	}

	private void logRecovery(RecoveryReport r) {
		try {
			As2V2Log.log(1, "recovered: aborted_receiving=" + r.abortedReceiving()
					+ " lost_committed=" + r.lostCommitted()
					+ " removed_directories=" + r.removedDirectories()
					+ " verified=" + r.verified().size()
					+ " delivery_failed=" + r.deliveryFailed().size()
					+ " held=" + r.held().size());
			if (r.lostCommitted() > 0)
				As2V2Log.alert(r.lostCommitted() + " received message(s) were answered but their files are"
						+ " gone and can never be delivered (see the AS2V2 log)");
			if (r.held().size() > 0)
				As2V2Log.alert(r.held().size() + " received message(s) are held and wait for an operator"
						+ " (as2v2_release or as2v2_discard)");
		} catch (Throwable t) {
			// a broken log line must not undo a completed recovery
			As2V2Log.log(1, t);
		}
	}

	/**
	 * Re-delivers a UUID list until a stop is requested. A failure is
	 * logged and the list goes on.
	 *
	 * @return the number of successful redeliveries
	 */
	private int redeliverAll(As2Endpoint ep, List uuids, String why) {
		int ok = 0;
		for (int x = 0; uuids != null && x < uuids.size() && !stop_requested; x++) {
			String uuid = "" + uuids.get(x);
			try {
				ep.redeliver(uuid);
				ok++;
				As2V2Log.log(1, "redelivered " + uuid + " (" + why + ")");
			} catch (Throwable t) {
				// one failing UUID must not strand the rest of the list
				As2V2Log.log(1, "redelivery of " + uuid + " (" + why + ") failed: " + As2V2Log.clean(message(t)));
			}
		}
		return ok;
	}

	/**
	 * Best-effort stop: STOPPING, the maintenance loop is asked to stop,
	 * the in-flight work is waited for (at most the limit), the maintenance
	 * thread is joined, then the dispatcher and the store are closed, the
	 * delivery refuses new work and the endpoint is retired.
	 */
	private void stopRuntime(long max_wait_ms, String why) {
		long deadline = System.currentTimeMillis() + Math.max(0,
				Math.min(STOP_WAIT_MS, max_wait_ms));
		boolean was_running = running();
		setState(STATE_STOPPING, why);
		signalMaintenanceStop();
		waitIdle(deadline);
		joinMaintenance(deadline);
		AsyncMdnDispatcher d = dispatcher;
		MessageStore st = store;
		As2Endpoint ep = endpoint;
		CountingDelivery c = c_delivery;
		closeQuietly(d);
		closeQuietly(st);
		if (c != null)
			c.close();
		installRuntime(null, null, null, null, null);
		running_cfg = null;
		// exchanges still in flight keep the retired endpoint counted
		retire(ep);
		if (was_running)
			As2V2Log.server("lifecycle", "stopped (" + As2V2Log.clean(why) + ")");
		setState(STATE_OFF, why);
	}

	/** Waits until no request, exchange or delivery is in flight (or the deadline passed). */
	private void waitIdle(long deadline) {
		while (busy() && System.currentTimeMillis() < deadline) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
		if (busy()) {
			As2Endpoint ep = endpoint;
			int exchanges = retiredInFlight() + (ep == null ? 0 : ep.inFlight());
			As2V2Log.log(1, "stopping with " + deliveries.get() + " deliveries and "
					+ exchanges + " exchanges still running (the wait limit was reached);"
					+ " the next start waits for them");
		}
	}

	/** In-flight work that still uses the stores: requests, deliveries or exchanges. */
	private boolean busy() {
		if (active.get() > 0 || deliveries.get() > 0)
			return true;
		As2Endpoint ep = endpoint;
		if (ep != null && ep.inFlight() > 0)
			return true;
		return retiredInFlight() > 0;
	}

	/** Old endpoints keep their in-flight exchanges after a rebuild or stop. */
	private int retiredInFlight() {
		int n = 0;
		synchronized (retired) {
			for (int x = 0; x < retired.size(); x++)
				n += ((As2Endpoint) retired.elementAt(x)).inFlight();
		}
		return n;
	}

	private void retire(As2Endpoint ep) {
		if (ep == null)
			return;
		synchronized (retired) {
			if (!retired.contains(ep))
				retired.addElement(ep);
		}
		pruneRetired();
	}

	/** Forgets retired endpoints whose in-flight exchanges have all finished. */
	private void pruneRetired() {
		synchronized (retired) {
			for (int x = retired.size() - 1; x >= 0; x--)
				if (((As2Endpoint) retired.elementAt(x)).inFlight() == 0)
					retired.removeElementAt(x);
		}
	}

	// ---- the status + the mirror ------------------------------------

	private void setState(String s, String reason) {
		setState(s, reason, true);
	}

	/** The status setter; {@code log=false} keeps retries from logging the same change again. */
	private void setState(String s, String reason, boolean log) {
		String old = state;
		state_reason = reason == null ? "" : reason;
		state = s;
		if (log && !s.equals(old))
			As2V2Log.log(1, "state " + old + " -> " + s
					+ (reason == null || reason.equals("") ? "" : " (" + As2V2Log.clean(reason) + ")"));
	}

	/**
	 * Writes the settings mirror once per applied hash, only when the hook
	 * allows it and the current settings snapshot matches the hash. A
	 * failure is logged and never blocks the apply.
	 */
	private void refreshMirror() {
		try {
			String h = config.hash;
			if (h == null || h.equals(""))
				return;
			synchronized (lock) {
				if (h.equals(mirrored_hash))
					return;
			}
			if (!As2V2Hook.mirrorChecked())
				return;
			// only a snapshot provably containing the hash is written
			Properties live = ServerStatus.server_settings;
			if (live == null || !h.equals(As2V2Config.hashOf(live)))
				return;
			if (As2V2Mirror.write(live, true)) {
				synchronized (lock) {
					mirrored_hash = h;
				}
			}
		} catch (Throwable t) {
			As2V2Log.server("mirror", "the settings mirror could not be written: " + t);
		}
	}

	// ===================== maintenance =================================

	/** Starts the maintenance thread for this run; an older loop ends on the new generation. */
	private void startMaintenance() {
		synchronized (maint_lock) {
			maint_stopping = false;
			long gen = ++maint_gen;
			maint_lock.notifyAll();
			Thread t = new Thread(new Runnable() {
				public void run() {
					maintenanceLoop(gen);
				}
			}, "AS2V2-maintenance");
			t.setDaemon(true);
			t.setPriority(Thread.MIN_PRIORITY);
			maint_thread = t;
			t.start();
		}
	}

	/** Asks the maintenance loop to stop (wakes it off its tick wait). */
	private void signalMaintenanceStop() {
		synchronized (maint_lock) {
			maint_stopping = true;
			maint_lock.notifyAll();
		}
	}

	/**
	 * Waits for the maintenance thread to finish (at most until the
	 * deadline); the maintenance thread never joins itself.
	 */
	private void joinMaintenance(long deadline) {
		Thread t = null;
		synchronized (maint_lock) {
			t = maint_thread;
		}
		if (t == null || t == Thread.currentThread())
			return;
		long left = deadline - System.currentTimeMillis();
		if (left <= 0)
			return;
		try {
			t.join(left);
		} catch (InterruptedException e) {
			// on to the close
		}
	}

	/**
	 * The maintenance loop: one tick every {@link #TICK_MS}, the heavy
	 * work once per {@link #HOUR_MS}.
	 */
	private void maintenanceLoop(long gen) {
		long last_hourly = 0;
		while (true) {
			synchronized (maint_lock) {
				// wait a full tick, but wake at once on stop or restart
				long until = System.currentTimeMillis() + TICK_MS;
				while (!maint_stopping && gen == maint_gen) {
					long left = until - System.currentTimeMillis();
					if (left <= 0)
						break;
					try {
						maint_lock.wait(left);
					} catch (InterruptedException e) {
						// an interrupt ends the loop
						maint_stopping = true;
					}
				}
				if (maint_stopping || gen != maint_gen) {
					if (maint_thread == Thread.currentThread())
						maint_thread = null;
					return;
				}
			}
			long now = System.currentTimeMillis();
			boolean hourly = now - last_hourly >= HOUR_MS;
			if (hourly)
				last_hourly = now;
			try {
				maintenanceTick(now, hourly);
			} catch (Throwable t) {
				// the loop must outlive any broken tick
				As2V2Log.server("maintenance", "maintenance failed: " + t);
			}
		}
	}

	/**
	 * The maintenance tick. A failing journal skips the tick (and restarts
	 * the storage). The hourly work runs only when the endpoint and store
	 * are still the ones the tick started with.
	 */
	void maintenanceTick(long now, boolean hourly) {
		As2Endpoint ep = endpoint;
		MessageStore st = store;
		if (st != null && !journalWorks(st))
			return;
		try {
			if (config.gate() && keys.filesChanged())
				requestReparse();
		} catch (Throwable t) {
			As2V2Log.server("keys_changed", "the keystore change check failed: " + t);
		}
		try {
			redeliverDue(now);
		} catch (Throwable t) {
			As2V2Log.server("redeliver", "the delivery retry pass failed: " + t);
		}
		// without dispatcher threads the receipts are sent from here
		try {
			AsyncMdnDispatcher d = dispatcher;
			if (d != null && d.options().threads() == 0)
				d.runOnce();
		} catch (Throwable t) {
			As2V2Log.server("async_run", "the async receipt pass failed: " + t);
		}
		try {
			throttle().prune();
		} catch (Throwable t) {
			As2V2Log.server("throttle_prune", "the throttle prune failed: " + t);
		}
		try {
			pruneRetired();
		} catch (Throwable ignore) {
		}
		// a kept store is checked every tick for whether the move can go ahead
		if (storage_kept_for != null)
			requestRetry();
		if (!hourly)
			return;
		if (ep != endpoint || st != store)
			return;
		As2V2Config cfg = config;
		try {
			if (ep != null) {
				int n = ep.purge(Instant.ofEpochMilli(now).minus(Duration.ofDays(cfg.retention_days)));
				if (n > 0)
					As2V2Log.log(1, "purged " + n + " finished inbound record(s) older than " + cfg.retention_days
							+ " days");
			}
		} catch (Throwable t) {
			As2V2Log.server("purge", "the purge of old records failed: " + t);
		}
		try {
			if (st != null) {
				int n = stripDelivered(st);
				if (n > 0)
					As2V2Log.log(2, "removed the retry attributes of " + n
							+ " delivered record(s)");
			}
		} catch (Throwable t) {
			As2V2Log.server("strip_delivered", "removing retry attributes from delivered records failed: " + t);
		}
		try {
			outbound().maintenance(now);
		} catch (Throwable t) {
			As2V2Log.server("outbound_maintenance", "the outbound maintenance failed: " + t);
		}
		// journal day files older than the retention leave
		try {
			if (st != null) {
				LocalDate before = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC)
						.toLocalDate().minusDays(cfg.retention_days);
				int n = st.pruneJournal(before);
				if (n > 0)
					As2V2Log.log(1, "pruned " + n + " journal day file(s) before " + before);
			}
		} catch (Throwable t) {
			As2V2Log.server("prune_journal", "the journal prune failed: " + t);
		}
		refreshMirror();
	}

	/** Syncs the journal; a failure is reported and restarts the storage. */
	private boolean journalWorks(MessageStore st) {
		try {
			st.journal().sync();
			return true;
		} catch (Throwable t) {
			journalFailed(st, t);
			return false;
		}
	}

	/**
	 * A journal failure of the running store: requests a storage restart
	 * (unless stopping) and logs it once per store generation; the alert
	 * is raised at most once per hour.
	 */
	private void journalFailed(MessageStore st, Throwable t) {
		if (st != store || !STATE_READY.equals(state))
			return;
		boolean first;
		synchronized (lock) {
			if (stop_requested || st != store)
				return;
			first = journal_failed != store_gen;
			journal_failed = store_gen;
			requestLocked(REQ_RESTART);
		}
		if (!first)
			return;
		String dir = "";
		try {
			dir = "" + st.journal().directory();
		} catch (Throwable ignore) {
		}
		As2V2Log.server("journal", "the message store journal in "
				+ As2V2Log.clean(dir) + " failed (" + As2V2Log.clean(message(t))
				+ "); restarting the storage");
		As2V2Log.log(1, t);
		long now = System.currentTimeMillis();
		if (now - journal_alerted >= HOUR_MS) {
			journal_alerted = now;
			As2V2Log.alert("AS2 v2: the message store journal in " + dir
					+ " failed (" + t.getClass().getName()
					+ "); the storage is being restarted. If this repeats, check"
					+ " that disk (space, errors).");
		}
	}

	/**
	 * Restarts the storage after a journal failure of the current store: a
	 * kept store is pinned so the restart opens it again, then the runtime
	 * is stopped and started.
	 */
	private void restartStorage() {
		runtime.lock();
		try {
			synchronized (lock) {
				if (stop_requested || journal_failed == 0 || journal_failed != store_gen
						|| store == null)
					return;
			}
			As2V2Config cfg = config;
			As2V2Config running_with = running_cfg;
			storage_pin = null;
			if (running_with != null && cfg.storageMoves(running_with)
					&& keepStorage(cfg, running_with))
				storage_pin = running_with;
			stopRuntime(STOP_WAIT_MS, "the message store journal failed; restarting the storage");
			synchronized (lock) {
				journal_failed = 0;
			}
			if (!stop_requested && config.gate()) {
				if (!serverReady()) {
					setState(STATE_OFF, "waiting for the server to finish starting");
					return;
				}
				startRuntime(cfg);
			}
		} finally {
			runtime.unlock();
		}
	}

	/**
	 * A redelivery pass over the due records (see {@link #dueBatch}). A
	 * redelivery the endpoint refuses before the delivery runs is recorded
	 * as a failed attempt.
	 */
	private void redeliverDue(long now) {
		As2Endpoint ep = endpoint;
		MessageStore st = store;
		if (ep == null || st == null)
			return;
		List<MessageStore.Message> due = dueBatch(st, now);
		for (int x = 0; x < due.size(); x++) {
			// stop when the runtime stops or the endpoint was replaced
			if (maint_stopping || stop_requested || ep != endpoint)
				return;
			MessageStore.Message m = due.get(x);
			String uuid = m.uuid();
			try {
				ep.redeliver(uuid);
				As2V2Log.log(1, "redelivered " + uuid + " (retry)");
			} catch (Throwable t) {
				As2V2Log.log(1, "redelivery of " + uuid + " (retry) failed: " + As2V2Log.clean(message(t)));
				if (!(t instanceof IllegalStateException) && ep == endpoint && st == store)
					recordRefusedAttempt(st, m, t);
			}
		}
	}

	/**
	 * Records a refused redelivery as a failed attempt, so the record gets
	 * a new retry time — unless the record changed state or another pass
	 * has rescheduled it meanwhile.
	 */
	private void recordRefusedAttempt(MessageStore st, MessageStore.Message m, Throwable t) {
		try {
			MessageStore.Message cur = st.get(m.uuid());
			if (cur == null || !"DELIVERY_FAILED".equals(cur.state()))
				return;
			// another pass has rescheduled already: not counted twice
			String before = m.attributes().get("as2v2.retry_at");
			String after = cur.attributes().get("as2v2.retry_at");
			if (before == null || !before.equals(after))
				return;
			rawDelivery().recordFailure(cur.uuid(),
					cur.partnerId() == null ? "" : cur.partnerId(),
					refusedDetail(t));
		} catch (Throwable t2) {
			// the bookkeeping must not derail the tick
			As2V2Log.log(1, "the refused redelivery of " + m.uuid()
					+ " could not be recorded: " + t2.getClass().getName());
		}
	}

	/**
	 * The failure detail of a refused redelivery: the AS2 failure or the
	 * class name, never the exception message.
	 */
	static String refusedDetail(Throwable t) {
		String head = "the redelivery was refused before the delivery ran: ";
		if (t instanceof As2Exception) {
			String f = "" + ((As2Exception) t).failure();
			if (f.equals("UNKNOWN_TRADING_RELATIONSHIP"))
				return head + f + " (the message's AS2 names no longer resolve"
						+ " to its partner and station)";
			if (f.equals("UNEXPECTED_PROCESSING_ERROR"))
				return head + f + " (the spooled message or its manifest is gone)";
			return head + f;
		}
		return head + t.getClass().getName();
	}

	/**
	 * The due inbound records, ordered by retry time, creation time and
	 * UUID, at most {@link #REDELIVER_BATCH}.
	 */
	static List<MessageStore.Message> dueBatch(MessageStore st, long now) {
		List<MessageStore.Message> all = st.list(new Predicate<MessageStore.Message>() {
			public boolean test(MessageStore.Message m) {
				return isDue(m, now);
			}
		}, 0);
		Vector<MessageStore.Message> v = new Vector<MessageStore.Message>(all);
		Collections.sort(v, new Comparator<MessageStore.Message>() {
			public int compare(MessageStore.Message a, MessageStore.Message b) {
				long ra = retryAt(a);
				long rb = retryAt(b);
				if (ra != rb)
					return ra < rb ? -1 : 1;
				if (a.created() != b.created())
					return a.created() < b.created() ? -1 : 1;
				return a.uuid().compareTo(b.uuid());
			}
		});
		if (v.size() > REDELIVER_BATCH)
			v.setSize(REDELIVER_BATCH);
		return v;
	}

	/** The retry time of a record; unreadable values sort last. */
	private static long retryAt(MessageStore.Message m) {
		try {
			return Long.parseLong(("" + m.attributes().get("as2v2.retry_at")).trim());
		} catch (Throwable t) {
			return Long.MAX_VALUE;
		}
	}

	/** A DELIVERY_FAILED inbound record, not held, whose retry time has come. */
	static boolean isDue(MessageStore.Message m, long now) {
		if (m == null || m.direction() != MessageStore.Direction.INBOUND)
			return false;
		if (!"DELIVERY_FAILED".equals(m.state()))
			return false;
		Map<String, String> a = m.attributes();
		if (a == null)
			return false;
		if ("true".equalsIgnoreCase(a.get("as2v2.held")))
			return false;
		// a record without a retry time is not retried here
		String at = a.get("as2v2.retry_at");
		if (at == null || at.trim().equals(""))
			return false;
		try {
			return Long.parseLong(at.trim()) <= now;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Strips the retry attributes from up to {@link #STRIP_BATCH}
	 * delivered inbound records.
	 */
	int stripDelivered(MessageStore st) throws IOException {
		List<MessageStore.Message> done = st.list(new Predicate<MessageStore.Message>() {
			public boolean test(MessageStore.Message m) {
				if (m.direction() != MessageStore.Direction.INBOUND
						|| !"DELIVERED".equals(m.state()))
					return false;
				Map<String, String> a = m.attributes();
				return a != null && (a.containsKey("as2v2.retry_at")
						|| a.containsKey("as2v2.retry_count")
						|| a.containsKey("as2v2.first_failure"));
			}
		}, STRIP_BATCH);
		int n = 0;
		for (int x = 0; x < done.size() && st == store; x++) {
			Map<String, String> a = new java.util.LinkedHashMap<String, String>();
			a.put("as2v2.retry_at", null);
			a.put("as2v2.retry_count", null);
			a.put("as2v2.first_failure", null);
			try {
				st.transition(done.get(x).uuid(), null, a, false);
				n++;
			} catch (IllegalStateException e) {
				// the record is skipped
			}
		}
		return n;
	}

	// ---- small helpers ------------------------------------------------

	private void denied(String kind, String ip, String claim, String why) {
		try {
			metrics().denied(kind, ip, claim, why);
		} catch (Throwable ignore) {
		}
	}

	/** Closes the connection so the read loop cannot reuse it. */
	private static void closeSocket(ServerSessionHTTP s) {
		try {
			if (s != null && s.sock != null)
				s.sock.close();
		} catch (Throwable ignore) {
		}
	}

	/** Best-effort dispatcher close; failures are logged, never thrown. */
	private static void closeQuietly(AsyncMdnDispatcher d) {
		try {
			if (d != null)
				d.close();
		} catch (Throwable t) {
			As2V2Log.log(1, "closing the async receipt queue failed: " + t);
		}
	}

	/** Best-effort store close; failures are logged, never thrown. */
	private static void closeQuietly(MessageStore st) {
		try {
			if (st != null)
				st.close();
		} catch (Throwable t) {
			As2V2Log.log(1, "closing the store failed: " + t);
		}
	}
}
