package branevik.handlers;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Checks the {@code max_time} of all watched sessions once per second from a single shared daemon thread.
 *
 * <p>An exception from one session's tick ends the watch of that session alone; the keeper thread and all
 * other sessions keep running.</p>
 */
public class SessionTimeKeeper implements Runnable {
	static final Set<SessionCrush> watched = ConcurrentHashMap.newKeySet();
	static final Object start_lock = new Object();
	static volatile Thread keeper = null;

	/**
	 * Adds a session to the watch list, starting the keeper thread if it is not running.
	 */
	public static void watch(SessionCrush session) {
		watched.add(session);
		Thread t = keeper;
		if (t != null && t.isAlive())
			return;
		synchronized (start_lock) {
			if (keeper == null || !keeper.isAlive()) {
				t = new Thread(new SessionTimeKeeper(), "Session max_time keeper");
				t.setDaemon(true);
				t.start();
				keeper = t;
			}
		}
	}

	/** Removes a session from the watch list. */
	public static void unwatch(SessionCrush session) {
		watched.remove(session);
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(1000);
				long now = System.currentTimeMillis();
				int count = 0;
				int closed = 0;
				for (SessionCrush session : watched) {
					try {
						if (session.maxTimeTick(now)) {
							count++;
							if (session.killer_closed_for > 0)
								closed++;
						}
					} catch (Throwable t) {
						// a bad session must never kill the keeper thread or the other sessions
						Log.log("SERVER", 1, t);
						session.maxTimeWatchEnded();
					}
				}
				Thread.currentThread().setName("Session max_time keeper: " + count + " watched, " + closed + " closed");
			} catch (Throwable t) {
			}
		}
	}
}
