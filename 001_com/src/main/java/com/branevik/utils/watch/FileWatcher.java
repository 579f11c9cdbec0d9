package com.branevik.utils.watch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches a folder (and optionally its subtree) for file/directory events.
 * Backends (macOS FSEvents, java.nio.file, polling) feed path hints or full
 * rescans that are reconciled against a filesystem snapshot. Deletions can be
 * held briefly and paired with a matching addition to report a rename. Filter
 * events with {@link #setOptions(java.util.Set)}; tune batching with
 * {@link #setLatencyMillis(long)} and polling with
 * {@link #setPollIntervalMillis(long)}.
 * <p>
 * Use {@link #create} to obtain the best backend for the platform, or pass a
 * {@link Backend} to force one. Typical use:
 *
 * <pre>
 * FileWatcher w = FileWatcher.create(folder);   // FSEvents on macOS, NIO on Windows/Linux, else polling
 * w.addListener(l);
 * w.start();   // blocks briefly to index the current tree
 * ...
 * w.stop();
 * </pre>
 *
 * Not persisted across restarts: anything changed while the watcher was stopped
 * is missed.
 */
public abstract class FileWatcher {

	/** Which backend {@link #create} should use. {@code AUTO} chooses the OS best. */
	public enum Backend {
		AUTO, FSEVENTS, NIO, POLLING
	}

	private final File folder;
	private final List<FileEventsListener> listeners = new CopyOnWriteArrayList<>();
	private final EnumSet<WatchingAttributes> options = EnumSet.allOf(WatchingAttributes.class);
	private volatile boolean running = false;

	long latencyMillis = 200;
	long pollIntervalMillis = 2000;

	/**
	 * How long a deletion is held waiting for a matching addition (same key) so
	 * the pair can be reported as a rename. 0 (default) disables holding.
	 */
	long renameWindowMillis = 0;
	private final java.util.TreeMap<Long, Held> held = new java.util.TreeMap<>();
	private final java.util.Map<Object, List<Held>> heldByKey = new java.util.HashMap<>();
	private final java.util.TreeMap<String, List<Held>> heldByPath = new java.util.TreeMap<>();
	private long heldSeq = 0;

	Snapshot snapshot;
	Path root;
	// Last error a backend recorded, for diagnostics.
	volatile Throwable lastError;
	// The watcher reported as the event source and whose listeners are notified.
	private volatile FileWatcher owner = this;

	protected FileWatcher(File folder) {
		this.folder = folder;
	}

	/** Chooses the best backend for this OS: FSEvents on JDK 22+ macOS, NIO on Windows/Linux, else polling. */
	public static FileWatcher create(File folder) {
		return create(folder, Backend.AUTO);
	}

	/**
	 * Chooses a backend explicitly. With {@code AUTO}, FSEvents and NIO fall back
	 * to polling if they cannot start.
	 */
	public static FileWatcher create(File folder, Backend backend) {
		String os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
		if (backend == Backend.AUTO) {
			if (os.contains("mac") && Runtime.version().feature() >= 22)
				return new AutoFallback(folder, new FSEventsFileWatcher(folder));
			if (os.contains("win") || os.contains("linux"))
				return new AutoFallback(folder, new NioFileWatcher(folder));
			return new PollingFileWatcher(folder);
		}
		if (backend == Backend.FSEVENTS)
			return new FSEventsFileWatcher(folder);
		if (backend == Backend.NIO)
			return new NioFileWatcher(folder);
		return new PollingFileWatcher(folder);
	}

	public File getFolder() {
		return folder;
	}

	/** Backend id, such as "nio", "nio-tree" or "polling". */
	public abstract String getBackendName();

	/** Reports only events matching the given attributes/options. Defaults to all. */
	public void setOptions(Set<WatchingAttributes> attributes) {
		options.clear();
		options.addAll(attributes);
	}

	public void setOptions(WatchingAttributes... attributes) {
		options.clear();
		java.util.Collections.addAll(options, attributes);
	}

	/** Restores the default: all attributes. */
	public final void resetOptions() {
		options.clear();
		options.addAll(EnumSet.allOf(WatchingAttributes.class));
	}

	public Set<WatchingAttributes> getOptions() {
		return Collections.unmodifiableSet(options);
	}

	public void setLatencyMillis(long millis) {
		this.latencyMillis = Math.max(0, millis);
	}

	public void setPollIntervalMillis(long millis) {
		this.pollIntervalMillis = Math.max(50, millis);
	}

	public void addListener(FileEventsListener l) {
		listeners.add(l);
	}

	public void addFileEventsListener(FileEventsListener l) {
		addListener(l);
	}

	public void removeListener(FileEventsListener l) {
		listeners.remove(l);
	}

	public void removeFileEventsListener(FileEventsListener l) {
		removeListener(l);
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * The last error a backend recorded (including a listener failure or a
	 * backend that failed to start), or {@code null}. For diagnostics.
	 */
	public Throwable getLastError() {
		return lastError;
	}

	/**
	 * Indexes the folder tree (unless a delegate does), then starts the backend.
	 * Blocks for the initial index. Does nothing if already running.
	 */
	public final synchronized void start() {
		if (running) return;
		try {
			root = folder.toPath().toRealPath();
			if (!Files.isDirectory(root))
				throw new IOException("not a folder: " + folder);
			if (needsSnapshot()) {
				snapshot = new Snapshot(root, options.contains(WatchingAttributes.Subtree));
				snapshot.scanAll();
			}
			// Keep holds left over from a previous run only while their path is still
			// absent from the fresh snapshot; drop the rest without emitting them.
			synchronized (held) {
				for (Held h : new ArrayList<>(held.values())) {
					if (snapshot != null && snapshot.covers(h.change.path) && !snapshot.contains(h.change.path))
						continue;
					unhold(h);
				}
			}
			startWatching();
			running = true;
		} catch (IOException | RuntimeException e) {
			throw new IllegalStateException("cannot watch " + folder + ": " + e, e);
		}
	}

	public final synchronized void stop() {
		if (!running) return;
		running = false;
		stopWatching();
	}

	protected abstract void startWatching() throws IOException;

	/** Whether {@link #start()} should build the snapshot (index the tree). True unless a delegate does. */
	boolean needsSnapshot() {
		return true;
	}

	protected abstract void stopWatching();

	/** Interrupts a backend's thread and, unless called on it, waits for it to end. */
	static void interruptAndJoin(Thread thread) {
		thread.interrupt();
		if (thread != Thread.currentThread()) {
			boolean interrupted = false;
			while (thread.isAlive()) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
			if (interrupted) Thread.currentThread().interrupt();
		}
	}

	/**
	 * Reconciles an explicit set of changed paths (the backend's event hints)
	 * against the snapshot and dispatches the result.
	 */
	List<Snapshot.Change> changedAt(Collection<String> paths, boolean deep) {
		List<Snapshot.Change> changes = snapshot.reconcile(paths, deep, options.contains(WatchingAttributes.Attributes));
		dispatch(changes);
		return changes;
	}

	/** Catch-up: re-walks the watched tree, diffs against the snapshot, dispatches. */
	List<Snapshot.Change> rescan() {
		List<Snapshot.Change> changes = snapshot.rescan(options.contains(WatchingAttributes.Attributes));
		dispatch(changes);
		return changes;
	}

	// --------------- rename-window pairing ---------------

	/** A deletion held while waiting for a matching addition. */
	private static final class Held {
		final Snapshot.Change change;
		final long since;
		final Long seq; // insertion order, for window expiry

		Held(Snapshot.Change change, long since, Long seq) {
			this.change = change;
			this.since = since;
			this.seq = seq;
		}
	}

	/**
	 * When a rename window is set, holds deletions and pairs additions with held
	 * deletions of the same key from earlier batches.
	 *
	 * @param changes this batch's changes; returns the changes to dispatch now.
	 */
	private List<Snapshot.Change> pairAcrossBatches(List<Snapshot.Change> changes) {
		if (renameWindowMillis <= 0) return changes; // no holding
		List<Snapshot.Change> out = new ArrayList<>();
		synchronized (held) {
			for (Snapshot.Change c : changes) {
				// kind 1 = added, 2 = deleted, 4 = renamed
				Held from = (c.kind == 1 && c.key != null) ? heldWithKey(c.key, c.dir) : null;
				if (from == null && c.kind == 2 && c.key != null) {
					hold(c);
					continue;
				} // await a move back
				if (held.isEmpty()) {
					out.add(c);
					continue;
				} // nothing held, emit
				// Flush only holds near this path: at it, under it, or on its ancestors.
				java.util.TreeMap<Long, Held> first = new java.util.TreeMap<>();
				heldAround(c.path, first);
				if (c.oldPath != null) heldAround(c.oldPath, first);
				if (from != null) heldBelow(from.change.path, first);
				// Also flush everything held below the topmost flushed holds.
				java.util.Set<String> paths = new java.util.HashSet<>();
				for (Held h : first.values())
					paths.add(h.change.path);
				for (Held h : new ArrayList<>(first.values())) {
					if (!hasAncestorIn(h.change.path, paths)) heldBelow(h.change.path, first);
				}
				if (from != null) first.remove(from.seq);
				for (Held h : first.values()) {
					unhold(h);
					out.add(h.change);
				}
				if (from == null) {
					out.add(c);
					continue;
				}
				unhold(from);
				if (!from.change.path.equals(c.path))
					out.add(new Snapshot.Change(4, c.path, from.change.path, c.dir, c.key));
				out.addAll(snapshot.sinceMove(from.change, c.path, options.contains(WatchingAttributes.Attributes)));
			}
		}
		return out;
	}

	private void hold(Snapshot.Change c) {
		Held h = new Held(c, System.currentTimeMillis(), heldSeq++);
		held.put(h.seq, h);
		heldByKey.computeIfAbsent(c.key, k -> new ArrayList<>(1)).add(h);
		heldByPath.computeIfAbsent(c.path, k -> new ArrayList<>(1)).add(h);
	}

	private void unhold(Held h) {
		held.remove(h.seq);
		drop(heldByKey, h.change.key, h);
		drop(heldByPath, h.change.path, h);
	}

	private static <K> void drop(java.util.Map<K, List<Held>> index, K k, Held h) {
		List<Held> list = index.get(k);
		if (list == null) return;
		list.remove(h);
		if (list.isEmpty()) index.remove(k);
	}

	/** A held change with this key and directory-ness. */
	private Held heldWithKey(Object key, boolean dir) {
		List<Held> list = heldByKey.get(key);
		if (list != null) {
			for (Held h : list)
				if (h.change.dir == dir) return h;
		}
		return null;
	}

	/** Adds held changes at {@code p}, beneath it, and on its ancestors to {@code into}. */
	private void heldAround(String p, java.util.Map<Long, Held> into) {
		addHeld(heldByPath.get(p), into);
		heldBelow(p, into);
		for (int at = p.lastIndexOf(java.io.File.separatorChar); at > 0; at = p
				.lastIndexOf(java.io.File.separatorChar, at - 1))
			addHeld(heldByPath.get(p.substring(0, at)), into);
	}

	private void heldBelow(String dir, java.util.Map<Long, Held> into) {
		for (List<Held> list : heldByPath
				.subMap(dir + java.io.File.separatorChar, dir + (char) (java.io.File.separatorChar + 1)).values())
			addHeld(list, into);
	}

	private static void addHeld(List<Held> list, java.util.Map<Long, Held> into) {
		if (list != null) {
			for (Held h : list)
				into.put(h.seq, h);
		}
	}

	private static boolean hasAncestorIn(String path, java.util.Set<String> paths) {
		for (int at = path.lastIndexOf(java.io.File.separatorChar); at > 0; at = path
				.lastIndexOf(java.io.File.separatorChar, at - 1))
			if (paths.contains(path.substring(0, at))) return true;
		return false;
	}

	/**
	 * Called periodically by a backend's loop: emits held deletions whose rename
	 * window has expired, oldest first.
	 */
	void tick() {
		List<Snapshot.Change> due = new ArrayList<>();
		synchronized (held) {
			long now = System.currentTimeMillis();
			while (!held.isEmpty() && now - held.firstEntry().getValue().since >= renameWindowMillis) {
				Held h = held.firstEntry().getValue();
				unhold(h);
				due.add(h.change);
			}
		}
		if (!due.isEmpty()) send(due);
	}

	private void dispatch(List<Snapshot.Change> changes) {
		send(pairAcrossBatches(changes));
	}

	private void send(List<Snapshot.Change> changes) {
		boolean files = options.contains(WatchingAttributes.FileName);
		boolean dirs = options.contains(WatchingAttributes.DirectoryName);
		boolean content = options.contains(WatchingAttributes.Size)
				|| options.contains(WatchingAttributes.ModifiedDate)
				|| options.contains(WatchingAttributes.Attributes);
		FileWatcher source = owner;
		for (Snapshot.Change c : changes) {
			if (!running) return; // stopped mid-dispatch: emit nothing more
			if (c.dir ? !dirs : !files) continue;
			FileEvent e;
			if (c.kind == 1)
				e = new FileEvent.Added(source, new File(c.path), c.dir);
			else if (c.kind == 2)
				e = new FileEvent.Deleted(source, new File(c.path), c.dir);
			else if (c.kind == 4)
				e = new FileEvent.Renamed(source, new File(c.oldPath), new File(c.path), c.dir);
			else if (content)
				e = new FileEvent.Changed(source, new File(c.path), c.dir);
			else
				continue; // content changes not requested
			for (FileEventsListener l : source.listeners) {
				try {
					e.dispatch(l);
				} catch (Throwable t) {
					lastError = t;
				}
			}
		}
	}

	/**
	 * Tries a preferred backend and falls back to polling if it cannot start.
	 * Events are reported with this watcher as their source.
	 */
	private static final class AutoFallback extends FileWatcher {
		private volatile FileWatcher inner;
		private volatile FileWatcher last;
		private final FileWatcher preferred;

		AutoFallback(File folder, FileWatcher preferred) {
			super(folder);
			this.preferred = preferred;
		}

		@Override
		public String getBackendName() {
			return inner == null ? preferred.getBackendName() : inner.getBackendName();
		}

		@Override
		boolean needsSnapshot() {
			return false;
		} // the active delegate owns the snapshot

		@Override
		protected void startWatching() throws IOException {
			FileWatcher[] order = { preferred, new PollingFileWatcher(getFolder()) };
			for (FileWatcher w : order) {
				w.setOptions(getOptions());
				w.latencyMillis = latencyMillis;
				w.pollIntervalMillis = pollIntervalMillis;
				w.owner = this;
				try {
					w.start();
					inner = w;
					return;
				} catch (IllegalStateException | LinkageError | UnsupportedOperationException e) {
					lastError = e; // try next
				}
			}
			throw new IOException("no watcher backend could start", lastError);
		}

		@Override
		protected void stopWatching() {
			FileWatcher w = inner;
			if (w == null) return; // already stopped
			w.stop();
			last = w; // keep the last delegate for diagnostics
			inner = null;
		}

		@Override
		public Throwable getLastError() {
			FileWatcher w = inner;
			if (w == null) w = last;
			Throwable t = w == null ? null : w.getLastError();
			return t != null ? t : lastError;
		}
	}

}
