package branevik.handlers;

import java.net.Socket;

/**
 * Ends a session that has done nothing for timeout ms since start or its last
 * activity (user_info last_activity): it closes the socket and interrupts the
 * session's thread. die_now stops the watch.
 */
public class IdleMonitor implements Runnable {

	public volatile boolean die_now = false;

	Thread thread = null;
	SessionCrush session = null;
	long start = 0;
	long timeout = 0;
	Socket sock = null;

	public IdleMonitor(Thread thread, SessionCrush session, long start, long timeout, Socket sock) {
		this.thread = thread;
		this.session = session;
		this.start = start;
		this.timeout = timeout;
		this.sock = sock;
		Thread t = new Thread(this, "IdleMonitor:" + session.uiSG("user_number"));
		t.setDaemon(true);
		t.start();
	}

	public void run() {
		while (!die_now && session.not_done) {
			long last = Math.max(start, session.uiLG("last_activity"));
			if (timeout > 0 && System.currentTimeMillis() - last > timeout) {
				session.add_log("[" + session.uiSG("user_number") + ":" + session.uiSG("user_name") + ":" + session.uiSG("user_ip") + "] Idle for " + (timeout / 1000) + " seconds: disconnected.", "QUIT");
				session.not_done = false;
				try {
					if (sock != null)
						sock.close();
				} catch (Exception e) {
				}
				if (thread != null)
					thread.interrupt();
				break;
			}
			try {
				Thread.sleep(timeout <= 0 ? 1000 : Math.max(10, Math.min(1000, timeout / 4)));
			} catch (InterruptedException e) {
				break;
			}
		}
	}
}
