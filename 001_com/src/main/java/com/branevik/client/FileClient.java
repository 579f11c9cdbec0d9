package com.branevik.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/* The client for file:// urls: local folders. Like the other clients it keeps the base of its url
   (file:///) and takes every path from the root, so the path /srv/data/a.txt is that local file. */
public class FileClient extends GenericClient {

	public FileClient(String url, String header, Vector log) {
		super(header, log);
		this.url = Common.getBaseUrl(VRL.fileFix(url));
		config.put("protocol", "FILE");
	}

	/** The local path of a client path. */
	String local(String path) {
		String base = new VRL(url).getPath();
		if (!base.endsWith("/"))
			base += "/";
		path = path.replace('\\', '/');
		return base + (path.startsWith("/") ? path.substring(1) : path);
	}

	public Properties stat(String path) throws Exception {
		File_U f = new File_U(local(path));
		if (!f.exists())
			return null;
		return stat(f);
	}

	Properties stat(File f) {
		Properties dir_item = new Properties();
		dir_item.put("name", f.getName().replaceAll("\r", "%0D").replaceAll("\n", "%0A"));
		String path = f.getPath().replace('\\', '/');
		if (f.isDirectory()) {
			if (!path.endsWith("/"))
				path += "/";
			dir_item.put("type", "DIR");
			dir_item.put("permissions", "drwxrwxrwx");
			dir_item.put("size", "1");
			if (config.getProperty("count_dir_items", "false").equals("true")) {
				String[] l = f.list();
				dir_item.put("size", "" + (l == null ? 0 : l.length));
			}
		} else {
			dir_item.put("type", "FILE");
			dir_item.put("permissions", "-rwxrwxrwx");
			dir_item.put("size", "" + f.length());
		}
		dir_item.put("url", "file://" + (path.startsWith("/") ? "" : "/") + path);
		dir_item.put("link", Files.isSymbolicLink(f.toPath()) ? "true" : "false");
		dir_item.put("num_items", "1");
		dir_item.put("owner", "user");
		dir_item.put("group", "group");
		dir_item.put("protocol", "file");
		dir_item.put("root_dir", Common.all_but_last(path));
		Date itemDate = new Date(f.lastModified());
		dir_item.put("modified", "" + itemDate.getTime());
		dir_item.put("month", months[Integer.parseInt(mm.format(itemDate))]);
		dir_item.put("day", dd.format(itemDate));
		String time_or_year = hhmm.format(itemDate);
		if (!yyyy.format(itemDate).equals(yyyy.format(new Date())) || System.getProperty("branevik.ls.year", "false").equals("true"))
			time_or_year = yyyy.format(itemDate);
		dir_item.put("time_or_year", time_or_year);
		return dir_item;
	}

	public Vector list(String path, Vector list) throws Exception {
		File_U dir = new File_U(local(path));
		File[] items = dir.isDirectory() ? dir.listFiles() : (dir.exists() ? new File[] { dir } : null);
		if (items == null)
			throw new Exception("The system cannot find the path specified:" + path);
		Arrays.sort(items);
		for (int x = 0; x < items.length; x++)
			list.addElement(stat(items[x]));
		return list;
	}

	protected InputStream download3(String path, long startPos, long endPos, boolean binary) throws Exception {
		FileInputStream fin = new FileInputStream(new File_U(local(path)));
		fin.getChannel().position(startPos > 0 ? startPos : 0);
		return getLimitedInputStream(fin, startPos > 0 ? startPos : 0, endPos);
	}

	protected OutputStream upload3(String path, long startPos, boolean truncate, boolean binary) throws Exception {
		FileChannel fc = FileChannel.open(new File_U(local(path)).toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
		if (startPos < 0)
			startPos = fc.size();
		if (truncate)
			fc.truncate(startPos);
		fc.position(startPos);
		return Channels.newOutputStream(fc);
	}

	public boolean delete(String path) {
		File_U f = new File_U(local(path));
		if (!f.exists())
			return false;
		if (f.isDirectory())
			Common.recurseDelete_U(f.getPath(), false);
		else
			f.delete();
		return !f.exists();
	}

	public boolean makedir(String path) {
		File_U f = new File_U(local(path));
		return f.mkdir() || f.isDirectory();
	}

	public boolean makedirs(String path) throws Exception {
		File_U f = new File_U(local(path));
		return f.mkdirs() || f.isDirectory();
	}

	public boolean rename(String rnfr, String rnto, boolean overwrite) {
		File_U src = new File_U(local(rnfr));
		File_U dst = new File_U(local(rnto));
		if (!src.exists() || dst.exists() && !overwrite)
			return false;
		try {
			Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			log(e);
		}
		return false;
	}

	public boolean mdtm(String path, long modified) throws Exception {
		return new File_U(local(path)).setLastModified(modified);
	}
}
