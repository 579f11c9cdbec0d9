package branevik.server.http3;

import com.branevik.client.Common;
import com.branevik.client.Worker;

import branevik.handlers.Log;
import branevik.server.ServerStatus;
import branevik.server.daemon.GenericServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/** Connects the server's HTTPS ports to the HTTP/3 bridge: decides per port whether HTTP/3
 * may run, and starts, stops and restarts the port's bridge accordingly.
 *
 * <p>portStarted() and portStopped() follow the port's life cycle, reconcile() re-checks a
 * running port at most once per RECONCILE_MS. A failed or crashed bridge leaves the port
 * serving over TCP; its start is retried at most once per START_RETRY_MS.</p> */
public class Http3Ports {
	/** Delay before another start attempt after a failed one. */
	static final long START_RETRY_MS = 60 * 1000L;

	/** Minimum interval between two reconcile() checks of one port. */
	static final long RECONCILE_MS = 5 * 1000L;

	private static final Object lock = new Object();
	private static final Hashtable owners = new Hashtable(); /** [GenericServer, PortState] */
	private static final Hashtable proxies = new Hashtable(); /** [UDP bind key, PortState], the ports that own a working bridge */
	/** UDP bind keys with a working bridge, kept for advertise() */
	private static final ConcurrentHashMap running_keys = new ConcurrentHashMap();
	/** key material per port instance */
	private static final WeakHashMap key_material = new WeakHashMap(); /** [GenericServer, Http3KeyMaterial] */
	/** Local ports of the running bridges' upstream connections. */
	private static final ConcurrentHashMap upstream_ports = new ConcurrentHashMap(); /** [Integer(port), open connections] */
	/** "source>destination" keys of the open upstream connections */
	private static final ConcurrentHashMap trusted_pairs = new ConcurrentHashMap();
	private static final Hashtable logged_once = new Hashtable(); /** [subject, last message] */
	
	/** Per-port state - only created for ports with allowed HTTP/3. */
	private static class PortState {
		final GenericServer owner;
		          String bind_key = null; /** "ip:port" of the UDP bind, "*" for a wildcard ip */
		          String bind_ip = null; /** null for a wildcard listen_ip - the bridge's any-local bind */
		          int udp_port = 0;
		          int generation = 0; /** bumped when the port stops, so a running start worker notices it lost its port */
		          boolean stopped = false;
		          boolean starting = false; /** one start worker at a time */
		          Object proxy = null; /** the Http3PortBridge handle */
		          UpstreamPorts upstream = null; /** this bridge's upstream connections */
		          long started_at = 0; /** when the running bridge started */
		          long next_attempt = 0; /** earliest time of the next start attempt */
		          String last_error = null;
		          boolean replaced_logged = false; /** replaced-instance log emitted once per instance - its checks keep running */
		          String pending_stop = null; /** a stop reason seen once; the bridge is stopped only when the next check reports it again */
		          volatile long last_check = 0; /** the reconcile() rate limit */
		          PortState(GenericServer owner) { this.owner = owner; }
	}
	
	/** The upstream connections of one bridge, counted per local port, with their trusted
	 * pairs. retire() drops them all once the bridge is gone; afterwards nothing is
	 * registered anymore. */
	static class UpstreamPorts {
		private final Hashtable open = new Hashtable(); /** [Integer(port), reference count] */
		private final Hashtable pairs = new Hashtable(); /** [Integer(port), its registered "source>destination" trusted pair] */
		private boolean retired = false;
		/** Counts a connection being opened from the given local port. */
		synchronized void opening(int port) {
			if (retired) return;
			Integer key = Integer.valueOf(port);
			Integer n = (Integer) open.get(key);
			open.put(key, n == null ? Integer.valueOf(1) : Integer.valueOf(n.intValue() + 1));
			countUpstream(key, 1);
		}
		/** Registers the connection's source>destination pair as trusted. */
		synchronized void connected(int port, String pair) {
			if (retired) return;
			Integer key = Integer.valueOf(port);
			if (!open.containsKey(key)) return;
			Object old = pairs.put(key, pair);
			if (old != null) { // a port reused by a new connection replaces its old pair
				trusted_pairs.remove(old);
			}
			trusted_pairs.put(pair, Boolean.TRUE);
		}
		synchronized void closed(int port) {
			if (retired) return;
			Integer key = Integer.valueOf(port);
			Object pair = pairs.remove(key);
			if (pair != null) trusted_pairs.remove(pair);
			Integer n = (Integer) open.get(key);
			if (n == null) return; // a double close() is harmless
			if (n.intValue() <= 1) open.remove(key); else open.put(key, Integer.valueOf(n.intValue() - 1));
			countUpstream(key, -1);
		}
		synchronized void retire() {
			if (retired) return;
			retired = true;
			Enumeration pair_list = pairs.elements();
			while (pair_list.hasMoreElements()) trusted_pairs.remove(pair_list.nextElement());
			pairs.clear();
			Enumeration keys = open.keys();
			while (keys.hasMoreElements()) {
				Integer key = (Integer) keys.nextElement();
				countUpstream(key, -((Integer) open.get(key)).intValue());
			}
			open.clear();
		}
	}
	
	private static void countUpstream(Integer port, int delta) {
		synchronized (upstream_ports) {
			Integer n = (Integer) upstream_ports.get(port);
			int count = (n == null ? 0 : n.intValue()) + delta;
			if (count > 0) upstream_ports.put(port, Integer.valueOf(count)); else upstream_ports.remove(port);
		}
	}
	
	/** Whether HTTP/3 may be used for this port. */
	public static boolean allowed(Properties server_item) {
		if (server_item == null) return false;
		if (!server_item.getProperty("http3_allowed", "false").equalsIgnoreCase("true")) return false;
		if (!server_item.getProperty("serverType", "").equalsIgnoreCase("HTTPS")) return false;
		if (server_item.getProperty("enabled", "true").equals("false")) return false;
		if (Common.dmz_mode) return false; // dmz does not start a bridge
		return ServerStatus.BG("v12_beta");
	}
	
	/** Why this port cannot run a bridge, null if it can. */
	private static String refusal(Properties server_item) {
		if (server_item.getProperty("proxy_header", "false").equals("true") || server_item.getProperty("proxy_header_v2", "false").equals("true")) {
			return "the port expects a PROXY protocol header first, and the HTTP/3 proxy cannot send one on each of its pooled upstream connections";
		}
		// the port's own client certificate setting overrides the global one
		boolean needClientAuth = ServerStatus.BG("needClientAuth");
		if (!server_item.getProperty("needClientAuth", "false").equals("false")) needClientAuth = server_item.getProperty("needClientAuth", "").equals("true");
		if (needClientAuth) {
			return "the port requires client certificates, and those cannot be relayed through the HTTP/3 proxy";
		}
		String keystore = ServerStatus.SG("cert_path");
		if (!server_item.getProperty("customKeystore", "").equals("")) keystore = server_item.getProperty("customKeystore");
		if (ServerStatus.BG("fips140") || "PKCS11".equalsIgnoreCase(keystore)) {
			return "with FIPS 140 or a PKCS11 keystore the port's private key cannot be exported to the HTTP/3 proxy";
		}
		return null;
	}
	
	/** Whether HTTP/3 should be advertised for this port: true while HTTP/3 is enabled for it
	 * and the given port currently has a running bridge. */
	public static boolean advertise(Properties server_item, int port) {
		try {
			if (running_keys.isEmpty() || server_item == null) return false; // no bridge runs
			String ip = server_item.getProperty("ip", "lookup").trim();
			if (!running_keys.containsKey((wildcard(ip) ? "*" : ip) + ":" + port)) return false;
			return allowed(server_item);
		} catch (Throwable t) {
			return false; // never throws
		}
	}
	
	/** Whether the socket comes from a local port that a running bridge uses for its
	 * upstream connections. */
	public static boolean isProxyUpstream(Socket sock) {
		if (sock == null || upstream_ports.isEmpty()) return false;
		try {
			if (!upstream_ports.containsKey(Integer.valueOf(sock.getPort()))) return false;
			// only a local peer can be the proxy
			InetAddress peer = sock.getInetAddress();
			return peer != null && (peer.isLoopbackAddress() || peer.equals(sock.getLocalAddress()));
		} catch (Throwable t) {
			return false; // never a proxy accept - the connection gets no privilege
		}
	}
	
	/** Whether the socket's exact source and destination match an upstream connection that a
	 * running bridge registered. */
	public static boolean isTrustedProxyConnection(Socket sock) {
		if (sock == null || trusted_pairs.isEmpty()) return false;
		try {
			// direction-sensitive: "source>destination"
			InetAddress peer = sock.getInetAddress();
			InetAddress local = sock.getLocalAddress();
			if (peer == null || local == null) return false;
			if (!peer.isLoopbackAddress() && !peer.equals(local)) return false; // only a local peer can be the proxy
			return trusted_pairs.containsKey(pair(peer, sock.getPort(), local, sock.getLocalPort()));
		} catch (Throwable t) {
			return false; // never a proxy accept - the connection gets no privilege
		}
	}
	
	/** Direction-sensitive connection key, the proxy's end first. */
	static String pair(InetAddress proxy_ip, int proxy_port, InetAddress gateway_ip, int gateway_port) {
		return proxy_ip.getHostAddress() + ":" + proxy_port + ">" + gateway_ip.getHostAddress() + ":" + gateway_port;
	}
	
	/** Called when a port has started: starts its bridge if HTTP/3 is allowed for it. */
	public static void portStarted(GenericServer owner) {
		if (owner == null) return;
		try {
			// a bridge another instance still runs on this bind key is stopped
			if (!proxies.isEmpty()) stopStale(owner, bindKey(owner));
			if (!allowed(owner.server_item)) return;
			PortState state = null;
			synchronized (lock) {
				state = (PortState) owners.get(owner);
				if (state == null) { state = new PortState(owner); owners.put(owner, state); }
				if (state.proxy != null) stopProxy(state, "the port restarted");
				state.stopped = false;
				capture(state);
				state.next_attempt = 0;
				state.last_error = null;
				state.last_check = System.currentTimeMillis();
			}
			maybeStart(state);
		} catch (Throwable t) {
			log(1, "HTTP/3 could not be started for port " + owner.listen_ip + ":" + owner.listen_port + ": " + t);
		}
	}
	
	/** Called when a port stops: stops its bridge. */
	public static void portStopped(GenericServer owner) {
		// owners only holds allowed() ports, so most ports return here without taking the lock
		if (owner == null || owners.isEmpty()) return;
		try {
			synchronized (lock) {
				PortState state = (PortState) owners.get(owner);
				if (state == null) return; // never allowed or already removed
				state.generation++; // cancels a start worker still running
				state.stopped = true;
				stopProxy(state, "the port stopped");
				// while a start worker runs the state stays; the worker removes it when done
				if (!state.starting) owners.remove(owner);
			}
		} catch (Throwable t) {
			log(1, "HTTP/3 could not be stopped cleanly for port " + owner.listen_ip + ":" + owner.listen_port + ": " + t);
		}
	}
	
	/** Per-port check, rate limited to once per RECONCILE_MS: starts, stops or restarts the
	 * port's bridge to match its current settings. Never throws. */
	public static void reconcile(GenericServer owner) {
		if (owner == null) return;
		try {
			PortState state = (PortState) owners.get(owner);
			if (state == null) {
				// a port that allowed HTTP/3 only after it started gets its state here
				if (!allowed(owner.server_item) || !owner.socket_created || owner.die_now.length() > 0) return;
				synchronized (lock) {
					state = (PortState) owners.get(owner);
					if (state == null) { state = new PortState(owner); capture(state); owners.put(owner, state); }
				}
			}
			long now = System.currentTimeMillis();
			if (now - state.last_check < RECONCILE_MS) return;
			state.last_check = now;
			boolean start = false;
			synchronized (lock) {
				if (owners.get(owner) != state || state.stopped) return; // stopped meanwhile
				String why_not = whyNot(state);
				if (why_not == null) state.pending_stop = null;
				if (state.proxy != null && why_not != null) {
					boolean from_port = state.stopped || !owner.socket_created || owner.die_now.length() > 0 || ServerStatus.thisObj == null || !ServerStatus.thisObj.main_servers.contains(owner);
					if (!from_port && !why_not.equals(state.pending_stop)) {
						// a settings reason must be seen twice in a row; the next check comes a second later
						state.pending_stop = why_not;
						state.last_check = now - RECONCILE_MS + 1000;
						return;
					}
					state.pending_stop = null;
					stopProxy(state, why_not);
					state.next_attempt = 0;
					state.last_error = null;
				} else if (state.proxy != null && !running(state.proxy)) {
					stopProxy(state, "the proxy stopped unexpectedly, restarting it");
					state.next_attempt = state.started_at + START_RETRY_MS; // no restart sooner than START_RETRY_MS after the last start
					start = true;
				} else if (state.proxy == null) {
					start = why_not == null;
				}
				if (state.proxy == null && !state.starting && !allowed(owner.server_item)) owners.remove(owner);
			}
			if (start) maybeStart(state);
		} catch (Throwable t) {
			// the port keeps serving over TCP
			log(1, "HTTP/3 check failed for port " + owner.listen_ip + ":" + owner.listen_port + ": " + t);
		}
	}
	
	/** Hands the bridge start to a worker thread, unless one is running already, a bridge is
	 * up, the retry delay is pending or the port refuses. */
	private static void maybeStart(PortState state) {
		final int generation;
		boolean started = false;
		String error = "no worker thread was available";
		synchronized (lock) {
			if (state.starting || state.proxy != null || owners.get(state.owner) != state) return;
			if (System.currentTimeMillis() < state.next_attempt) return;
			if (whyNot(state) != null) return;
			state.starting = true; // exactly one start worker per port at a time
			generation = state.generation;
		}
		try {
			started = Worker.startWorker(new Runnable() { public void run() { runStart(state, generation); } }, "HTTP3 start " + state.bind_key);
		} catch (Throwable t) {
			error = t.toString();
		} finally {
			if (!started) {
				synchronized (lock) {
					state.starting = false;
					state.next_attempt = System.currentTimeMillis() + START_RETRY_MS;
				}
				log(1, "HTTP/3 start for UDP " + state.bind_key + " is put off for a minute: " + error);
			}
		}
	}
	
	/** Starts the port's bridge. The outcome is committed only while the generation is still
	 * current. */
	private static void runStart(PortState state, int generation) {
		Object proxy = null;
		UpstreamPorts upstream = null;
		String error = null;
		boolean again = false;
		GenericServer owner = state.owner;
		try {
			if (!bridgeReady()) return; // bridgeReady() logs the reason once
			String bind_key = null;
			String bind_ip = null;
			int udp_port = 0;
			synchronized (lock) {
				if (!current(state, generation) || whyNot(state) != null) return;
				bind_key = state.bind_key;
				bind_ip = state.bind_ip;
				udp_port = state.udp_port;
			}
			Http3KeyMaterial keys = null;
			synchronized (lock) {
				keys = (Http3KeyMaterial) key_material.get(owner);
			}
			if (keys == null) {
				keys = Http3KeyMaterial.load(owner.server_item);
				synchronized (lock) { key_material.put(owner, keys); }
			}
			InetSocketAddress listen = (bind_ip == null) ? new InetSocketAddress(udp_port) : new InetSocketAddress(InetAddress.getByName(bind_ip), udp_port);
			String upstream_url = "https://" + upstreamHost(listen) + ":" + udp_port;
			synchronized (lock) {
				// the port may have stopped or changed while the keys were loading
				if (!current(state, generation) || whyNot(state) != null) return;
				stopStale(owner, bind_key);
				upstream = new UpstreamPorts();
				proxy = Http3PortBridge.start(owner, "HTTPS:" + bind_key, listen, upstream_url, keys.chain, keys.key, upstream);
				state.proxy = proxy;
				state.upstream = upstream;
				proxies.put(bind_key, state);
				state.started_at = System.currentTimeMillis();
				running_keys.put(bind_key, Boolean.TRUE);
				proxy = null; // the state owns the bridge from here
				upstream = null;
				state.last_error = null;
				log(0, "HTTP/3 listening on UDP " + bind_key + " for port " + owner.listen_ip + ":" + owner.listen_port + ", forwarding to " + upstream_url + " with the certificate from " + keys.source + ".");
			}
		} catch (LinkageError e) {
			bridgeUnavailable(e);
			return;
		} catch (Throwable t) {
			error = t.toString();
		} finally {
			// a bridge that started but was not handed to the state is shut down
			if (proxy != null) close(proxy);
			if (upstream != null) upstream.retire();
			synchronized (lock) {
				state.starting = false;
				if (error != null && current(state, generation)) {
					state.next_attempt = System.currentTimeMillis() + START_RETRY_MS;
					if (!error.equals(state.last_error)) log(0, "HTTP/3 could not start on UDP " + state.bind_key + " for port " + owner.listen_ip + ":" + owner.listen_port + " (retrying at most once a minute): " + error); else log(2, "HTTP/3 still cannot start on UDP " + state.bind_key + ": " + error);
					state.last_error = error;
				}
				if (state.stopped) {
					// the port went away during the start
					if (owners.get(owner) == state && state.proxy == null) owners.remove(owner);
				} else {
					again = state.generation != generation; // the port restarted while this worker was running
				}
			}
			if (again) maybeStart(state);
		}
	}
	
	/** Whether the worker still owns the port instance it started for. */
	private static boolean current(PortState state, int generation) {
		return owners.get(state.owner) == state && state.generation == generation && !state.stopped;
	}
	
	/** Why the port must not run a bridge now, null if it may. */
	private static String whyNot(PortState state) {
		GenericServer owner = state.owner;
		Properties server_item = owner.server_item;
		if (state.stopped || !owner.socket_created || owner.die_now.length() > 0) return "the port is stopping";
		if (!allowed(server_item)) return "HTTP/3 is no longer enabled for it (v12_beta and the port's http3_allowed)";
		String refused = refusal(server_item);
		if (refused != null) {
			// logged once per distinct reason
			logOnce("refused:" + state.bind_key, 0, "HTTP/3 is enabled on port " + owner.listen_ip + ":" + owner.listen_port + " but will not start: " + refused + ".");
			return refused;
		}
		logged_once.remove("refused:" + state.bind_key); // a later refusal is logged again
		if (!runtimeOk()) return "this JVM cannot run it";
		if (ServerStatus.thisObj == null || !ServerStatus.thisObj.main_servers.contains(owner)) {
			// a replaced instance never starts a bridge
			if (!state.replaced_logged) log(1, "HTTP/3 is not started for a replaced instance of port " + owner.listen_ip + ":" + owner.listen_port + ".");
			state.replaced_logged = true; // the message once per instance
			return "this instance of the port has been replaced";
		}
		if (server_item.getProperty("sni_enabled", "false").equals("true")) {
			// informational only, not a reason to refuse
			logOnce("sni:" + state.bind_key, 0, "HTTP/3 on port " + owner.listen_ip + ":" + owner.listen_port + " serves only the port's default certificate; the SNI certificates are used over TCP only.");
		}
		return null;
	}
	
	/** Closes the bridge of one port instance and removes it from the registry. */
	private static void stopProxy(PortState state, String why) {
		Object proxy = state.proxy;
		if (proxy == null) return;
		state.proxy = null;
		// a later instance that took over the bind key keeps its own entry
		if (proxies.get(state.bind_key) == state) { proxies.remove(state.bind_key); running_keys.remove(state.bind_key); }
		close(proxy);
		// its upstream connections are no longer trusted
		if (state.upstream != null) state.upstream.retire();
		state.upstream = null;
		log(0, "HTTP/3 stopped on UDP " + state.bind_key + " for port " + state.owner.listen_ip + ":" + state.owner.listen_port + ": " + why + ".");
	}
	
	/** Stops a bridge that another instance of the port still runs on this bind key. */
	private static void stopStale(GenericServer new_owner, String bind_key) {
		synchronized (lock) {
			PortState other = (PortState) proxies.get(bind_key);
			if (other == null || other.owner == new_owner) return;
			// fence an in-flight start of the old owner too
			other.generation++;
			stopProxy(other, "a newer instance of the port now owns it");
		}
	}
	
	
	private static void close(Object proxy) {
		try {
			Http3PortBridge.close(proxy);
		} catch (Throwable t) {
			log(1, "HTTP/3 proxy did not close cleanly: " + t);
		}
	}
	
	private static boolean running(Object proxy) {
		try {
			return Http3PortBridge.isRunning(proxy);
		} catch (Throwable t) {
			return false; // a bridge that cannot be asked is treated as stopped
		}
	}
	
	private static void capture(PortState state) {
		String ip = (state.owner.listen_ip == null ? "" : state.owner.listen_ip.trim());
		state.bind_ip = wildcard(ip) ? null : ip;
		state.udp_port = state.owner.listen_port;
		state.bind_key = bindKey(state.owner);
	}
	
	/** The canonical UDP address key - the registry, the advertisement and the diagnostics must agree on it. */
	private static String bindKey(GenericServer owner) {
		String ip = (owner.listen_ip == null ? "" : owner.listen_ip.trim());
		return (wildcard(ip) ? "*" : ip) + ":" + owner.listen_port;
	}
	
	private static boolean wildcard(String ip) {
		// the spellings of the any-local address, including the "lookup" default
		return ip.equals("") || ip.equalsIgnoreCase("lookup") || ip.equals("*") || ip.equals("0.0.0.0") || ip.equals("::") || ip.equals("[::]") || ip.equals("0:0:0:0:0:0:0:0");
	}
	
	/** Host the proxy connects to over TCP: the bound address, or loopback for a wildcard bind. */
	private static String upstreamHost(InetSocketAddress listen) { InetAddress address = listen.getAddress(); if (address == null || address.isAnyLocalAddress()) return "127.0.0.1"; String host = address.getHostAddress(); return (host.indexOf(":") >= 0 ? "[" + host + "]" : host); }
	
	/** Whether a QUIC connection from peer passes the port's IP checks. */
	static boolean admit(GenericServer owner, String name, InetSocketAddress peer) {
		String ip = "unknown";
		try {
			ip = peer.getAddress().getHostAddress();
			if (geoipWouldWait(ip)) {
				// refused rather than waiting for the lookup; the client is left to TCP
				log(2, "[" + name + "] sent a QUIC connection from " + ip + " to TCP: its GeoIP lookup is not cached yet.");
				return false;
			}
			String reason = branevik.server.QuickConnect.validate_ip(ip, owner.server_item, false);
			if (reason == null || reason.equals("")) return true;
			log(1, "[" + name + "] refused a QUIC connection from " + ip + ": " + reason);
			return false;
		} catch (Throwable t) {
			log(1, "[" + name + "] refused a QUIC connection from " + ip + ": " + t);
			return false;
		}
	}
	
	/** Address list for check_ip(), built on first use. */
	private static Vector lan_ips = null;
	
	/** Whether validating this address would wait for a GeoIP lookup that is not cached yet. */
	private static boolean geoipWouldWait(String ip) throws Exception {
		if (System.getProperty("branevik.geoip_access_key", "").equals("") || ip.equals("127.0.0.1")) return false;
		if (lan_ips == null) {
			Vector v = new Vector();
			v.addElement(branevik.server.QuickConnect.add_ip_record("10.0.0.0", "10.255.255.255", "D"));
			v.addElement(branevik.server.QuickConnect.add_ip_record("172.16.0.0", "172.31.255.255", "D"));
			v.addElement(branevik.server.QuickConnect.add_ip_record("192.168.0.0", "192.168.255.255", "D"));
			v.addElement(branevik.server.QuickConnect.add_ip_record("169.254.0.0", "169.254.255.255", "D"));
			v.addElement(branevik.server.QuickConnect.add_ip_record("127.0.0.1", "127.0.0.255", "D"));
			v.addElement(branevik.server.QuickConnect.add_ip_record("0.0.0.0", "255.255.255.255", "A"));
			lan_ips = v;
		}
		if (!branevik.handlers.Common.check_ip(lan_ips, ip).equals("")) return false;
		java.util.Properties cache = Common.ip_lookup_cache;
		java.util.Properties cached = (cache == null ? null : (java.util.Properties) cache.get(ip));
		return cached == null || !cached.containsKey("country_code");
	}
	
	/** Longest message logged before it is truncated. */
	static final int MAX_LOGGED_CHARS = 4096;
	
	/** Replaces each masked value. */
	private static final String MASK = "************";
	
	/** Prepares a message for the log: truncates it, flattens line breaks, escapes angle
	 * brackets and "@", and masks the values of password, token and URL parameters. */
	static String clean(String s) {
		if (s.length() > MAX_LOGGED_CHARS) s = s.substring(0, MAX_LOGGED_CHARS) + "...(truncated)";
		if (s.indexOf(13) >= 0 || s.indexOf(10) >= 0) s = s.replace('\r', ' ').replace('\n', ' ');
		if (s.indexOf(60) >= 0 || s.indexOf(62) >= 0) s = s.replace("<", "%3C").replace(">", "%3E");
		if (s.indexOf("(pgpPrivateKey") >= 0) s = s.replace("(pgpPrivateKey", "%28pgpPrivateKey");
		s = maskValues(s, "pgpPrivateKeyDownloadPassword=", false); // longer keys first: "password=" also matches inside them
		s = maskValues(s, "pgpPrivateKeyUploadPassword=", false);
		s = maskValues(s, "url=", false);
		s = s.replace("url=", "url%3D");
		s = maskValues(s, "_auth_token=", true);
		s = maskValues(s, "password=", true);
		s = maskValues(s, "?p=", false);
		s = maskValues(s, "&p=", false);
		if (s.indexOf(64) >= 0) s = s.replace("@", "%40");
		return s;
	}
	
	/** Replaces the value after each occurrence of key, up to '&amp;' or whitespace, with MASK.
	 * With terminate, ", " follows each value unless it is there already. */
	private static String maskValues(String s, String key, boolean terminate) {
		int i = find(s, key, 0);
		if (i < 0) return s;
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		while (i >= 0) {
			int start = i + key.length();
			int end = start;
			while (end < s.length() && s.charAt(end) != '&' && !Character.isWhitespace(s.charAt(end))) end++;
			sb.append(s.substring(pos, start));
			if (end > start) {
				sb.append(MASK);
			}
			if (terminate && !s.startsWith(", ", end)) sb.append(", ");
			pos = end;
			i = find(s, key, end);
		}
		sb.append(s.substring(pos));
		return sb.toString();
	}
	
	/** Case-insensitive search for key from the given index, -1 if not found. */
	private static int find(String s, String key, int from) {
		for (int x = from; x <= s.length() - key.length(); x++) {
			if (s.regionMatches(true, x, key, 0, key.length())) return x;
		}
		return -1;
	}

	
	/** Major Java version from java.specification.version, 8 for "1.8". */
	private static int java_version = -1;
	static int javaVersion() {
		if (java_version < 0) {
			String v = System.getProperty("java.specification.version", "");
			if (v.startsWith("1.")) v = v.substring(2);
			int n = 0;
			int x = 0;
			// capped against int overflow on a malformed version
			while (x < v.length() && Character.isDigit(v.charAt(x)) && n < 1000) { n = n * 10 + (v.charAt(x) - 48); x++; }
			java_version = n;
		}
		return java_version;
	}

	/** 0 unknown, 1 the bridge is ready, -1 this JVM cannot run it. */
	private static volatile int bridge_state = 0;
	private static boolean runtimeOk() {
		if (bridge_state < 0) return false;
		if (javaVersion() < 21) {
			bridge_state = -1;
			log(0, "HTTP/3 needs Java 21 or later; this JVM is " + javaVersion() + " (" + System.getProperty("java.version", "") + "), so no port will offer it.");
			return false;
		}
		return true;
	}
	
	/** Probes the bridge once per JVM. */
	private static boolean bridgeReady() {
		if (bridge_state != 0) return bridge_state > 0;
		if (!runtimeOk()) return false;
		try {
			Http3PortBridge.check();
			bridge_state = 1;
		} catch (Throwable t) {
			bridgeUnavailable(t);
		}
		return bridge_state > 0;
	}
	
	private static void bridgeUnavailable(Throwable t) {
		bridge_state = -1;
		logOnce("bridge", 0, "HTTP/3 needs Java 21 and a current HTTP3.jar; not available: " + t);
	}
	
	/** Whether messages of the given level are logged. */
	static boolean enabled(int level) {
		try { return ServerStatus.IG("log_debug_level") >= level; } catch (Throwable t) { return false; }
	}
	
	static void log(int level, String message) {
		try {
			if (message == null || !enabled(level)) return;
			Log.log("HTTP3", level, clean(message));
		} catch (Throwable t) {
			// the logger must not be able to take the port down
		}
	}
	
	/** Logs the message and, if given, the throwable at level 2 or higher. */
	static void log(int level, String message, Throwable error) {
		log(level, message);
		if (error == null) return;
		try {
			Log.log("HTTP3", Math.max(level, 2), error);
		} catch (Throwable t) {
		}
	}
	
	private static void logOnce(String subject, int level, String message) {
		Object last = logged_once.put(subject, message);
		if (!message.equals(last)) log(level, message);
	}
}
