package com.branevik.job;

import com.branevik.xml.XmlStreamHandler;

import branevik.handlers.Common;
import branevik.server.ServerStatus;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/** The job files (job.XML...) and the secrets in their tasks. */
public class JobFilesHandler {

	/** The object an XmlStreamHandler file holds, or null when there is no such file. */
	public static Object readXMLObject(String path) throws Exception {
		File f = new File(path);
		if (!f.exists())
			return null;
		return XmlStreamHandler.readXMLObject(f.toURI().toURL());
	}

	/**
	 * Encrypts (encrypt true) or decrypts the passwords of a task's remote
	 * locations: every value whose key ends with "password", in the tasks and
	 * the Properties and Vectors inside them. Stored passwords use the
	 * reversible DES form.
	 */
	public static void encryptDecryptRemoteLocations(Properties task, boolean encrypt) {
		Common common_code = ServerStatus.thisObj != null ? ServerStatus.thisObj.common_code : new Common();
		Enumeration keys = task.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object val = task.get(key);
			if (val instanceof Properties)
				encryptDecryptRemoteLocations((Properties) val, encrypt);
			else if (val instanceof Vector) {
				Vector v = (Vector) val;
				for (int x = 0; x < v.size(); x++) {
					if (v.elementAt(x) instanceof Properties)
						encryptDecryptRemoteLocations((Properties) v.elementAt(x), encrypt);
				}
			} else if (val instanceof String && key.toString().toLowerCase().endsWith("password") && !val.equals("")) {
				task.put(key, encrypt ? common_code.encode_pass((String) val, "DES") : common_code.decode_pass((String) val));
			}
		}
	}
}
