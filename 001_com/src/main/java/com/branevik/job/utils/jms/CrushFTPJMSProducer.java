/*
 * Base producer type holding the TaskTools; in this class every send variant and close does
 * nothing, so a plain instance discards whatever it is given.
 */
package com.branevik.job.utils.jms;

import com.branevik.job.utils.TaskTools;

import java.io.InputStream;
import java.util.Properties;

public class CrushFTPJMSProducer {
	public TaskTools task_tools = null;
	public CrushFTPJMSProducer(TaskTools task_tools) {
		this.task_tools = task_tools;
	}

	public void send(String outString) throws Exception{
		
	}
	public void sendBytes(byte[] outString) throws Exception{
		
	}
	public void sendBytes(InputStream in, Properties item) throws Exception {
		
	}
	public void close() throws Exception{
		
	}
}
