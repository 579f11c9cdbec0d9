package com.branevik.client;

import java.io.File;

/* A file the server writes as a whole (XML objects): a java.io.File under its own name. */
public class File_B extends File {

	public File_B(String path) {
		super(path);
	}

	public File_B(File f) {
		super(f.getPath());
	}

	public File_B(File parent, String child) {
		super(parent, child);
	}
}
