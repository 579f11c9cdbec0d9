package com.branevik.client;

import java.util.Properties;

/* A job for Worker.startWorker that carries named values (such as its session) while it runs;
   subclasses override run(). */
public abstract class WRunnable extends Properties implements Runnable {

	public abstract void run();
}
