package com.branevik.client;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import net.nfs4.client.Nfs4AccessDeniedException;
import net.nfs4.client.Nfs4Client;
import net.nfs4.client.Nfs4Config;
import net.nfs4.client.Nfs4Connection;
import net.nfs4.client.Nfs4Credentials;
import net.nfs4.client.Nfs4FileExistsException;
import net.nfs4.client.Nfs4FileInfo;
import net.nfs4.client.Nfs4LockedException;
import net.nfs4.client.Nfs4Mount;
import net.nfs4.client.Nfs4NoSuchFileException;
import net.nfs4.client.Nfs4NotEmptyException;
import net.nfs4.client.Nfs4OutOfSpaceException;
import net.nfs4.client.Nfs4SessionExpiredException;
import net.nfs4.client.Nfs4StaleHandleException;
import net.nfs4.client.Nfs4WrongTypeException;
import net.nfs4.rpc.RpcConfig;
import net.nfs4.rpc.gss.GssConfig;
import net.nfs4.rpc.gss.GssService;
import net.nfs4.util.NfsLog;

public class NFSClient extends GenericClient {
	volatile Nfs4Client client = null;
	volatile Nfs4Connection connection = null;
	volatile Nfs4Mount mount = null;
	/** Serialises connect, disconnect and logout against one another. */
	Object connectLock = new Object();

	public NFSClient(String url, String header, Vector log) {
		super(header, log);
		fields = new String[] { "username", "password", "clientid", "uid", "gid", "gids", "security", "kerberos_principal", "kerberos_keytab", "service_principal", "id_domain", "count_dir_items", "checkEncryptedHeader", "timeout", "read_buffer_size", "write_buffer_size", "privileged_port", "slots" };

		if(url.indexOf("@\\")>=0)
			url = url.replace('\\', '/');

		if(url.toUpperCase().startsWith("NFS:/") && !url.toUpperCase().startsWith("NFS://"))
			url = "NFS://" + url.substring("NFS:/".length());
		this.url = url;

		config.put("protocol", "NFS");
	}

	public String simpleUrl(String url) {
		if(url.indexOf("@") >= 0)
			url = "NFS://" + url.substring(url.indexOf("@") + "@".length());
		return url;
	}

	public String login2(String user, String pass, String clientid) throws Exception {
		user = VRL.vrlDecode(user);
		pass = VRL.vrlDecode(pass);

		config.put("username", user);
		config.put("password", pass);
		if(clientid != null)
			config.put("clientid", clientid);

		try {
			config.put("logged_out", "false");
			connect();		// establishes the NFS connection and mounts the export
		}
		catch(Exception ex) {
			throw new Exception("login failed:" + ex);
		}

		return "";
	}

	/** Builds the NFSv4.1 session configuration from the VRL port and the
	 *  client config. */
	private Nfs4Config buildNfsConfig(int port) {
		Nfs4Config cfg = Nfs4Config.defaults();
		if(port > 0)
			cfg = cfg.port(port);
		RpcConfig rpc = RpcConfig.defaults();
		if(!config.getProperty("timeout", "").equals("")) {
			int t = Integer.parseInt(config.getProperty("timeout").trim());
			rpc = rpc.connectTimeoutMs(t).callTimeoutMs(t);
		}
		if(config.getProperty("privileged_port", "true").equals("false")) {
			// "true" (default) leaves the library's privileged port setting;
			// only "false" turns it off.
			rpc = rpc.privilegedPort(false);
		}
		cfg = cfg.rpc(rpc);
		if(!config.getProperty("read_buffer_size", "").equals(""))
			cfg = cfg.maxReadSize(Integer.parseInt(config.getProperty("read_buffer_size").trim()));
		if(!config.getProperty("write_buffer_size", "").equals(""))
			cfg = cfg.maxWriteSize(Integer.parseInt(config.getProperty("write_buffer_size").trim()));
		if(!config.getProperty("slots", "").equals(""))
			cfg = cfg.slotCount(Integer.parseInt(config.getProperty("slots").trim()));
		if(!config.getProperty("id_domain", "").equals(""))
			cfg = cfg.idDomain(config.getProperty("id_domain").trim());
		// include the url and user so different users get distinct owner ids
		cfg = cfg.clientOwnerId("BraneVik/" + simpleUrl(url) + "/" + config.getProperty("username", ""));
		return cfg;
	}

	/** AUTH_SYS by default: the local machine name plus a numeric uid and gid,
	 *  taken from the uid/gid settings or else from a numeric username/password.
	 *  "security=none" sends anonymous credentials; any security value starting
	 *  with krb5 authenticates with GSS/Kerberos. */
	private Nfs4Credentials buildCredentials() throws Exception {
		String security = config.getProperty("security", "sys").trim().toLowerCase();
		if(security.equals("none"))
			return Nfs4Credentials.anonymous();
		if(security.startsWith("krb5")) {
			GssConfig gss = GssConfig.defaults();
			String principal = config.getProperty("kerberos_principal", config.getProperty("username", "")).trim();
			String keytab = config.getProperty("kerberos_keytab", "").trim();
			if(!keytab.equals(""))
				gss = GssConfig.keytab(principal, keytab);
			else if(!principal.equals(""))
				gss = gss.withPrincipal(principal);
			String servicePrincipal = config.getProperty("service_principal", "").trim();
			if(servicePrincipal.equals(""))
				servicePrincipal = null;
			return Nfs4Credentials.gss(net.nfs4.rpc.gss.GssService.fromLabel(security), gss, servicePrincipal);
		}
		int uid = numeric(config.getProperty("uid", ""), numeric(config.getProperty("username", ""), 0));
		int gid = numeric(config.getProperty("gid", ""), numeric(config.getProperty("password", ""), uid));
		return Nfs4Credentials.sys(machineName(), uid, gid, parseGids(config.getProperty("gids", "")));
	}

	private static String machineName() {
		try {
			String host = java.net.InetAddress.getLocalHost().getHostName();
			return (host == null || host.equals("")) ? "branevik" : host;
		}
		catch(Exception ex) {
			return "branevik";
		}
	}

	private static int numeric(String raw, int defaultValue) {
		try {
			return Integer.parseInt(raw.trim());
		}
		catch(Exception ex) {
			return defaultValue;
		}
	}

	/** Parses space or comma separated supplementary group ids; non numeric
	 *  entries are logged and skipped. */
	private static int[] parseGids(String raw) {
		if(raw.trim().equals(""))
			return new int[0];
		String[] parts = raw.split("[ ,]+");
		java.util.Vector out = new java.util.Vector();
		for(int x = 0; x < parts.length; x++) {
			if(parts[x].trim().equals(""))
				continue;
			try {
				out.add(Integer.parseInt(parts[x].trim()));
			}
			catch(Exception ex) {
				Common.log("NFS_CLIENT", 1, "Ignoring non numeric NFS supplementary group:" + parts[x]);
			}
		}
		int[] gids = new int[out.size()];
		for(int x = 0; x < gids.length; x++)
			gids[x] = ((Integer)out.get(x)).intValue();
		return gids;
	}

	/** Hooks the nfs4 library's logging into BraneVik's logging; the sink is
	 *  installed once per JVM. The level comes from:<ul>
	 *  <li>system property {@code branevik.nfs.debug} when set - TRACE, DEBUG,
	 *  INFO, WARN, ERROR or OFF; an unrecognised value turns logging off;</li>
	 *  <li>otherwise the BraneVik "NFS_CLIENT" log setting: at level 2 the
	 *  library trace is on, else off.</li></ul>
	 *  Setting {@code branevik.nfs.debug.stdout} to "true" also prints the
	 *  library's output to the console. */
	private static boolean loggingInstalled = false;
	private static volatile int loggingEmitLevel = 1;
	static synchronized void configureLogging() {
		String requested = System.getProperty("branevik.nfs.debug");
		NfsLog.Level level;
		if(requested == null || requested.trim().length() == 0) {
			// fall back to the standard BraneVik logging setting, and emit under
			// that same level
			level = Common.log("NFS_CLIENT", 2, "") ? NfsLog.Level.TRACE : NfsLog.Level.OFF;
			loggingEmitLevel = 2;
		}
		else {
			level = NfsLog.parseLevel(requested, null);
			loggingEmitLevel = 1;
			if(level == null) {
				Common.log("NFS_CLIENT", 1, "Unrecognised branevik.nfs.debug value '" + requested + "'; NFS logging stays off. Use TRACE, DEBUG, INFO, WARN, ERROR or OFF.");
				level = NfsLog.Level.OFF;
			}
		}
		NfsLog.setLevel(level);
		if(level == NfsLog.Level.OFF || loggingInstalled)
			return;
		NfsLog.setSourceSink(new NfsLog.Sink() {
			public void accept(NfsLog.Level sinkLevel, String source, String message) {
				String tag = NfsLog.sideOf(source) == NfsLog.Side.SERVER ? "NFS_SERVER" : "NFS_CLIENT";
				Common.log(tag, loggingEmitLevel, "[" + sinkLevel + "] " + message);
				if(System.getProperty("branevik.nfs.debug.stdout", "false").equalsIgnoreCase("true"))
					System.out.println("[nfs4 " + sinkLevel + "] " + message);
			}
		});
		loggingInstalled = true;
	}

	private void connect() throws Exception {
		synchronized(connectLock) {
			configureLogging();
			checkNotLoggedOut();
			teardown();
			VRL u = new VRL(url);
			String host = u.getHost();
			boolean connected = false;
			try {
				client = new Nfs4Client(buildNfsConfig(u.getPort()));
				connection = client.connect(host, buildCredentials());
				mount = connection.mount("/");	// the export root; paths are resolved against this root handle
				Common.log("NFS_CLIENT", 2, "Mounted NFSv4.1 " + simpleUrl(url) + " session " + connection.sessionId() + ", lease " + connection.leaseSeconds() + "s, " + connection.foreChannel().maxRequests() + " slots");
				connected = true;
			}
			finally {
				if(!connected)
					teardown();
			}
		}
	}

	/** Rebuilds the connection, unless another thread has already replaced
	 *  the stale one with an open connection. */
	private void reconnect(Nfs4Connection stale) throws Exception {
		synchronized(connectLock) {
			// Another thread may already have rebuilt it while we waited.
			if(stale != null && connection != null && connection != stale && connection.isOpen())
				return;
			Common.log("NFS_CLIENT", 1, "Rebuilding the NFS connection to " + simpleUrl(url) + "; anything still open on the old one is finished.");
			teardown();
			connect();
		}
	}

	/** Marks the session as logged out, so later calls fail instead of
	 *  reconnecting, and closes the connection. */
	@Override
	public void logout() {
		try {
			super.logout();
		}
		catch(Exception ex) {
			log(ex);
		}
		config.put("logged_out", "true");
		teardown();
	}

	private void checkNotLoggedOut() throws Exception {
		if(config.getProperty("logged_out", "false").equals("true"))
			throw new Exception("Error: The NFS client session has already been closed. " + simpleUrl(url));
	}

	/** Closes the mount, connection and client, each on its own so one failure
	 *  does not stop the others, and clears them. */
	private void teardown() {
		synchronized(connectLock) {
			try { if(mount != null) mount.close(); } catch(Exception ex) {}
			try { if(connection != null) connection.close(); } catch(Exception ex) {}
			try { if(client != null) client.close(); } catch(Exception ex) {}
			mount = null;
			connection = null;
			client = null;
		}
	}

	/** Returns a mount on a usable connection, reconnecting first if there is
	 *  no mount or connection yet or the connection has been closed. */
	private Nfs4Mount getMount() throws Exception {
		synchronized(connectLock) {
			checkNotLoggedOut();
			if(mount == null || connection == null || !connection.isOpen())
				reconnect(connection);
			return mount;
		}
	}

	/** Runs operation against the current mount. If it fails because the
	 *  session is gone, reconnects and retries it once on a fresh mount. */
	private Object onMount(MountOp operation) throws Exception {
		Nfs4Mount current = getMount();
		Nfs4Connection beforeCall = current.connection();
		try {
			return operation.run(current);
		}
		catch(Exception ex) {
			if(!sessionIsGone(ex, beforeCall))
				throw ex;
			Common.log("NFS_CLIENT", 1, "NFS session or connection went away, reconnecting and retrying once:" + ex);
			reconnect(beforeCall);
			return operation.run(getMount());
		}
	}

	/** True only for failures that mean the NFS session itself is gone - an
	 *  expired session or a closed connection - and not ordinary conditions
	 *  like missing files, denied access or non-empty directories, which must
	 *  reach the caller unchanged. */
	private boolean sessionIsGone(Exception ex, Nfs4Connection beforeCall) {
		if(ex instanceof Nfs4NoSuchFileException)
			return false;
		if(ex instanceof Nfs4AccessDeniedException)
			return false;
		if(ex instanceof Nfs4FileExistsException)
			return false;
		if(ex instanceof Nfs4NotEmptyException)
			return false;
		if(ex instanceof Nfs4WrongTypeException)
			return false;
		if(ex instanceof Nfs4OutOfSpaceException)
			return false;
		if(ex instanceof Nfs4LockedException)
			return false;
		if(ex instanceof Nfs4StaleHandleException)
			return false;
		if(ex instanceof Nfs4SessionExpiredException)
			return true;
		// Anything else counts only if the connection it ran on is closed.
		if(beforeCall == null)
			return false;
		return !beforeCall.isOpen();
	}

	/** Reduces a VRL like "NFS://192.168.3.132/SSD/file.txt" to the path as
	 *  seen inside the export: "SSD/file.txt", "" for the export root. */
	private String pathIn(String nfsUrl) {
		String s = nfsUrl.replace('\\', '/');
		int scheme = s.indexOf("://");
		if(scheme >= 0)
			s = s.substring(scheme + "://".length());
		int slash = s.indexOf("/");
		if(slash < 0)
			return "";
		s = s.substring(slash + "/".length());
		while(s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	public Properties stat(String path) throws Exception {
		path = url + path.substring(1);
		final String nfsPath = pathIn(path);
		Nfs4FileInfo test = null;
		try {
			test = (Nfs4FileInfo)onMount(new MountOp() {
				public Object run(Nfs4Mount mount) throws Exception {
					return mount.stat(nfsPath);
				}
			});
		}
		catch(Nfs4NoSuchFileException ex) {
			Common.log("NFS_CLIENT", 2, "NFS stat: no such item:" + nfsPath);
		}
		catch(Nfs4WrongTypeException ex) {
			// not a directory along the path
			Common.log("NFS_CLIENT", 2, "NFS stat: not a directory along the path:" + nfsPath);
		}
		if(test == null && System.getProperty("branevik.isTestCall" + Thread.currentThread().getId(), "false").equals("true")) {
			throw new Exception("Item not found...");
		}
		if(test == null)
			return null;
		Properties stats = stat(test, path);
		return stats;
	}

	public Properties stat(Nfs4FileInfo test, String path) throws Exception {
		Properties dir_item = new Properties();
		String name = test.name();
		if (name.equals("")) {
			name = new VRL(path).getHost();
		}
		dir_item.put("name", name.replaceAll("\r", "%0D").replaceAll("\n", "%0A"));
		dir_item.put("size", "0");
		Common.log("NFS_CLIENT", 2, "List on " + path + "sub item name  : " + name + " is directory:  " + test.isDirectory());
		if (test.isDirectory()) {
			if (!path.endsWith("/"))
				path = path + "/";
			dir_item.put("type", "DIR");
			dir_item.put("permissions", "drwxrwxrwx");
			dir_item.put("size", "1");
			if (config.getProperty("count_dir_items", "false").equals("true")) {
				dir_item.put("size", "" + countChildren(pathIn(path)));
			}
		} else {
		    dir_item.put("type", "FILE");
		    dir_item.put("permissions", "-rwxrwxrwx");
		    dir_item.put("size", "" + getSize(test, path));
		}
	    dir_item.put("url", path);
	    dir_item.put("link", test.isSymbolicLink()?"true":"false");
	    dir_item.put("num_items", "1");
	    
	    dir_item.put("owner", test.owner() == null? "user" : test.owner());
	    dir_item.put("group", test.ownerGroup() == null? "group" : test.ownerGroup());
	    dir_item.put("protocol", "file");
	    dir_item.put("root_dir", Common.all_but_last(new VRL(dir_item.getProperty("url")).getPath()));
	    setFileDateInfo(test.modifiedMillis(), dir_item);
		return dir_item;
	}

	private long getSize(Nfs4FileInfo test, String path) {
		if(config.getProperty("checkEncryptedHeader", "false").equals("true"))
			return Common.getFileSize(path);
		else
			return test.size();
	}

	private int countChildren(final String nfsPath) throws Exception {
		@SuppressWarnings("unchecked")
		List<Nfs4FileInfo> entries = (List<Nfs4FileInfo>)onMount(new MountOp() {
			public Object run(Nfs4Mount mount) throws Exception {
				return mount.list(nfsPath);
			}
		});
		int count = 0;
		for(int x = 0; x < entries.size(); x++) {
			if(!((Nfs4FileInfo)entries.get(x)).name().startsWith("."))
				count++;
		}
		return count;
	}

	public Vector list(String path, Vector list) throws Exception {
		if(!path.replace('\\', '/').endsWith("/"))
			path = path + "/";
		final String originalPath = path;
		path = url + path.substring(1);
		if(!path.endsWith("/"))
			path = path + "/";
		final String fullPath = path;
		final String nfsPath = pathIn(fullPath);

		Common.log("NFS_CLIENT", 2, "Getting list for:" + fullPath);

		@SuppressWarnings("unchecked")
		List<Nfs4FileInfo> entries = (List<Nfs4FileInfo>)onMount(new MountOp() {
			public Object run(Nfs4Mount mount) throws Exception {
				try {
					return mount.list(nfsPath);
				}
				catch(Nfs4WrongTypeException ex) {
					// The request may name a file rather than a directory.
					Vector self = new Vector();
					self.add(mount.stat(nfsPath));
					return self;
				}
			}
		});

		for (int x = 0; x < entries.size(); x++){
			Nfs4FileInfo test = (Nfs4FileInfo)entries.get(x);

			try {
				String tempName = test.name();

				Common.log("NFS_CLIENT", 2, "List on " + fullPath + "found name : " + tempName);

				// build the entry's full url from the requested path and the entry name
				String tempPath = url + (originalPath + tempName).substring(1);

				Common.log("NFS_CLIENT", 2, "List on " + fullPath + "found path : " + tempPath);

				Properties dir_item = stat(test, tempPath);

				if(dir_item.getProperty("type").equalsIgnoreCase("FILE")) {
					dir_item.put("size", "" + getSize(test, tempPath));
				}
				list.add(dir_item);
			}
			catch(Exception ex) {
				Common.log("NFS_CLIENT", 1, x + " of " + entries.size() + ":Invalid file, or dead alias:" + test.name());
				Common.log("NFS_CLIENT", 1, ex);
			}
		}

		return list;
	}

	private void setFileDateInfo(long modified, Properties dir_item) {
		java.util.Date itemDate = new java.util.Date(modified);
		
		dir_item.put("modified", "" + itemDate.getTime());
		dir_item.put("month", months[Integer.parseInt(mm.format(itemDate))]);
		dir_item.put("day", dd.format(itemDate));
		String time_or_year = hhmm.format(itemDate);
		if(!yyyy.format(itemDate).equals(yyyy.format(new java.util.Date())) || System.getProperty("branevik.ls.year", "false").equals("true")){
			time_or_year = yyyy.format(itemDate);
		}
		dir_item.put("time_or_year", time_or_year);
	}

	protected InputStream download3(String path, final long startPos, final long endPos, boolean binaryTransfer) throws Exception {
		path = url + path.substring(1);
		final String nfsPath = pathIn(path);

		Common.log("NFS_CLIENT", 2, "Downloading:" + path);

		InputStream fin = (InputStream)onMount(new MountOp() {
			public Object run(Nfs4Mount mount) throws Exception {
				return mount.read(nfsPath, startPos > 0L ? startPos : 0L);
			}
		});
		if (endPos > 0) {
			fin = this.getLimitedInputStream(fin, startPos, endPos);
		}
		in = fin;
		return in;
	}

	protected OutputStream upload3(String path, final long startPos, final boolean truncate, boolean binaryTransfer) throws Exception {
		path = url + path.substring(1);
		final String nfsPath = pathIn(path);

		Common.log("NFS_CLIENT", 2, "Uploading:" + path);

		OutputStream fout = (OutputStream)onMount(new MountOp() {
			public Object run(Nfs4Mount mount) throws Exception {
				return mount.write(nfsPath, startPos > 0L ? startPos : 0L, truncate, 0644);
			}
		});
		out = fout;
		return fout;
	}

	public boolean mdtm(String path, final long modified) throws Exception {
		path = url + path.substring(1);
		final String nfsPath = pathIn(path);
		onMount(new MountOp() {
			public Object run(Nfs4Mount mount) throws Exception {
				mount.setTimes(nfsPath, modified, -1L);
				return null;
			}
		});
		return true;
	}

	public boolean rename(String rnfr, String rnto, boolean doOverwrite) {
		rnfr = url + rnfr.substring(1);
		rnto = url + rnto.substring(1);

		try {
			final String src = pathIn(rnfr);
			final String dst = pathIn(rnto);

			if(!doOverwrite) {
				Boolean taken = (Boolean)onMount(new MountOp() {
					public Object run(Nfs4Mount mount) throws Exception {
						return mount.exists(dst);
					}
				});
				if(taken)
					return false;
			}

			Boolean done = (Boolean)onMount(new MountOp() {
				public Object run(Nfs4Mount mount) throws Exception {
					try {
						mount.rename(src, dst);
					}
					catch(Exception errEx) {
						// the rename may have been applied even though an error came back
						if(!mount.exists(src) && mount.exists(dst))
							return Boolean.TRUE;
						throw errEx;
					}
					return Boolean.TRUE;
				}
			});
			return done.booleanValue();
		}
		catch(Exception ex) {
			log(ex);
		}
		return false;
	}

	public boolean delete(String path) {
		path = url + path.substring(1);
		try {
			final String nfsPath = pathIn(path);
			onMount(new MountOp() {
				public Object run(Nfs4Mount mount) throws Exception {
					if(mount.isDirectory(nfsPath))
						mount.deleteRecursive(nfsPath);
					else
						mount.delete(nfsPath);
					return null;
				}
			});
			return true;
		}
		catch(Exception ex1) {
			Exception ex = ex1;
			if(ex instanceof Nfs4NoSuchFileException)
				ex = new Exception("The system cannot find the file specified:" + path, ex);
			if(("" + ex).indexOf("find the file")<0)
				log(ex);
		}
		return false;
	}

	public boolean makedir(String path) {
		path = url + path.substring(1);
		try {
			final String nfsPath = pathIn(path);
			onMount(new MountOp() {
				public Object run(Nfs4Mount mount) throws Exception {
					try {
						mount.mkdir(nfsPath);
					}
					catch(Nfs4FileExistsException ex) {
						Common.log("NFS_CLIENT", 2, ex);
					}
					return null;
				}
			});
			return true;
		}
		catch(Exception ex) {
			log(ex);
		}
		return false;
	}

	public boolean makedirs(String path) throws Exception {
		path = url + path.substring(1);
		final String nfsPath = pathIn(path);
		if(nfsPath.equals(""))
			return true;
		try {
			onMount(new MountOp() {
				public Object run(Nfs4Mount mount) throws Exception {
					mount.mkdirs(nfsPath);
					return null;
				}
			});
			return true;
		}
		catch(Exception ex) {
			log(ex);
		}
		return false;
	}

	/** Operation run against the current mount; see {@link #onMount(MountOp)}. */
	private interface MountOp {
		Object run(Nfs4Mount mount) throws Exception;
	}
}
