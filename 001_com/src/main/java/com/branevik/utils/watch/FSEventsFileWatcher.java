package com.branevik.utils.watch;

import java.io.File;
import java.io.IOException;

/**
 * macOS FSEvents backend. It needs the native FSEvents API, which this build does not reach: start
 * refuses with UnsupportedOperationException, and {@link FileWatcher#create(File)} then falls
 * back to polling.
 */
final class FSEventsFileWatcher extends FileWatcher {

	FSEventsFileWatcher(File folder) {
		super(folder);
	}

	@Override
	public String getBackendName() {
		return "fsevents";
	}

	@Override
	protected void startWatching() throws IOException {
		throw new UnsupportedOperationException("the FSEvents backend is not available on "
				+ System.getProperty("os.name") + " in this build");
	}

	@Override
	protected void stopWatching() {
		// nothing was started
	}
}
