package com.branevik.client;

import java.io.File;

/* A file of the server's own (prefs, logs, stats, jobs): a java.io.File under its own name. */
public class File_S extends File {

	public File_S(String path) {
		super(path);
	}

	public File_S(File parent, String child) {
		super(parent, child);
	}

	public File_S(String parent, String child) {
		super(parent, child);
	}

	public File_S(File f) {
		super(f.getPath());
	}

	/** The folder's items as File_S, or null when it is no folder. */
	public File_S[] listFiles() {
		String[] names = list();
		if (names == null)
			return null;
		File_S[] f = new File_S[names.length];
		for (int x = 0; x < names.length; x++)
			f[x] = new File_S(this, names[x]);
		return f;
	}
}
