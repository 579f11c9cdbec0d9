/*
 * Runs a daemon thread that rescans the watched tree against the snapshot from start every poll
 * interval and dispatches the differences. stopWatching clears the flag, then interrupts and joins
 * the thread.
 */
package com.branevik.utils.watch;

import java.io.File;

/**
 * Universal fallback: rescans the folder against the snapshot on an interval.
 */
final class PollingFileWatcher extends FileWatcher {

    private volatile boolean active = false;
    private Thread thread;

    PollingFileWatcher(File folder) {
        super(folder);
    }

    @Override
    public String getBackendName() {
        return "polling";
    }

    @Override
    protected void startWatching() {
        active = true;
        thread = new Thread(this::loop, "FileWatcher polling " + getFolder());
        thread.setDaemon(true);
        thread.start();
    }

    private void loop() {
        while (active) {
            try {
                // Sleeps before each rescan, so the first rescan happens one interval after start.
                Thread.sleep(pollIntervalMillis);
            } catch (InterruptedException e) {
                return;
            }
            // Checks the flag again after waking, so a stop during the sleep causes no further
            // rescan.
            if (!active) return;
            try {
                rescan();
            } catch (Throwable t) {
                lastError = t; // keep polling; a transient error is recorded, not fatal
            }
        }
    }

    @Override
    protected void stopWatching() {
        active = false;
        if (thread != null) interruptAndJoin(thread);
        thread = null;
    }
}
