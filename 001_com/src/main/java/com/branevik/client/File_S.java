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
}
