package com.branevik.test;

import java.util.Enumeration;
import java.util.Properties;

/** Values shared by the test drivers. */
public class Constants {

	/** Puts each {key} of config's string values into s, as they are (no encoding). */
	public static String replaceVariables(String s, Properties config) {
		Enumeration keys = config.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			if (config.get(key) instanceof String)
				s = s.replace("{" + key + "}", config.getProperty(key));
		}
		return s;
	}
}
