package branevik.server.ssh;

import branevik.handlers.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/**
 * An executor for the ssh sessions. Every hand off goes to an idling worker when one is there and
 * the rest are started by one dedicated starter thread.
 */
public class SSHWorkerPool extends AbstractExecutorService {
	final String name;
	final int core;
	final long keep_alive_ms;
	// hand offs to a waiting worker, falls back to just queueing here
	final LinkedTransferQueue<Runnable> tasks = new LinkedTransferQueue<Runnable>();
	// tasks not yet taken by a worker
	final AtomicInteger queued = new AtomicInteger();
	// workers waiting for a task
	final AtomicInteger idle = new AtomicInteger();
	final AtomicInteger workers = new AtomicInteger();
	final AtomicInteger numbering = new AtomicInteger();
	final Set<Thread> threads = ConcurrentHashMap.newKeySet();
	final Set<Thread> waiting = ConcurrentHashMap.newKeySet();
	final Object terminated_lock = new Object();
	final Thread starter;
	volatile boolean shutdown = false;
	long last_start_failure_log = 0;

	public SSHWorkerPool(String name, int core, long keep_alive_ms) {
		this.name = name;
		this.core = core;
		this.keep_alive_ms = keep_alive_ms;
		for (int x = 0; x < core; x++)
			startWorker();
		starter = new Thread(new Runnable() {
			public void run() {
				startWhileNeeded();
			}
		}, name + "-starter");
		starter.setDaemon(true);
		starter.start();
	}

	public void execute(Runnable task) {
		if (task == null)
			throw new NullPointerException();
		if (shutdown)
			throw new RejectedExecutionException(name + " is shut down");
		queued.incrementAndGet();
		if (tasks.tryTransfer(task))
			return;
		tasks.offer(task);
		if (shutdown && tasks.remove(task)) {
			// a shutdown raced the hand off, nobody will take this task
			queued.decrementAndGet();
			throw new RejectedExecutionException(name + " is shut down");
		}
		LockSupport.unpark(starter);
	}

	void startWhileNeeded() {
		while (!shutdown) {
			try {
				LockSupport.parkNanos(50000000L); // 50 ms pace unless woken earlier
				while (!shutdown && queued.get() > idle.get())
					startWorker();
			} catch (Throwable t) {
				// a worker could not be started, log this at most once a minute
				if (System.currentTimeMillis() - last_start_failure_log > 60000) {
					last_start_failure_log = System.currentTimeMillis();
					Log.log("SSH_SERVER", 0, name + ": could not start a worker thread, " + queued.get() + " tasks waiting: " + t);
				}
			}
		}
	}

	void startWorker() {
		workers.incrementAndGet();
		idle.incrementAndGet(); // counted idle before it starts, so the starter won't start more than queued
		Thread t = new Thread(new Runnable() {
			public void run() {
				work();
			}
		}, name + "-" + numbering.incrementAndGet());
		t.setDaemon(true);
		threads.add(t); // shutdown now isn't going to miss a just started worker
		try {
			t.start();
		} catch (Throwable e) {
			threads.remove(t);
			workers.decrementAndGet();
			idle.decrementAndGet();
			throw e;
		}
	}

	void work() {
		Thread me = Thread.currentThread();
		boolean counted_out = false;
		try {
			while (true) {
				Runnable task = null;
				waiting.add(me);
				try {
					if (!shutdown)
						task = tasks.poll(keep_alive_ms, TimeUnit.MILLISECONDS);
					else
						task = tasks.poll(); // just drain what is left
				} catch (InterruptedException e) {
					// shutdown interrupts the waiters, just look for the next task
				} finally {
					waiting.remove(me);
				}
				if (task == null) {
					if (shutdown) {
						if (tasks.isEmpty())
							break;
						continue;
					}
					// let this worker go after an idle keep alive when there are more than the core
					int w = workers.get();
					if (w > core && workers.compareAndSet(w, w - 1)) {
						counted_out = true;
						break;
					}
					continue;
				}
				queued.decrementAndGet();
				idle.decrementAndGet();
				Thread.interrupted(); // clear an interrupt left over from before this task
				try {
					task.run();
				} catch (Throwable t) {
					Log.log("SSH_SERVER", 1, t);
				} finally {
					idle.incrementAndGet();
				}
			}
		} finally {
			threads.remove(me);
			idle.decrementAndGet();
			if (!counted_out)
				workers.decrementAndGet();
			LockSupport.unpark(starter);
			synchronized (terminated_lock) {
				terminated_lock.notifyAll();
			}
		}
	}

	public void shutdown() {
		shutdown = true;
		LockSupport.unpark(starter);
		for (Thread t : waiting)
			t.interrupt();
	}

	public List<Runnable> shutdownNow() {
		shutdown();
		List<Runnable> left = new ArrayList<Runnable>();
		tasks.drainTo(left);
		queued.addAndGet(-left.size());
		for (Thread t : threads)
			t.interrupt();
		return left;
	}

	public boolean isShutdown() {
		return shutdown;
	}

	public boolean isTerminated() {
		return shutdown && workers.get() == 0;
	}

	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		long end = System.nanoTime() + unit.toNanos(timeout);
		synchronized (terminated_lock) {
			while (!isTerminated()) {
				long left = end - System.nanoTime();
				if (left <= 0)
					return false;
				TimeUnit.NANOSECONDS.timedWait(terminated_lock, left);
			}
			return true;
		}
	}
}
