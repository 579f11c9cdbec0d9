package com.branevik.job;

import java.util.Vector;

/**
 * The job engine's broker: it keeps the tasks that are running, so that a
 * stopping service can wait for them.
 */
public class JobBroker {

	public static boolean THIS_IS_JOB_BROKER = false;

	/** The tasks that are running now; a task adds itself when it starts and removes itself when it ends. */
	public static final Vector running_tasks = new Vector();

	public static Object task_bridge = null;

	public static int getRunningTaskSize() {
		return running_tasks.size();
	}
}
