/*
 * Base consumer type holding the TaskTools; in this class loadMessage returns null, and
 * consumeMessage and close do nothing.
 */
package com.branevik.job.utils.jms;

import com.branevik.job.utils.TaskTools;

import java.io.OutputStream;
import java.util.Properties;

public class CrushFTPJMSConsumer {
	public TaskTools task_tools = null;
	public CrushFTPJMSConsumer(TaskTools task_tools) {
		this.task_tools = task_tools;
	}

	public Properties loadMessage() throws Exception {
		return null;
	}

	public void consumeMessage(OutputStream fos) throws Exception {
		
	}
	public void close() throws Exception{
		
	}
}
