/*
 * Maps file-name extensions to MIME types for FileTypeMap lookups. A static table built once from
 * the BUILT_IN lines is shared by all instances, and each instance also has its own added table,
 * filled from a file, a stream or strings passed to addMimeTypes. getContentType checks added
 * before the built-ins, so added entries override them for that instance only. Both "type ext ext"
 * lines and "type=... exts=..." lines are accepted. Extension matching is case-sensitive, which is
 * why upper-case spellings are listed separately, and an unknown or missing extension yields
 * application/octet-stream.
 */
package com.branevik.utils.activation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MimetypesFileTypeMap extends FileTypeMap {
	private static final String DEFAULT_TYPE = "application/octet-stream";

	/**
	 * Lines are parsed in order, so when an extension repeats, the later line wins; mpeg and mpg
	 * therefore map to video/mpeg, not audio/x-mpeg.
	 */
	private static final String[] BUILT_IN = {
			"text/html html htm HTML HTM",
			"text/plain txt text TXT TEXT",
			"image/gif gif GIF",
			"image/ief ief",
			"image/jpeg jpeg jpg jpe JPG",
			"image/tiff tiff tif",
			"image/png png PNG",
			"image/x-xwindowdump xwd",
			"application/postscript ai eps ps",
			"application/rtf rtf",
			"application/x-tex tex",
			"application/x-texinfo texinfo texi",
			"application/x-troff t tr roff",
			"audio/basic au",
			"audio/midi midi mid",
			"audio/x-aifc aifc",
			"audio/x-aiff aif aiff",
			"audio/x-mpeg mpeg mpg",
			"audio/x-wav wav",
			"video/mpeg mpeg mpg mpe",
			"video/quicktime qt mov",
			"video/x-msvideo avi"
	};

	private static final Map<String, String> builtIn = new HashMap<String, String>();

	/**
	 * Per-instance entries. The constructors fill this map, and afterwards it is read and written
	 * only inside synchronized methods.
	 */
	private final Map<String, String> added = new HashMap<String, String>();

	static {
		for (int x = 0; x < BUILT_IN.length; x++)
			parseLine(BUILT_IN[x], builtIn);
	}

	public MimetypesFileTypeMap() {
	}

	/** May throw IOException. */
	public MimetypesFileTypeMap(String mimeTypeFileName) throws IOException {
		InputStream in = new FileInputStream(mimeTypeFileName);
		try {
			parse(in, added);
		} finally {
			in.close();
		}
	}

	/** Ignores IOException. */
	public MimetypesFileTypeMap(InputStream is) {
		// A read error stops parsing partway, but lines parsed before it stay in added. The stream
		// is left open for the caller.
		try {
			parse(is, added);
		} catch (IOException e) {
			/* ignore */
		}
	}

	/** Ignores IOException. */
	public synchronized void addMimeTypes(String mimeTypes) {
		try {
			// The string is read as UTF-8 and may hold several lines, including backslash
			// continuations.
			parse(new ByteArrayInputStream(mimeTypes
					.getBytes(StandardCharsets.UTF_8)), added);
		} catch (IOException e) {
			/* ignore */
		}
	}

	@Override
	public String getContentType(File f) {
		return getContentType(f.getName());
	}

	@Override
	public synchronized String getContentType(String filename) {
		// Only the text after the last dot is looked up, so "a.tar.gz" uses "gz". "photo.JPG"
		// matches the built-in JPG entry, but "photo.Jpg" falls back to the default type.
		int dot = filename.lastIndexOf('.');

		// No dot?
		if (dot < 0)
			return DEFAULT_TYPE;

		String ext = filename.substring(dot + 1);

		// Nothing after the dot?
		if (ext.length() == 0)
			return DEFAULT_TYPE;

		// look first in added, then built-ins
		String type = added.get(ext);
		if (type == null)
			type = builtIn.get(ext);

		return (type != null) ? type : DEFAULT_TYPE;
	}

	/**
	 * Parse lines into Map, joining lines that end with a backslash
	 * 
	 * @throws IOException
	 */
	private static void parse(InputStream in, Map<String, String> into)
			throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in,
				StandardCharsets.UTF_8));
		String line;
		StringBuilder logical = null;

		while ((line = r.readLine()) != null) {
			// A trailing backslash joins this line to the next, with a space in place of the
			// backslash. For example, "text/x-a a \" followed by "b" becomes "text/x-a a  b".
			if (line.endsWith("\\")) {
				if (logical == null)
					logical = new StringBuilder();
				logical.append(line, 0, line.length() - 1).append(' ');
				continue;
			}

			if (logical != null) {
				logical.append(line);
				line = logical.toString();
				logical = null;
			}

			parseLine(line, into);
		}

		// A continuation left open on the last line is still parsed.
		if (logical != null)
			parseLine(logical.toString(), into);
	}

	/**
	 * Parse a mime.types / mimes.default line into Map
	 */
	private static void parseLine(String line, Map<String, String> into) {
		line = line.trim();

		// skip empty and comment lines
		if (line.length() == 0 || line.startsWith("#"))
			return;

		String type = null;
		List<String> exts = new ArrayList<String>();

		// An '=' anywhere past the first character selects the key=value form. Keys other than
		// type and exts are ignored, and a line with exts but no type adds nothing.
		if (line.indexOf('=') > 0) {
			// mime.types: type=type exts=ext,ext2,ext3
			List<String[]> pairs = pairs(line);

			for (int x = 0; x < pairs.size(); x++) {
				String[] kv = pairs.get(x);

				if (kv[0].equals("type"))
					type = kv[1];
				else if (kv[0].equals("exts")) {
					// "htm,,html" adds htm and html, and the empty piece is skipped.
					String[] e = kv[1].split(",");
					for (int y = 0; y < e.length; y++)
						if (e[y].trim().length() > 0)
							exts.add(e[y].trim());
				}
			}
		} else {
			// mimes.default: "type ext ext2 ext3"
			String[] tokens = line.split("[ \t]+");

			type = tokens[0];
			for (int x = 1; x < tokens.length; x++)
				exts.add(tokens[x]);
		}

		if (type == null)
			return;

		for (int x = 0; x < exts.size(); x++)
			into.put(exts.get(x), type);
	}

	/**
	 * Parse line into a List of String[] name,value pairs.
	 */
	private static List<String[]> pairs(String line) {
		List<String[]> out = new ArrayList<String[]>();
		int i = 0;
		int n = line.length();

		while (i < n) {
			// skip whitespace
			while (i < n && Character.isWhitespace(line.charAt(i)))
				i++;

			// name
			int start = i;

			while (i < n && line.charAt(i) != '='
					&& !Character.isWhitespace(line.charAt(i)))
				i++;

			String name = line.substring(start, i);
			String value;

			// '=' ?
			if (i < n && line.charAt(i) == '=') {
				// Inside quotes, a backslash keeps the next character literally. If the closing
				// quote is missing, the value runs to the end of the line.
				if (++i < n && line.charAt(i) == '"') {
					StringBuilder sb = new StringBuilder();
					i++;

					// read up to the closing '"'
					while (i < n && line.charAt(i) != '"') {
						if (line.charAt(i) == '\\' && i + 1 < n)
							i++;

						sb.append(line.charAt(i++));
					}

					i++;
					value = sb.toString();
				} else {
					start = i;

					while (i < n && !Character.isWhitespace(line.charAt(i)))
						i++;

					value = line.substring(start, i);
				}

				out.add(new String[] {
						name, value
				});
			} else {
				// A word with no '=' after it is dropped. An empty name can reach this branch only
				// at the end of the line.
				if (name.length() == 0)
					i++;
			}
		}

		return out;
	}
}
