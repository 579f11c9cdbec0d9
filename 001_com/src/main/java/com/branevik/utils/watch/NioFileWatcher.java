package com.branevik.utils.watch;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Cross-platform watcher on java.nio.file. On Windows, a recursive watch uses
 * the JDK's FILE_TREE modifier (one registration for the whole subtree) when
 * available; the backend then reports {@code nio-tree}, otherwise {@code nio}.
 * Elsewhere it registers each directory and reconciles the event hints against
 * the snapshot; on overflow it rescans everything. Directories created at
 * runtime are registered; deleted ones are unregistered.
 */
final class NioFileWatcher extends FileWatcher {

	private static final WatchEvent.Kind<?>[] KINDS = {
			StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
			StandardWatchEventKinds.ENTRY_MODIFY };

	private WatchService ws;
	private boolean tree = false; // per-subtree registration in use (Windows)
	private final java.util.Map<WatchKey, Path> keys = new java.util.HashMap<>();
	private final java.util.Map<String, WatchKey> byPath = new java.util.HashMap<>();
	private Thread thread;
	private volatile boolean active = false;

	private WatchKey rootKey;
	private boolean rootGone = false; // watched folder gone, being followed
	private IOException goneError;

	NioFileWatcher(File folder) {
		super(folder);
	}

	@Override
	public String getBackendName() { return tree ? "nio-tree" : "nio"; }

	@Override
	protected void startWatching() throws IOException {
		ws = root.getFileSystem().newWatchService();
		rootGone = false;
		// Clear the previous session's folder-gone error, if it is still the last one.
		if (goneError != null && lastError == goneError) lastError = null;
		goneError = null;
		registerRoot();
		if (rootKey == null) { // we could not register the folder
			ws.close();
			keys.clear();
			byPath.clear();
			throw new IOException("cannot register " + root, lastError);
		}
		active = true;
		thread = new Thread(this::loop, "FileWatcher nio " + getFolder());
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Registers {@link #root}: per-subtree on Windows for a recursive watch,
	 * otherwise a per-directory registration of the whole tree.
	 */
	private void registerRoot() throws IOException {
		tree = false;
		rootKey = null;
		if (snapshot.isRecursive() && System.getProperty("os.name", "").toLowerCase().contains("win")) {
			try {
				WatchEvent.Modifier fileTree = (WatchEvent.Modifier) Class
						.forName("com.sun.nio.file.ExtendedWatchEventModifier").getField("FILE_TREE").get(null);
				WatchKey k = root.register(ws, KINDS, fileTree);
				keys.put(k, root);
				rootKey = k;
				tree = true;
			} catch (ReflectiveOperationException | UnsupportedOperationException | IllegalArgumentException e) {
				tree = false;
			}
		}
		if (!tree) {
			registerTree(root);
			rootKey = byPath.get(root.toString());
			// hold deletions briefly so moves that span batches pair into renames
			this.renameWindowMillis = System.getProperty("os.name", "").toLowerCase().contains("mac")
					? 4000L
					: 500L;
		}
	}

	/**
	 * Root vanished: drop watches and report its contents as deleted (once);
	 * re-register once the folder is back.
	 */
	private void followRoot() throws IOException {
		if (!rootGone) {
			rootGone = true;
			goneError = new IOException("watched folder is gone: " + root);
			lastError = goneError;
			for (WatchKey k : keys.keySet())
				k.cancel();
			keys.clear();
			byPath.clear();
			rescan(); // Deleted all
		}
		if (!Files.isDirectory(root)) return;
		registerRoot();
		if (rootKey != null && rootKey.isValid()) {
			rootGone = false;
			if (lastError == goneError) lastError = null;
			rescan(); // Added all
		}
	}

	/**
	 * Registers this directory and, when the snapshot is recursive, each of its
	 * subdirectories (symbolic links are not followed).
	 */
	private void registerTree(Path dir) {
		register(dir);
		if (!snapshot.isRecursive()) return;
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
			for (Path p : ds)
				if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) registerTree(p);
		} catch (IOException | RuntimeException e) {
			// best-effort: an unreadable subtree keeps what we already registered
		}
	}

	private void register(Path dir) {
		if (byPath.containsKey(dir.toString())) return;
		try {
			WatchKey k = dir.register(ws, KINDS);
			keys.put(k, dir);
			byPath.put(dir.toString(), k);
		} catch (IOException | RuntimeException e) {
			lastError = e; // a missing dir stays unwatched; recorded for diagnostics
		}
	}

	/** Cancels {@code dir}'s watch and every directory watch under it. */
	private void unregisterTree(String dir) {
		for (String p : new ArrayList<>(byPath.keySet())) {
			if (p.equals(dir) || p.startsWith(dir + java.io.File.separatorChar)) {
				WatchKey k = byPath.remove(p);
				keys.remove(k);
				k.cancel();
			}
		}
	}

	private void loop() {
		while (active) {
			try {
				WatchKey first = ws.poll(250, TimeUnit.MILLISECONDS);
				tick(); // emit held deletions whose rename window has expired
				if (first != null) batch(first);
				if (!active) return;
				if (rootKey == null || !rootKey.isValid()) followRoot();
			} catch (InterruptedException | ClosedWatchServiceException e) {
				return;
			} catch (Throwable t) {
				lastError = t;
			}
		}
	}

	private void batch(WatchKey first) throws InterruptedException {
		if (latencyMillis > 0) Thread.sleep(latencyMillis); // coalesce the surge
		Set<String> hints = new LinkedHashSet<>();
		boolean overflow = false;
		for (WatchKey k = first; k != null; k = ws.poll()) {
			Path dir = keys.get(k);
			for (WatchEvent<?> e : k.pollEvents()) {
				if (e.kind() == StandardWatchEventKinds.OVERFLOW) {
					overflow = true;
					continue;
				}
				if (dir != null) hints.add(dir.resolve((Path) e.context()).toString());
			}
			if (!k.reset() && dir != null) { // directory went away
				keys.remove(k);
				byPath.remove(dir.toString());
			}
		}
		if (!active) return; // stopped during the latency sleep: emit nothing
		if (overflow) {
			rescan(); // events were dropped: reconcile everything, and heal holes in per-directory watches
			if (!tree) refreshRegistrations();
		} else {
			List<Snapshot.Change> changes = changedAt(hints, false);
			if (!tree) follow(changes); // keep per-directory watches in step with the changes
		}
	}

	/**
	 * Keeps per-directory registrations in step with directories that were
	 * added, deleted or renamed.
	 */
	private void follow(List<Snapshot.Change> changes) {
		if (!snapshot.isRecursive()) return; // one level only: nothing under it
		for (Snapshot.Change c : changes) {
			if (!c.dir) continue;
			// kind 1 = added, 2 = deleted, 4 = renamed
			if (c.kind == 2) {
				unregisterTree(c.path);
			} else if (c.kind == 4) {
				unregisterTree(c.oldPath);
				registerTree(Paths.get(c.path));
			} else if (c.kind == 1) {
				registerTree(Paths.get(c.path));
			}
		}
	}

	/** Rebuilds the directory watches after an overflow. */
	private void refreshRegistrations() {
		if (!snapshot.isRecursive()) return; // one level only
		// drop watches on directories gone from the folder
		for (String p : new ArrayList<>(byPath.keySet())) {
			if (p.equals(root.toString())) continue; // the watched folder itself
			Snapshot.Meta m = snapshot.get(p);
			Snapshot.Meta now = snapshot.read(Paths.get(p));
			if (m == null || !m.dir || now == null || (m.key != null && !m.key.equals(now.key)))
				unregisterTree(p);
		}
		// place a watch on any directory not watched yet
		registerMissing(root);
	}

	/** Registers directories under dir that are not watched yet, level by level. */
	private void registerMissing(Path dir) {
		register(dir);
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
			for (Path p : ds) {
				Snapshot.Meta m = snapshot.get(p.toString());
				if (m != null && m.dir) {
					// put a full watch on an unwatched directory, else recurse into the
					// watched one
					if (!byPath.containsKey(p.toString()))
						registerTree(p);
					else
						registerMissing(p);
				}
			}
		} catch (IOException | RuntimeException e) {
			// best-effort
		}
	}

	@Override
	protected void stopWatching() {
		active = false;
		try {
			if (ws != null) ws.close();
		} catch (IOException e) {
			lastError = e;
		}
		if (thread != null) interruptAndJoin(thread);
		keys.clear();
		byPath.clear();
		rootKey = null;
	}
}
