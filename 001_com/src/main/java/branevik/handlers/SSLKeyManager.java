package branevik.handlers;

import com.branevik.client.Common;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Keystores held in memory: a local keystore file is read (again when it
 * changes) into Common.System2 under "branevik.keystores." + its upper-case path, where the
 * TLS code looks for it.
 */
public class SSLKeyManager {

	/** Loads the keystore at path into memory and returns the name to use for it ("builtin" when none is set). */
	public static String loadKeyStoreToMemory(String path) {
		if (path == null || path.trim().equals("") || path.equalsIgnoreCase("builtin"))
			return "builtin";
		String key = "branevik.keystores." + path.toUpperCase().replace('\\', '/');
		File f = new File(path);
		Properties held = (Properties) Common.System2.get(key);
		if (f.isFile() && (held == null || !held.getProperty("modified", "").equals("" + f.lastModified()))) {
			try {
				Properties p = new Properties();
				p.put("bytes", Files.readAllBytes(f.toPath()));
				p.put("modified", "" + f.lastModified());
				Common.System2.put(key, p);
			} catch (Exception e) {
				Log.log("SERVER", 0, "Could not read keystore " + path + ": " + e);
			}
		}
		return path;
	}
}
