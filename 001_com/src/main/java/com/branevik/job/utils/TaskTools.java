package com.branevik.job.utils;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * What a job task hands to the helpers it runs (mail, Kafka, JMS): its log,
 * its stop switch, its {variable} replacement over an item's properties, its
 * tally of the items it moved, and the settings its clients take.
 */
public class TaskTools {
	/** The lines the task has logged. */
	public final Vector log = new Vector();
	/** The items the task has handled, each with "status" success or failure. */
	public final Vector stats = new Vector();
	/** Set to stop the task at its next checkJobStatus. */
	public volatile boolean stop = false;

	public TaskTools() {
	}

	public void msg(String s) {
		log.addElement(s);
		Common.log("JOB", 1, s);
	}

	public void msg(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		msg(sw.toString());
	}

	/** Throws once the task was told to stop. */
	public void checkJobStatus() throws Exception {
		if (stop)
			throw new Exception("The job was stopped.");
	}

	/** Replaces each {key} with the item's value for key. */
	public String replace_vars_line(String s, Properties item) {
		return replace_vars(s, item, false);
	}

	/** As replace_vars_line, with the values URL-encoded so they stay one path element each. */
	public String replace_vars_path(String s, Properties item) {
		return replace_vars(s, item, true);
	}

	private String replace_vars(String s, Properties item, boolean path) {
		if (s == null)
			return "";
		if (item == null)
			return s;
		Enumeration keys = item.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object val = item.get(key);
			if (!(val instanceof String) || s.indexOf("{" + key + "}") < 0)
				continue;
			s = Common.replace_str(s, "{" + key + "}", path ? Common.url_encode((String) val) : (String) val);
		}
		return s;
	}

	/** Records an item the task handled, and whether it went through. */
	public void addStat(Properties item, boolean success) {
		Properties stat = new Properties();
		stat.putAll(item);
		stat.put("status", success ? "success" : "failure");
		stats.addElement(stat);
	}

	/** Hands the task's own settings to a client it opened for vrl. */
	public void setClientConfig(Properties prefs, GenericClient c, VRL vrl) {
		Enumeration keys = prefs.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			if (prefs.get(key) instanceof String)
				c.setConfig(key.toString(), prefs.get(key));
		}
	}
}
