/*
 * Records server activity (logins, logouts, file actions, password changes, transfer meta keys)
 * into an on-disk journal and keeps aggregated rollups beside it. Capture methods run on caller
 * threads, fill events in from a registry of live session context, and push them onto a bounded
 * queue without ever throwing. A single writer thread drains the queue, assigns time-ordered ids
 * and appends framed batches to the day's journal. It fsyncs, and only then feeds the rollups and
 * checkpoints them. Startup takes a directory lock, recovers the rollups and starts a low-priority
 * maintenance thread; shutdown sets stopping and waits for the writer to drain.
 */
package branevik.db.statslog;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.client.VRL;

import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.server.ServerStatus;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class StatsLog {
	static final long EPOCH = 1704067200000L; // id epoch: 2024-01-01
	static final long MINUTE = 60000L;

	/**
	 * Upper bound on events the writer takes per pass; they are encoded into one framed buffer and
	 * written with a single journal write.
	 */
	static final int BATCH = 4096;
	static final ConcurrentLinkedQueue queue = new ConcurrentLinkedQueue();
	/**
	 * Tracks the queue length so offer can enforce the cap cheaply, since
	 * ConcurrentLinkedQueue.size walks the whole queue; every poll is paired with a decrement.
	 */
	static final AtomicInteger queued = new AtomicInteger(0);
	static final AtomicLong dropped = new AtomicLong(0);
	static final AtomicLong written = new AtomicLong(0);
	/**
	 * Time of the last queue-full log line, used with compareAndSet so at most one thread logs a
	 * drop warning per minute.
	 */
	static final AtomicLong dropLogged = new AtomicLong(0);
	/**
	 * Maps a session rid to its SessionInfo; filled on successful login, read by item, logout and
	 * meta, and trimmed only by the maintenance thread's idle expiry.
	 */
	static final ConcurrentHashMap sessions = new ConcurrentHashMap();
	/**
	 * True from a start attempt until setup fails or the writer loop exits; capture methods go
	 * through active, which returns it.
	 */
	static volatile boolean running = false;
	/**
	 * Set by shutdown; makes active return false, tells the writer to drain the queue and exit,
	 * and ends the maintenance loop.
	 */
	static volatile boolean stopping = false;
	static volatile Thread writerThread = null;
	static volatile Thread maintenanceThread = null;
	static volatile StatsLogJournal journal = null;
	static volatile StatsLogRollups rollups = null;
	/**
	 * Time of the last start attempt; the one-minute check against it throttles retries after a
	 * failed setup.
	 */
	static volatile long lastStartAttempt = 0;
	/**
	 * Kept open for the life of the writer so its file lock keeps other processes out of the
	 * directory; closing it releases the lock.
	 */
	static RandomAccessFile lockFile = null;

	/**
	 * Closes the lock file, which drops the lock, and swallows close errors so every failure path
	 * can call it.
	 */
	static void releaseLock() {
		try {
			if (lockFile != null)
				lockFile.close();
		} catch (Exception ignore) {
		}
		lockFile = null;
	}

	/** Live session context for denormalizing, carried from login to logout
	 * so that saved records are self-contained. */
	static class SessionInfo {
		final String user;
		final String protocol;
		final String group;
		final String ip;
		/**
		 * Last activity time, written by capture threads and read by the maintenance thread's
		 * expiry, hence volatile.
		 */
		volatile long seen = System.currentTimeMillis();
		SessionInfo(String user, String protocol, String group, String ip) {
			this.user = user;
			this.protocol = protocol;
			this.group = group;
			this.ip = ip;
		}
	}

	/**
	 * All three must hold: both named settings are on and the server is not in DMZ mode.
	 */
	public static boolean enabled() {
		return ServerStatus.BG("stats_logging") && ServerStatus.BG("v12_beta") && !Common.dmz_mode;
	}

	/** Called from the event sites on every event: starts up (and retries a
	 * failed start at most once a minute) whenever enabled. */
	static boolean active() {
		if (stopping || !enabled())
			return false;
		// Unsynchronized pre-check; start repeats the checks under startLock, so concurrent
		// callers start at most one writer.
		if (!running && (System.currentTimeMillis() - lastStartAttempt) >= MINUTE)
			start();
		return running;
	}

	/**
	 * An explicit stats_source of log or sql, compared ignoring case, overrides the
	 * stats_logging_reports setting; null params or any other value fall back to that setting.
	 */
	public static boolean reportsFromLog(Properties params) {
		String source = (params == null ? "" : params.getProperty("stats_source", ""));
		if (source.equalsIgnoreCase("log"))
			return true;
		if (source.equalsIgnoreCase("sql"))
			return false;
		return ServerStatus.BG("stats_logging_reports");
	}

	public static File_S root() {
		String p = ServerStatus.SG("stats_logging_path");
		if (p.equals(""))
			p = System.getProperty("branevik.stats", "./") + "stats_log/";
		if (!p.endsWith("/") && !p.endsWith("\\"))
			p = p + "/";
		return new File_S(p);
	}

	/**
	 * Reads a numeric setting; a blank value or one that does not parse as a long yields def, so a
	 * bad setting never breaks the caller.
	 */
	static long longPref(String key, long def) {
		try {
			String s = ServerStatus.SG(key).trim();
			return (s.equals("") ? def : Long.parseLong(s));
		} catch (Exception e) {
			return def;
		}
	}

	public static void start() {
		synchronized (startLock) {
			// After a shutdown, a new start waits until the old writer thread has exited, since
			// that thread still owns the lock and files; once it is gone the stopping flag and
			// throttle are reset.
			if (stopping) {
				Thread w = writerThread;
				if (w != null && w.isAlive())
					return; // still draining into the files after a shutdown
				// a previous shutdown's drain (and lock release) is done: start over.
				stopping = false;
				lastStartAttempt = 0;
			}
			if (running || !enabled())
				return;
			// Throttles retries: after a failed setup the next attempt comes at least a minute
			// after the previous one.
			if (System.currentTimeMillis() - lastStartAttempt < MINUTE)
				return;
			lastStartAttempt = System.currentTimeMillis();
			// Set before the thread starts so concurrent active calls see a start in progress and
			// do not spawn a second writer; setup clears it on failure.
			running = true;
			writerThread = new Thread(new Runnable() {
				public void run() {
					// setup runs on the writer thread, so the event site that triggered start
					// never waits on disk I/O or recovery.
					if (setup())
						writerLoop();
				}
			}, "StatsLog writer");
			writerThread.setDaemon(true);
			writerThread.start();
		}
	}
	/**
	 * Guards start so its checks and the thread creation happen as one step.
	 */
	final static Object startLock = new Object();

	/** Opens files, rebuilds rollups from the journal, cleans up the bridge and
	 * starts the background maintenance: sealing, retention, compaction and
	 * stale-session expiry.  Returns false on failure: the capture paths no-op
	 * and events are dropped until the next start attempt a minute later. */
	static boolean setup() {
		try {
			File_S r = root();
			r.mkdirs();
			// One writer per directory: servers sharing stats_logging_path would
			// interleave into the same files; use one stats path per server.
			lockFile = new RandomAccessFile(new File_S(r, ".lock"), "rw");
			FileLock l = null;
			try {
				// tryLock returns null when another process holds the lock and throws
				// OverlappingFileLockException when this JVM already holds it; both end in the
				// IOException below.
				l = lockFile.getChannel().tryLock();
			} catch (OverlappingFileLockException ignore) {
			}
			if (l == null)
				throw new IOException("another process is already writing to " + r + "; give each server its own stats_logging_path");
			// Journal and rollups are opened only after the lock is held, so a second process
			// never touches the files.
			journal = new StatsLogJournal(r);
			rollups = new StatsLogRollups(r);
			recover();
			StatsLogBridge.cleanup();
		} catch (Throwable t) {
			// Without the lock guaranteed, the store is never written: discard
			// everything accumulated while the off-thread start was still trying.
			Log.log("STATISTICS", 0, "STATS_LOG: could not start, events are not being recorded: " + t);
			Log.log("STATISTICS", 1, t);
			try {
				if (journal != null)
					journal.close();
			} catch (Throwable ignore) {
			}
			releaseLock();
			journal = null;
			rollups = null;
			running = false;
			// Drains the queue into the dropped count, keeping queued in step, so events captured
			// during the failed attempt do not sit in memory until the next retry.
			int n = 0;
			while (queue.poll() != null) {
				queued.decrementAndGet();
				n++;
			}
			dropped.addAndGet(n);
			return false;
		}
		// Created only after a successful setup; the thread exits when running is cleared or
		// stopping is set.
		maintenanceThread = new Thread(new Runnable() {
			public void run() {
				StatsLog.maintenanceLoop();
			}
		}, "StatsLog maintenance");
		maintenanceThread.setDaemon(true);
		maintenanceThread.setPriority(Thread.MIN_PRIORITY);
		maintenanceThread.start();
		Log.log("STATISTICS", 0, "STATS_LOG: recording to " + root());
		return true;
	}

	/**
	 * Releases no files itself: the writer, seeing stopping, drains the queue, checkpoints, closes
	 * the journal and releases the lock. Waits up to 20 seconds for that, then interrupts
	 * maintenance, which exits from its sleep.
	 */
	public static void shutdown() {
		stopping = true;
		Thread w = writerThread;
		if (w != null) {
			try {
				w.join(20000);
			} catch (InterruptedException ignore) {
			}
		}
		Thread m = maintenanceThread;
		if (m != null)
			m.interrupt();
	}

	// ---- id generation: time-ordered longs, 42 ms bits up from 2024, ----
	// ---- 10 node bits (stats_logging_node_id), 12 counter bits. ----
	static long node = 0;
	static long lastPacked = 0; // last (ms << 12 | counter) this server handed out

	/**
	 * Called during recovery on the writer thread, which is also the only caller of nextId.
	 * Example: an id with ms offset 1000, node 3, counter 5 is (1000 << 22) | (3 << 12) | 5;
	 * dropping the node bits gives packed (1000 << 12) | 5.
	 */
	static void seed(long id) {
		// the recovered max can be ahead of this clock: the generator must
		// never reissue an id <= one already seen.
		long packed = ((id >>> 22) << 12) | (id & 0xFFF);
		if (packed > lastPacked)
			lastPacked = packed;
	}

	static long nextId() {
		// time and counter are one monotonically increasing number: clock steps
		// backwards only stall ids, never duplicate them; the 12-bit counter
		// overflowing into the next millisecond's range is still ordered.
		long now = (System.currentTimeMillis() - EPOCH) << 12;
		// Example: two events in offset millisecond 1000 get packed 1000<<12 and 1000<<12 + 1; if
		// 4096 arrive in that millisecond, the next is 1001<<12, borrowing the next millisecond's
		// range.
		long cand = now > lastPacked ? now : lastPacked + 1;
		lastPacked = cand;
		// Rebuilds the id by moving the millisecond part above the 10 node bits and keeping the 12
		// counter bits at the bottom.
		return ((cand >>> 12) << 22) | (node << 12) | (cand & 0xFFF);
	}

	/**
	 * Returns the epoch milliseconds encoded in an id; after counter overflow this can be slightly
	 * later than the real event time.
	 */
	public static long idTime(long id) {
		return (id >>> 22) + EPOCH;
	}

	// ---- recovery: rollups are a checkpoint of the journal, plus a replay of ----
	// ---- the journal's tail since the checkpoint ----
	static void recover() throws Exception {
		// Only the low 10 bits of the setting are used, so values above 1023 wrap.
		node = (longPref("stats_logging_node_id", 0) & 0x3FF);
		// w is the id of the newest event already in the rollups checkpoint, or 0 when there is
		// none.
		long w = rollups.recover();
		if (w == 0 && rollups.hasFiles())
			rollups.moveAside(); // checkpoint gone but files left behind: rebuild fresh
		// today's file: resume after its last id
		long lastToday = journal.open(StatsLogJournal.dayKey(System.currentTimeMillis()));
		// Seeds the generator with the highest id known: the checkpoint's, today's file's, or,
		// when today's file has no events, the journal's newest.
		seed(Math.max(w, lastToday > 0 ? lastToday : journal.newestId()));
		// replay the journal events above the checkpoint marker
		final long[] newest = {
				w
		};
		final int[] replayed = {
				0
		};
		// With no checkpoint, the whole journal is scanned. Otherwise the scan starts one day
		// before the earlier of the checkpoint id's time and the checkpoint time, a margin for ids
		// that run ahead of their clock.
		long from = (w == 0 ? Long.MIN_VALUE : Math.min(idTime(w), rollups.checkpointTime()) - 86400000L);
		journal.scan(from, Long.MAX_VALUE, w, new StatsLogJournal.Visitor() {
			public boolean visit(StatsLogEvent e) throws Exception {
				rollups.add(e);
				newest[0] = Math.max(newest[0], e.id);
				replayed[0]++;
				// Checkpoints mid-replay once more than 200000 delta rows are pending, so a long
				// tail is folded in stages.
				if (rollups.deltaRows() > 200000)
					rollups.checkpoint(e.id);
				return true;
			}
		});
		// Records where the replay ended so the next start does not replay the same tail again.
		if (newest[0] > w)
			rollups.checkpoint(newest[0]);
		if (replayed[0] > 0)
			Log.log("STATISTICS", 0, "STATS_LOG: rebuilt rollups from " + replayed[0] + " journal events written after the last checkpoint");
	}

	// ---- writer loop ----
	static void writerLoop() {
		ArrayList batch = new ArrayList(BATCH);
		// Events reach the rollups only after journal.force succeeds, so a checkpoint never covers
		// an event that is not on disk.
		ArrayList durable = new ArrayList(); // written but not yet fsynced/committed
		StatsLogFormat.Buf payload = new StatsLogFormat.Buf();
		StatsLogFormat.Buf framed = new StatsLogFormat.Buf();
		long lastForce = System.currentTimeMillis();
		long lastCheckpoint = System.currentTimeMillis();
		long lastPublish = 0;
		long lastAggregated = rollups.committed(); // events at or below this are in the rollups
		long errorUntil = 0; // write is failing: drop batches until this time, then retry
		long checkpointRetry = 0; // back off while checkpointing keeps failing
		boolean resync = false; // rollups may have missed events after a write failure
		boolean wrote = false; // the batch in hand already reached the journal
		while (true) {
			try {
				batch.clear();
				wrote = false;
				Object o;
				// Stops at BATCH events even if more are queued; with a non-empty batch the loop
				// runs again without sleeping.
				while (batch.size() < BATCH && (o = queue.poll()) != null) {
					queued.decrementAndGet();
					batch.add(o);
				}
				long now = System.currentTimeMillis();
				if (batch.size() > 0) {
					// During the 10 second pause after a write failure, new batches are counted as
					// dropped, not retried.
					if (now < errorUntil) {
						dropped.addAndGet(batch.size()); // disk trouble: shed load
						batch.clear();
					} else {
						// roll to the new day's file before writing the batch
						String today = StatsLogJournal.dayKey(now);
						if (!today.equals(journal.currentDay())) {
							// Flushes and aggregates pending events before switching files, so the
							// force applies to the previous day's file.
							lastAggregated = makeDurable(durable, lastAggregated);
							journal.open(today);
							if (resync) {
								// after a write failure, replay what the rollups missed
								lastAggregated = resyncRollups(lastAggregated);
								resync = false;
							}
						}
						framed.reset();
						for (int x = 0; x < batch.size(); x++) {
							StatsLogEvent e = (StatsLogEvent) batch.get(x);
							// Ids are assigned here, in queue order at write time, not at capture,
							// so journal order and id order agree.
							e.id = nextId();
							payload.reset();
							StatsLogFormat.encodeEvent(e, payload);
							StatsLogFormat.frame(payload, framed);
						}
						journal.write(framed);
						durable.addAll(batch);
						written.addAndGet(batch.size());
						wrote = true;
					}
				}
				// Example: at 500 events a second the one-second timer triggers; a burst reaching
				// 20000 pending events forces earlier.
				if (durable.size() > 0 && (now - lastForce >= 1000 || durable.size() >= 20000)) {
					lastAggregated = makeDurable(durable, lastAggregated);
					lastForce = now;
				}
				// Checkpoints only when aggregated events are newer than the committed ones, no
				// back-off is in force, and either five minutes have passed or over 300000 delta
				// rows are pending.
				if (lastAggregated > rollups.committed() && now >= checkpointRetry && (now - lastCheckpoint >= MINUTE * 5 || rollups.deltaRows() > 300000)) {
					try {
						rollups.checkpoint(lastAggregated);
						lastCheckpoint = now;
					} catch (Throwable t) {
						// a failed checkpoint must not take down event capture: the
						// rollups just keep a longer journal tail to replay at startup.
						checkpointRetry = now + MINUTE;
						Log.log("STATISTICS", 0, "STATS_LOG: rollup checkpoint failed, retrying in a minute: " + t);
					}
				}
				if (now - lastPublish >= 5000) {
					publish();
					lastPublish = now;
				}
				// active returns false once stopping is set, so no new events arrive and the queue
				// only shrinks until this exit is reached.
				if (stopping && queue.isEmpty()) {
					lastAggregated = makeDurable(durable, lastAggregated);
					try {
						if (lastAggregated > rollups.committed())
							rollups.checkpoint(lastAggregated);
					} catch (Throwable t) {
						Log.log("STATISTICS", 0, "STATS_LOG: final rollup checkpoint failed; the next start rebuilds it from the journal: " + t);
					}
					journal.close();
					publish();
					// The lock is held until the files are closed, so a new writer cannot open
					// them mid-flush.
					releaseLock(); // after the final write and checkpoint
					running = false;
					return;
				}
				// Sleeps only when the queue was empty; idle polling slows to once a second while
				// stats logging is disabled.
				if (batch.size() == 0)
					Thread.sleep(enabled() ? 50 : 1000);
			} catch (Throwable t) {
				// The batch in hand is counted as dropped unless it was already written; pending
				// durable events are cleared without aggregation, and resync recovers them from
				// the journal at the next day roll.
				if (!wrote)
					dropped.addAndGet(batch.size());
				durable.clear(); // uncommitted: the resync replays whatever reached the journal
				resync = true; // rollups now lag the file by an unknown amount
				errorUntil = System.currentTimeMillis() + MINUTE / 6;
				Log.log("STATISTICS", 0, "STATS_LOG: write failed, pausing for 10s: " + t);
				Log.log("STATISTICS", 2, t);
				try {
					journal.close();
				} catch (Throwable ignore) {
				}
				// While stopping, the writer gives up after one failure and releases the lock
				// instead of retrying.
				if (stopping) { // shutting down: give up rather than retry
					releaseLock();
					running = false;
					return;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ignore) {
				}
			}
		}
	}

	/** After a write failure the rollups may have missed events that did reach
	 * the journal: re-add the last two days' events newer than lastAggregated. */
	static long resyncRollups(long lastAggregated) throws Exception {
		// Returns the newest id re-added, or lastAggregated unchanged when the scan found nothing
		// newer.
		final long[] newest = {
				lastAggregated
		};
		// Starts two days before now, which reaches back into the previous day's file after a day
		// roll.
		journal.scan(System.currentTimeMillis() - 172800000L, Long.MAX_VALUE, lastAggregated, new StatsLogJournal.Visitor() {
			public boolean visit(StatsLogEvent e) {
				rollups.add(e);
				newest[0] = Math.max(newest[0], e.id);
				return true;
			}
		});
		return newest[0];
	}

	/**
	 * Fsyncs first, then adds the pending events to the rollups and returns the last one's id, the
	 * newest since ids rise in queue order; an empty list returns lastAggregated untouched.
	 */
	static long makeDurable(ArrayList durable, long lastAggregated) throws Exception {
		if (durable.size() == 0)
			return lastAggregated;
		journal.force();
		for (int x = 0; x < durable.size(); x++)
			rollups.add((StatsLogEvent) durable.get(x));
		long newest = ((StatsLogEvent) durable.get(durable.size() - 1)).id;
		durable.clear();
		return newest;
	}

	/**
	 * Copies the three counters as strings into server_info for display; any failure is ignored so
	 * publishing never disturbs the writer.
	 */
	static void publish() {
		try {
			ServerStatus.thisObj.server_info.put("stats_logging_queued", String.valueOf(queued.get()));
			ServerStatus.thisObj.server_info.put("stats_logging_written", String.valueOf(written.get()));
			ServerStatus.thisObj.server_info.put("stats_logging_dropped", String.valueOf(dropped.get()));
		} catch (Throwable ignore) {
		}
	}

	// ---- maintenance thread: journal sealing, retention, rollup ----
	// ---- compaction, stale session expiry ----
	static void maintenanceLoop() {
		long lastRetention = 0;
		try {
			// Waits two minutes before the first pass; an interrupt during this wait ends the
			// thread.
			Thread.sleep(MINUTE * 2);
		} catch (InterruptedException e) {
			return;
		}
		while (running && !stopping) {
			long now = System.currentTimeMillis();
			try {
				// stale session expiry: bounds the registry against sessions that
				// never log out; the idle window shrinks from 24h to 2h above
				// 100k tracked sessions.
				long idle = (sessions.size() > 100000 ? MINUTE * 120 : 86400000L);
				Iterator it = sessions.entrySet().iterator();
				while (it.hasNext()) {
					SessionInfo si = (SessionInfo) ((Map.Entry) it.next()).getValue();
					if (now - si.seen > idle)
						it.remove();
				}
			} catch (Throwable t) {
				Log.log("STATISTICS", 2, t);
			}
			// Runs at most every six hours; after a failure lastRetention is not advanced, so the
			// next ten-minute pass retries.
			if (now - lastRetention > 21600000L) {
				try {
					// Both settings default to three years of days and are clamped to at least one
					// day.
					long days_raw = Math.max(1, longPref("stats_logging_days", 3 * 365)); // raw events
					long days_roll = Math.max(1, longPref("stats_logging_rollup_days", 3 * 365)); // aggregates
					int a = journal.purgeBefore(StatsLogJournal.dayKey(now - days_raw * 86400000L));
					int b = rollups.purgeBefore(StatsLogJournal.dayKey(now - days_roll * 86400000L));
					if (a + b > 0)
						Log.log("STATISTICS", 0, "STATS_LOG: retention removed " + a + " event files and " + b + " rollup files");
					lastRetention = now;
				} catch (Throwable t) {
					Log.log("STATISTICS", 0, "STATS_LOG: retention failed, will retry: " + t);
				}
			}
			// finalize journal days settled for at least an hour
			String settled = StatsLogJournal.dayKey(now - MINUTE * 60);
			ArrayList days = journal.listDays();
			for (int x = 0; x < days.size() && !stopping; x++) {
				String d = (String) days.get(x);
				// Relies on day keys sorting as strings in date order. Example: at 00:30 settled
				// is the previous day's key, so that day is sealed only from 01:00 on; the open
				// day is always skipped.
				if (d.compareTo(settled) < 0 && !d.equals(journal.currentDay())) {
					try {
						journal.seal(d);
					} catch (Throwable t) {
						Log.log("STATISTICS", 0, "STATS_LOG: could not seal " + d + ", will retry: " + t);
					}
				}
			}
			// compact rollup days older than a couple of hours
			ArrayList compact = rollups.daysNeedingCompaction(StatsLogJournal.dayKey(now - MINUTE * 120));
			for (int x = 0; x < compact.size() && !stopping; x++) {
				try {
					rollups.compact((String) compact.get(x));
				} catch (Throwable t) {
					Log.log("STATISTICS", 0, "STATS_LOG: could not compact rollups for " + compact.get(x) + ", will retry: " + t);
				}
			}
			try {
				// Sleeps ten minutes between passes; shutdown's interrupt ends the sleep and the
				// thread.
				Thread.sleep(MINUTE * 10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	// ---- capture (hot path): must never throw into the transfer ----
	static void offer(StatsLogEvent e) {
		// Reads the cap on every call, so a setting change applies at once; an unparsable value
		// falls back to 200000.
		long max = longPref("stats_logging_queue_max", 200000);
		// Reserves a slot by incrementing first, so concurrent callers cannot all pass a check and
		// overshoot; a failed reservation is undone before the drop is counted.
		if (queued.incrementAndGet() > max) {
			queued.decrementAndGet();
			long n = dropped.incrementAndGet();
			long now = System.currentTimeMillis();
			long logged = dropLogged.get();
			// compareAndSet lets only the thread that wins the swap log, at most once per minute.
			if (now - logged > MINUTE && dropLogged.compareAndSet(logged, now))
				Log.log("STATISTICS", 0, "STATS_LOG: queue is full (" + max + "), events dropped so far: " + n);
			return;
		}
		queue.offer(e);
	}

	/**
	 * Upper-cased exact matches map to event types, e.g. "Upload" gives upload; any other action
	 * in the Job group becomes job_item, anything else other. A null action counts as empty.
	 */
	static String typeOf(String action, String group) {
		if (action == null)
			action = "";
		String a = action.toUpperCase();
		if (a.equals("UPLOAD"))
			return "upload";
		if (a.equals("DOWNLOAD"))
			return "download";
		if (a.equals("DELETE"))
			return "delete";
		if (a.equals("RENAME"))
			return "rename";
		if (a.equals("MOVE"))
			return "move";
		if (a.equals("MAKEDIR"))
			return "mkdir";
		if (a.equals("SHARE"))
			return "share";
		if (a.equals("CUSTOM"))
			return "custom";
		if (a.equals("PROBLEM"))
			return "problem";
		if ("Job".equals(group))
			return "job_item";
		return "other";
	}

	/**
	 * Null, empty or unparsable URLs become empty so a bad URL never stops capture; otherwise the
	 * VRL's safe form is stored.
	 */
	static String safeUrl(String url) {
		if (url == null || url.equals(""))
			return "";
		try {
			return new VRL(url).safe();
		} catch (Throwable t) {
			return "";
		}
	}

	/** Strips URL userinfo (credentials) from a persisted string; over-redacting
	 * a URL containing '@' is acceptable. */
	static String scrub(String s) {
		if (s == null || s.indexOf('@') < 0)
			return s;
		return s.replaceAll("([A-Za-z][A-Za-z0-9+.-]*://)[^/@\\s]*@", "$1");
	}

	/**
	 * Takes the text before the first colon, e.g. "FTP:abc" gives FTP; no colon, or a colon at
	 * position 0, gives empty.
	 */
	static String protocolOf(String sessionStr) {
		if (sessionStr == null)
			return "";
		int i = sessionStr.indexOf(':');
		return (i > 0 ? sessionStr.substring(0, i) : "");
	}

	// ---- event sites (denormalized) ----
	public static void login(String linkedServer, String user, String ip, boolean success, String sessionStr, String rid, Properties user_info) {
		try {
			if (user == null || user.equals("") || !active())
				return;
			String protocol = (user_info != null ? user_info.getProperty("user_protocol", "") : "");
			if (protocol.equals(""))
				protocol = protocolOf(sessionStr); // fall back to the session string's protocol prefix
			// Job sessions are always tagged with protocol JOB, whatever user_info says.
			if ("Job".equals(linkedServer))
				protocol = "JOB";
			StatsLogEvent e = new StatsLogEvent("login", System.currentTimeMillis());
			e.put("outcome", (success ? "ok" : "fail"));
			e.put("user", user);
			e.put("ip", ip);
			e.put("session", rid);
			e.put("session_id", sessionStr);
			e.put("group", linkedServer);
			e.put("protocol", protocol);
			// At 500000 entries new sessions are not registered, so their later events lack
			// registry context.
			if (success && rid != null && sessions.size() < 500000)
				sessions.put(rid, new SessionInfo(user, protocol, (linkedServer == null ? "" : linkedServer), (ip == null ? "" : ip)));
			offer(e);
		} catch (Throwable t) {
			Log.log("STATISTICS", 2, t);
		}
	}

	/**
	 * Refreshes the session's seen time so active sessions survive expiry, then forwards with
	 * user, protocol and ip taken from the session's user_info.
	 */
	public static void item(SessionCrush s, Properties item, String action) {
		try {
			if (!active() || item == null)
				return;
			Properties ui = s.user_info;
			String rid = ui.getProperty("SESSION_RID", "");
			SessionInfo si = (rid.equals("") ? null : (SessionInfo) sessions.get(rid));
			if (si != null)
				si.seen = System.currentTimeMillis();
			String group = (si != null ? si.group : ui.getProperty("listen_ip_port", "")); // no session info: use the listener
			item(action, item, ui.getProperty("user_ip", ""), rid, ui.getProperty("user_name", ""), ui.getProperty("user_protocol", ""), group);
		} catch (Throwable t) {
			Log.log("STATISTICS", 2, t);
		}
	}

	/**
	 * For callers that know only ip and rid: user, protocol and group come from the registry and
	 * are empty when the rid was never registered or has expired.
	 */
	public static void item(String ip, String rid, Properties item, String action) {
		try {
			if (!active() || item == null)
				return;
			SessionInfo si = (rid == null ? null : (SessionInfo) sessions.get(rid));
			if (si != null)
				si.seen = System.currentTimeMillis();
			item(action, item, ip, rid, (si == null ? "" : si.user), (si == null ? "" : si.protocol), (si == null ? "" : si.group));
		} catch (Throwable t) {
			Log.log("STATISTICS", 2, t);
		}
	}

	/**
	 * Builds the event from the item's properties; size, speed, start, end and md5 are copied as
	 * raw strings, and the error text has URL credentials removed.
	 */
	static void item(String action, Properties item, String ip, String rid, String user, String protocol, String group) {
		String path = item.getProperty("the_file_path", "");
		if (path.indexOf("/WebInterface/") >= 0 || path.indexOf(".DS_Store") >= 0)
			return;
		StatsLogEvent e = new StatsLogEvent(typeOf(action, group), System.currentTimeMillis());
		e.put("outcome", (item.getProperty("the_file_status", "").equalsIgnoreCase("FAILED") ? "fail" : "ok"));
		e.put("action", action);
		e.put("user", user);
		e.put("ip", ip);
		e.put("session", rid);
		e.put("protocol", protocol);
		e.put("group", group);
		String name = item.getProperty("the_file_name", "");
		String url = item.getProperty("url", "");
		// two-part fields ("old:new"): the old path rides with the event
		String oldName = item.getProperty("the_file_name_2", "");
		// Example: name "a.txt:b.txt" with the_file_name_2 "a.txt" stores src_name a.txt and name
		// b.txt; path and url lose the old prefix only when they carry it followed by a colon.
		if (!oldName.equals("") && name.startsWith(oldName + ":")) {
			String oldPath = item.getProperty("the_file_path2", "");
			String oldUrl = item.getProperty("url_2", "");
			e.put("src_name", oldName);
			e.put("src_path", oldPath);
			e.put("src_url", safeUrl(oldUrl));
			name = name.substring(oldName.length() + 1);
			if (path.startsWith(oldPath + ":"))
				path = path.substring(oldPath.length() + 1);
			if (url.startsWith(oldUrl + ":"))
				url = url.substring(oldUrl.length() + 1);
			e.put("rename_type", item.getProperty("rename_type", ""));
		}
		e.put("path", path);
		e.put("name", name);
		e.put("url", safeUrl(url));
		e.put("size", item.getProperty("the_file_size", ""));
		e.put("speed", item.getProperty("the_file_speed", ""));
		e.put("error", scrub(item.getProperty("the_file_error", "")));
		e.put("start", item.getProperty("the_file_start", ""));
		e.put("end", item.getProperty("the_file_end", ""));
		String resume = item.getProperty("the_file_resume_loc", "");
		// A resume location of "0" is omitted; an empty value is still stored.
		if (!resume.equals("0"))
			e.put("resume", resume);
		e.put("md5", item.getProperty("the_file_md5", ""));
		e.put("transfer", item.getProperty("transfer_rid", ""));
		// Falls back to the type property when the_file_type is absent.
		e.put("item_type", item.getProperty("the_file_type", item.getProperty("type", "")));
		e.put("command", item.getProperty("the_command", ""));
		offer(e);
	}

	/**
	 * Converts each listing entry into the property shape the single-item path expects; the path
	 * is root_dir plus name, or the URL's path when both are empty.
	 */
	public static void items(SessionCrush s, Vector items, String action, String command) {
		try {
			if (!active() || items == null)
				return;
			for (int x = 0; x < items.size(); x++) {
				Properties li = (Properties) items.get(x);
				Properties item = new Properties();
				String url = li.getProperty("url", "");
				VRL vrl = new VRL(url);
				String path = li.getProperty("root_dir", "") + li.getProperty("name", "");
				if (path.equals(""))
					path = vrl.getPath();
				item.put("url", url);
				item.put("the_file_path", path);
				item.put("the_file_name", vrl.getName());
				item.put("the_file_size", li.getProperty("size", ""));
				item.put("the_file_type", li.getProperty("type", ""));
				item.put("the_command", (command == null ? "" : command));
				item(s, item, action);
			}
		} catch (Throwable t) {
			Log.log("STATISTICS", 2, t);
		}
	}

	/**
	 * The registry entry is kept; logout only refreshes its seen time, and maintenance expiry
	 * removes it once idle. Without an entry, the event carries just the session rid.
	 */
	public static void logout(String rid) {
		try {
			if (rid == null || !active())
				return;
			SessionInfo si = (SessionInfo) sessions.get(rid);
			StatsLogEvent e = new StatsLogEvent("logout", System.currentTimeMillis());
			e.put("session", rid);
			if (si != null) {
				si.seen = System.currentTimeMillis();
				e.put("user", si.user);
				e.put("ip", si.ip);
				e.put("protocol", si.protocol);
				e.put("group", si.group);
			}
			offer(e);
		} catch (Throwable t) {
			Log.log("STATISTICS", 2, t);
		}
	}

	/** Captures a password change, classifying the initiator from the
	 * session string. */
	public static void passwordChange(String linkedServer, String user, String ip, boolean success, String sessionStr) {
		try {
			if (user == null || !active())
				return;
			String initiator = "";
			if (sessionStr != null) {
				// The checks are ordered, so a string with several markers is classed by the first
				// match: admin, then hash_update, then user; none gives empty.
				if (sessionStr.indexOf("_ADMIN_INITIATED_") >= 0)
					initiator = "admin";
				else if (sessionStr.indexOf("_HASH_UPDATE_INITIATED_") >= 0)
					initiator = "hash_update";
				else if (sessionStr.indexOf("_USER_INITIATED_") >= 0)
					initiator = "user";
			}
			StatsLogEvent e = new StatsLogEvent("password", System.currentTimeMillis());
			e.put("outcome", (success ? "ok" : "fail"));
			e.put("user", user);
			e.put("ip", ip);
			e.put("group", linkedServer);
			e.put("initiator", initiator);
			e.put("session_id", sessionStr);
			offer(e);
		} catch (Throwable t) {
			Log.log("STATISTICS", 2, t);
		}
	}

	/** Captures the meta keys sent with a transfer, keyed to that transfer;
	 * keys containing "pass" are skipped. */
	public static void meta(String rid, Properties metaInfo, String transferRid) {
		try {
			if (metaInfo == null || metaInfo.size() == 0 || !active())
				return;
			SessionInfo si = (rid == null ? null : (SessionInfo) sessions.get(rid));
			StatsLogEvent e = new StatsLogEvent("meta", System.currentTimeMillis());
			e.put("session", rid);
			e.put("transfer", transferRid);
			if (si != null)
				e.put("user", si.user);
			Enumeration keys = metaInfo.propertyNames();
			while (keys.hasMoreElements()) {
				String k = keys.nextElement().toString();
				// Compared in lower case, so keys such as "Password" or "db_pass" are left out;
				// the rest are stored with an "m." prefix.
				if (k.toLowerCase().indexOf("pass") >= 0)
					continue;
				e.put("m." + k, metaInfo.getProperty(k, ""));
			}
			offer(e);
		} catch (Throwable t) {
			Log.log("STATISTICS", 2, t);
		}
	}

	// ---- reporting accessors: live instances when running, read-only otherwise ----
	public static StatsLogJournal journalForRead() {
		// Uses the live journal only while the writer runs; otherwise a new instance over root is
		// returned for reading.
		StatsLogJournal j = journal;
		return (j != null && running ? j : new StatsLogJournal(root()));
	}

	/**
	 * Likewise, when the writer is not running a new rollups instance is recovered read-only from
	 * the files.
	 */
	public static StatsLogRollups rollupsForRead() throws IOException {
		StatsLogRollups r = rollups;
		if (r != null && running)
			return r;
		r = new StatsLogRollups(root());
		r.recoverReadOnly();
		return r;
	}
}
