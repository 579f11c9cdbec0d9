package com.branevik.utils.activation;

import java.io.File;

/**
 * A <code>FileTypeMap</code> can be used to get the MIME type for a given file.
 */
public abstract class FileTypeMap {
	/**
	 * A static copy of the System default mapper
	 */
	private static FileTypeMap defaultMap = null;

	/**
	 * Returns the content type of the file designated by the argument.
	 */
	public abstract String getContentType(File f);

	/**
	 * Returns the content type of the file designated by the filename.
	 */
	public abstract String getContentType(String filename);

	/**
	 * Sets a system default file type map.
	 * 
	 * @param map
	 *            a FileTypeMap subclass.
	 */
	public static synchronized void setDefaultFileTypeMap(FileTypeMap map) {
		defaultMap = map;
	}

	/**
	 * Returns the default FileTypeMap.
	 */
	public static synchronized FileTypeMap getDefaultFileTypeMap() {
		if (defaultMap == null) {
			defaultMap = new MimetypesFileTypeMap();
		}

		return defaultMap;
	}
}
