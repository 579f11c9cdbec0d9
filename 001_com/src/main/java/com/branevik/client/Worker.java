package com.branevik.client;

import java.io.IOException;
import java.util.Vector;

/* Thread pool: a job is handed to an idle worker thread, or a new one is started for it.
   Idle workers wait for the next job and end when none comes within idle_ms. */
public class Worker implements Runnable {

	public static Vector availableWorkers = new Vector();
	public static Vector busyWorkers = new Vector();
	public static long idle_ms = 60000;

	Runnable job = null;
	String name = null;
	Thread t = null;
	boolean dead = false;

	public static boolean startWorker(Runnable r) throws IOException {
		return startWorker(r, null);
	}

	public static boolean startWorker(Runnable r, String name) throws IOException {
		synchronized (availableWorkers) {
			while (availableWorkers.size() > 0) {
				Worker w = (Worker) availableWorkers.remove(availableWorkers.size() - 1);
				synchronized (w) {
					if (w.dead)
						continue;
					w.job = r;
					w.name = name;
					busyWorkers.addElement(w);
					w.notify();
					return true;
				}
			}
			Worker w = new Worker();
			w.job = r;
			w.name = name;
			w.t = new Thread(w);
			w.t.setDaemon(true);
			busyWorkers.addElement(w);
			try {
				w.t.start();
			} catch (Throwable e) {
				busyWorkers.remove(w);
				throw new IOException("Unable to start worker thread:" + e);
			}
			return true;
		}
	}

	public void run() {
		while (true) {
			Runnable r = null;
			synchronized (this) {
				r = job;
				job = null;
			}
			if (r != null) {
				t.setName(name == null ? "Worker:" + r.getClass().getName() : name);
				try {
					r.run();
				} catch (Throwable e) {
					Common.log("SERVER", 1, e);
				}
				t.setName("Worker:idle");
				Thread.interrupted();
			}
			synchronized (availableWorkers) {
				busyWorkers.remove(this);
				availableWorkers.addElement(this);
			}
			synchronized (this) {
				if (job == null) {
					try {
						wait(idle_ms);
					} catch (InterruptedException e) {
					}
				}
				if (job == null) {
					dead = true;
				}
			}
			if (dead) {
				synchronized (availableWorkers) {
					availableWorkers.remove(this);
				}
				return;
			}
		}
	}
}
