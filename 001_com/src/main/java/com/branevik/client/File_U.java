package com.branevik.client;

import java.io.File;

/* A file in a user's folders (VFS items): a java.io.File under its own name. */
public class File_U extends File {

	public File_U(String path) {
		super(path);
	}

	public File_U(File f) {
		super(f.getPath());
	}

	public File_U(File parent, String child) {
		super(parent, child);
	}
}
