package branevik.server.daemon;

import com.branevik.client.Common;
import com.branevik.client.BraneVikServerSocket;
import com.branevik.client.File_S;
import com.branevik.client.MemorySocket;
import com.branevik.client.Worker;
import com.branevik.xml.XmlStreamHandler;

import branevik.gui.LOC;
import branevik.handlers.Log;
import branevik.handlers.SharedSessionReplicated;
import branevik.handlers.UserTools;
import branevik.server.QuickConnect;
import branevik.server.ServerStatus;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The DMZ v6 port of the internal server. It owns one DMZ6Session to the DMZ:
 * control messages arrive decoded and are queued for the command processor,
 * client sessions and port forwards arrive as channels, and a loopback
 * compatibility listener bridges local callers onto new channels.
 */
public class DMZServer6 extends GenericServer implements DMZInstance, DMZ6Handler {
	// The session to the DMZ, while it is up.
	DMZ6Session session = null;

	// The commands handler
	DMZ6Commands commands = new DMZ6Commands(this);

	// Set when sending fails or the session resets; the main loop rethrows it
	Exception error = null;

	// Queue for received commands to be processed by the command processor thread
	Vector responseQueue = new Vector();

	Thread current_thread = null;

	// Status counters for the configuration overview
	int messages_received = 0;
	int messages_sent = 0;
	String last_write_info = "";

	// -- heartbeat / restart bookkeeping ------------------------------------

	String dmz_related_internal_settings_hash = "";
	long last_ping = System.currentTimeMillis();
	long last_pong = System.currentTimeMillis();
	long last_activity = System.currentTimeMillis();

	// -- log streaming channel ---------------------------------------------

	Socket logging_socket = null;
	// Used when the logs are sent as serialized objects rather than XML
	ObjectInputStream logging_socket_ois = null;
	Properties socks_in_out = new Properties();
	long last_logging_socket_time = 0;

	// -- compatibility listener ---------------------------------------------

	ServerSocket legacy = null;
	int legacyPort = 0;

	static final ConcurrentHashMap<String, Callable<Socket>> localConnect = new ConcurrentHashMap<>();

	static {
		Common.System2.put("branevik.dmz6.local_connect", localConnect);
	}

	Callable<Socket> localConnector = null;

	public DMZServer6(Properties server_item) {
		super(server_item);
	}

	@Override
	public void run() {
		current_thread = Thread.currentThread();
		init();
		String dmz_name_host_port = "";

		try {
			if (ServerStatus.thisObj.SG("never_ban").indexOf(listen_ip) < 0 && !ServerStatus.thisObj.SG("never_ban").trim().equals("*") && !ServerStatus.thisObj.SG("never_ban").equals("disabled"))
				ServerStatus.thisObj.server_settings.put("never_ban", ServerStatus.thisObj.SG("never_ban") + "," + listen_ip);

			if (ServerStatus.siIG("enterprise_level") <= 0) {
				busyMessage = "DMZ only valid for Enterprise licenses.";
				throw new Exception(busyMessage);
			}
			if (Common.dmz_mode) {
				busyMessage = "DMZ port cannot operate on a DMZ server, only on an internal server.";
				throw new Exception(busyMessage);
			}

			// The configured socket is opened and closed again; the session
			// connects out to the DMZ instead of listening.
			getSocket();
			server_sock.close();

			// Share the anyPass tokens
			for (int x = 0; x < UserTools.anyPassTokens.size(); x++) {
				SharedSessionReplicated.send("", "anyPassToken", "anyPassToken", UserTools.anyPassTokens.elementAt(x).toString());
			}

			busyMessage = "Finding DMZ...";
			connect();
			DMZBus.register(server_item.getProperty("server_item_name"), this);

			busyMessage = "Starting DMZ...";
			startWorkers();
			dmz_related_internal_settings_hash = generateDMZRelatedInternalSettingsHash();
			DMZBus.load_and_send_prefs(false, server_item);
			startPrefsMonitor();
			if (error != null) {
				throw error;
			}
			busyMessage = "";
			dmz_name_host_port = getDmzNameHostPort();

			localConnector = new Callable<Socket>() {
				public Socket call() throws Exception {
					return connectLocal();
				}
			};
			localConnect.put(dmz_name_host_port, localConnector);
			DMZBus.addDmzHost(dmz_name_host_port);

			long lastToken = 0;

			// Main - wait for die_now, sending the token and checking the
			// heartbeat along the way.
			StringBuffer die_now2 = die_now;
			last_ping = System.currentTimeMillis();
			last_activity = System.currentTimeMillis();
			last_pong = System.currentTimeMillis();
			while (socket_created && die_now2.length() == 0 && !ServerStatus.shutting_down) {
				// send the token for anyPass functionality
				if (System.currentTimeMillis() - lastToken > 30000) {
					sendToken();
					lastToken = System.currentTimeMillis();
				}

				// Rethrow any error - the catch below restarts the port.
				if (error != null) {
					throw error;
				}
				Thread.sleep(500);
				heartbeat();
			}
			restart = true;
		} catch (InterruptedException e) {
			Log.log("DMZ", 0, e);
			triggerPortErrorAlert(e);
			die_now.append(System.currentTimeMillis());
		} catch (ConnectException e) {
			Log.log("DMZ", 3, e);
			restart = true;
			die_now.append(System.currentTimeMillis());
		} catch (SocketException e) {
			Log.log("DMZ", 2, e);
			triggerPortErrorAlert(e);
			restart = true;
			die_now.append(System.currentTimeMillis());
		} catch (Exception e) {
			Log.log("DMZ", 0, e);
			triggerPortErrorAlert(e);
			restart = true;
			die_now.append(System.currentTimeMillis());
		}
		reset_dmz_connection(dmz_name_host_port);
	}

	void heartbeat() throws Exception {
		// With no links up there is nobody to ping, so the timers are reset.
		// While there are links but no pong comes back in time, throw so the
		// port restarts.
		if (session != null && session.liveLinks() == 0) {
			last_ping = System.currentTimeMillis();
			last_pong = System.currentTimeMillis();
			last_activity = System.currentTimeMillis();
			return;
		}
		if (System.currentTimeMillis() - last_ping > 4000) {
			Properties ping = new Properties();
			ping.put("id", branevik.handlers.Common.makeBoundary());
			ping.put("time", "" + System.currentTimeMillis());
			last_ping = System.currentTimeMillis();
			DMZBus.sendCommand(server_item.getProperty("server_item_name"), ping, "PUT:PING", ping.getProperty("id"));
		}
		if (Math.abs(last_ping - last_pong) > ServerStatus.LG("dmz_pong_timeout") * 1000L) {
			Log.log("DMZ", 0, "DMZ6 no pong reply after " + ServerStatus.IG("dmz_pong_timeout") + " seconds. Restarting DMZ port. "
					+ " last_ping=" + new Date(last_ping) + " last_pong=" + new Date(last_pong));
			throw new Exception("No pong reply to ping command after " + ServerStatus.IG("dmz_pong_timeout") + " seconds. Restarting DMZ port:" + listen_ip + ":" + listen_port + "  " + last_write_info + " responseQueue_size=" + responseQueue.size());
		}
	}

	/**
	 * Start the session to the DMZ, retrying until it starts, then open the
	 * compatibility listener.
	 */
	void connect() throws Exception {
		String msg = "Starting DMZ v6 to " + listen_ip + ":" + listen_port + ", ssl=" + DMZ6.ssl() + ", links=" + DMZ6.links() + ", window=" + DMZ6.bytes(DMZ6.window()) + ", resume=" + DMZ6.resume();
		System.out.println(new Date() + "|" + msg);
		Log.log("DMZ", 0, msg);

		while (die_now.length() == 0 && !ServerStatus.shutting_down) {
			try {
				session = new DMZ6Session(true, this);
				session.startClient(listen_ip, listen_port);
				break;
			} catch (Exception e) {
				busyMessage = "ERROR connecting to " + listen_ip + ":" + listen_port + " " + e;
				Log.log("DMZ", 0, "DMZ6 could not reach " + listen_ip + ":" + listen_port + ", retrying: " + e);
				if (session != null)
					session.close();
				session = null;
				Thread.sleep(2000);
			}
		}
		if (session == null)
			throw new Exception("DMZ6 could not start" + (ServerStatus.shutting_down ? ", the server is shutting down." : "."));
		startLegacyListener();
		busyMessage = "";
	}

	void startWorkers() throws Exception {
		Worker.startWorker(commandProcessor(), "DMZ6:CommandProcessor:" + server_item.getProperty("server_item_name"));
		Worker.startWorker(logReader(), "DMZ6:LoggingReader:" + server_item.getProperty("server_item_name"));
		Worker.startWorker(new Runnable() {
			public void run() {
				keeper();
			}
		}, "DMZ6:Keeper:" + server_item.getProperty("server_item_name"));
	}

	/**
	 * Watches for changes to this instance's prefs file and DMZ related
	 * internal settings, and re-sends the prefs to the DMZ when either changes.
	 */
	void startPrefsMonitor() throws Exception {
		Worker.startWorker(new Runnable() {
			public void run() {
				DMZBus.last_prefs_time.put(server_item.getProperty("server_item_name"), "" + new File_S(System.getProperty("branevik.prefs") + "prefs_" + server_item.getProperty("server_item_name") + ".XML").lastModified());
				StringBuffer die_now2 = die_now;
				while (die_now2.length() == 0 && !ServerStatus.shutting_down) {
					synchronized (DMZBus.stop_send_prefs) {
						// listen for DMZ related settings changes so the
						// prefs are re-sent without restarting the server
						try {
							String temp_update_hash = generateDMZRelatedInternalSettingsHash();
							if (!dmz_related_internal_settings_hash.equals(temp_update_hash)) {
								dmz_related_internal_settings_hash = temp_update_hash;
								Thread.sleep(1000);
								Log.log("SERVER", 0, "DMZ related settings change were detected. Save and re-sending to DMZ");
								DMZBus.load_and_send_prefs(false, server_item);
							}
							File_S prefs_file = new File_S(System.getProperty("branevik.prefs") + "prefs_" + server_item.getProperty("server_item_name") + ".XML");

							long old_time = Long.parseLong(DMZBus.last_prefs_time.getProperty(server_item.getProperty("server_item_name", "")));
							if (prefs_file.lastModified() != old_time) {
								Thread.sleep(1000);
								Log.log("SERVER", 0, "DMZ prefs file change detected, re-sending to DMZ:" + prefs_file + " Current time:" + prefs_file.lastModified() + " Versus old recorded time:" + old_time + " Diff:" + (prefs_file.lastModified() - old_time) + "ms");
								DMZBus.load_and_send_prefs(false, server_item);
							}
						} catch (Exception e) {
							Log.log("DMZ", 0, "DMZ6 could not re-send the prefs to the DMZ: " + e);
						}
					}
					try {
						Thread.sleep(1000);
					} catch (Exception e) {}
				}
			}
		}, "DMZ6 prefs.XML file update monitor:" + new File_S(System.getProperty("branevik.prefs") + "prefs_" + server_item.getProperty("server_item_name") + ".XML"));
	}

	void sendToken() {
		Properties system_prop = new Properties();
		system_prop.put("key", "branevik.proxy.anyPassToken");
		system_prop.put("val", UserTools.anyPassTokens.elementAt(0).toString());
		DMZBus.sendCommand(server_item.getProperty("server_item_name"), system_prop, "PUT:SYSTEM.PROPERTIES", "");
		SharedSessionReplicated.send("", "anyPassToken", "anyPassToken", UserTools.anyPassTokens.elementAt(0).toString());
	}

	/**
	 * Builds a string of the internal settings the DMZ depends on, so the
	 * prefs monitor can tell when they change.
	 */
	String generateDMZRelatedInternalSettingsHash() throws Exception {
		StringBuffer log = new StringBuffer();
		log.append(ServerStatus.SG("registration_name"));
		log.append(";");
		log.append(ServerStatus.SG("registration_email"));
		log.append(";");
		log.append(ServerStatus.SG("registration_code"));
		branevik.handlers.Common.updateObjectLog(ServerStatus.VG("tunnels"), new Vector(), log, true, null);
		log.append(";");
		log.append(server_item.getProperty("cert_path"));
		log.append(";");
		branevik.handlers.Common.updateObjectLog(ServerStatus.VG("miniURLs"), new Vector(), log, true, null);
		log.append(";");
		log.append(ServerStatus.SG("cert_path"));
		Vector instance_servers = ServerStatus.VG("server_list");
		for (int x = 0; x < instance_servers.size(); x++) {
			Properties si = (Properties) instance_servers.elementAt(x);
			log.append(si.getProperty("customKeystore", ""));
			log.append(";");
			log.append(si.getProperty("ssh_rsa_key", "") + "_trust");
			log.append(";");
			log.append(si.getProperty("ssh_dsa_key", "") + "_trust");
			log.append(";");
			log.append(si.getProperty("ssh_ecdsa_key", "") + "_trust");
			log.append(";");
			log.append(si.getProperty("ssh_ed25519_key", "") + "_trust");
			log.append(";");
		}
		return log.toString();
	}

	void triggerPortErrorAlert(Throwable e) {
		try {
			Properties info = new Properties();
			info.put("alert_type", "server_port_error");
			info.put("alert_error", "" + e);
			info.put("alert_msg", server_item.getProperty("display"));
			ServerStatus.thisObj.runAlerts("server_port_error", info, info, null);
		} catch (Exception ee) {
			Log.log("DMZ", 1, ee);
		}
	}

	/**
	 * Processes the queued commands from the DMZ and drops stored responses
	 * older than a minute.
	 */
	Runnable commandProcessor() {
		return new Runnable() {
			public void run() {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				StringBuffer die_now2 = die_now;
				try {
					long last_response_clean = System.currentTimeMillis();
					while (die_now2.length() == 0 && !ServerStatus.shutting_down) {
						while (responseQueue.size() > 0) {
							commands.processResponse((Properties) responseQueue.remove(0));
						}
						if (System.currentTimeMillis() - last_response_clean > 60000) {
							Enumeration keys = DMZBus.dmzResponses.keys();
							while (keys.hasMoreElements()) {
								String id = keys.nextElement().toString();
								Properties p = (Properties) DMZBus.dmzResponses.get(id);
								if (p != null) {
									long received = Long.parseLong(p.getProperty("received", "0"));
									if (System.currentTimeMillis() - received > 60000) {
										DMZBus.dmzResponses.remove(id);
										p.clear();
									}
								}
							}
							last_response_clean = System.currentTimeMillis();
						}
						Thread.sleep(10);
					}
				} catch (Exception e) {
					Log.log("DMZ", 0, e);
					socket_created = false;
					die_now2.append(System.currentTimeMillis());
				} finally {
					Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				}
			}
		};
	}

	@Override
	public void sendControl(Properties p) throws Exception {
		if (session == null) {
			throw new IOException("DMZ6: the session to " + listen_ip + ":" + listen_port + " is not up.");
		}
		byte[] b = DMZ6Messages.encode(p, "dmz_response");
		session.sendControl(b);
		messages_sent++;
		last_write_info = "[v6 sent " + DMZ6.bytes(b.length) + " bytes for " + p.getProperty("type") + " at " + new Date() + "]";
		Log.log("DMZ", 2, "WROTE:" + server_item.getProperty("server_item_name") + ":" + p.getProperty("type") + ":" + p.getProperty("id"));
	}

	@Override
	public String instanceName() {
		return server_item.getProperty("server_item_name");
	}

	@Override
	public void noteSendError(Exception e) {
		error = e;
	}

	@Override
	public Properties info() {
		Properties p = new Properties();
		p.put("version", "6");
		p.put("messages_received", "" + messages_received);
		p.put("messages_sent", "" + messages_sent);
		if (session == null) {
			return p;
		}
		p.put("session", session.sessionId);
		p.put("links_up", "" + session.liveLinks());
		p.put("links_configured", "" + DMZ6.links());
		p.put("channels", "" + session.channelCount());
		return p;
	}

	@Override
	public void onControl(byte[] b) {
		try {
			Properties p = DMZ6Messages.decode(b);
			if (p == null)
				return;
			messages_received++;
			last_activity = System.currentTimeMillis();
			responseQueue.addElement(p);
		} catch (Throwable t) {
			Log.log("DMZ", 0, "DMZ6 could not decode a command message from the DMZ: " + t);
			Log.log("DMZ", 1, t);
		}
	}

	@Override
	public void onChannel(String spec, Socket local, DMZ6Channel channel) {
		if (spec.startsWith("DATA:")) {
			// A client session arriving through the DMZ's listener
			startProtocolHandler(spec.substring("DATA:".length()).trim(), local, channel);
		} else if (spec.startsWith("REVERSE:")) {
			// A port forward the DMZ accepted, to a target on this side
			startPortForward(spec.substring("REVERSE:".length()).trim(), local, channel);
		} else {
			Log.log("DMZ", 0, "DMZ6 the DMZ asked for '" + spec + "' which the internal server does not serve.");
			channel.dispose("unsupported spec");
		}
	}

	/**
	 * A client just connected to the DMZ listener. A QuickConnect hands the
	 * channel's socket to the protocol code of the matching HTTP(S) port.
	 */
	void startProtocolHandler(String preferredPort, Socket sock, DMZ6Channel channel) {
		try {
			// Find the HTTP(S) port matching the preferred port, or else the
			// first HTTP(S) port
			Properties server_item_temp = null;
			for (int x = 0; x < ServerStatus.VG("server_list").size(); x++) {
				Properties si = (Properties) ServerStatus.VG("server_list").elementAt(x);
				if (si.getProperty("serverType").startsWith("HTTP") && si.getProperty("port").equals("" + Integer.parseInt(preferredPort))) {
					server_item_temp = si;
					break;
				}
			}
			if (server_item_temp == null) {
				Log.log("SERVER", 2, "DMZ6 preferred port " + preferredPort + " not found, using the first HTTP(S) port instead.");
				for (int x = 0; x < ServerStatus.VG("server_list").size(); x++) {
					Properties si = (Properties) ServerStatus.VG("server_list").elementAt(x);
					if (si.getProperty("serverType").equals("HTTP") || si.getProperty("serverType").equals("HTTPS")) {
						server_item_temp = si;
						break;
					}
				}
			}
			if (server_item_temp == null)
				server_item_temp = server_item;
			if (server_item_temp.getProperty("https_redirect", "false").equalsIgnoreCase("true")) {// make sure to turn off https redirect to
																									// prevent DMZ issues
				server_item_temp = (Properties) server_item_temp.clone();
				server_item_temp.put("https_redirect", "false");
				Log.log("DMZ", 0, "You must turn off HTTPS redirect on your first HTTP port to prevent DMZ issues.");
			}

			// No read timeout on the channel socket - the session handles its
			// own idle timeout.
			sock.setSoTimeout(0);
			// the client comes from the DMZ's address (listen_ip, which run() puts in never_ban)
			QuickConnect quicky = new QuickConnect(this, listen_port, sock, listen_ip,
					listen_ip + "_" + listen_port, server_item_temp, null, null, null);

			// Refuse the connection when no worker thread is available
			if (!Worker.startWorker(quicky, listen_ip + "_" + listen_port + " --> " + the_ip)) {
				Log.log("DMZ", 0, "DMZ6 no workers left, refusing the connection on channel " + channel.id);
				channel.dispose("no worker threads");
				synchronized (this) {
					connected_users--;
					if (connected_users < 0)
						connected_users = 0;
				}
			}
			ServerStatus.siPUT("thread_pool_available", "" + Worker.availableWorkers.size());
			ServerStatus.siPUT("thread_pool_busy", "" + Worker.busyWorkers.size());

		} catch (Throwable t) {
			Log.log("DMZ", 0, "DMZ6 could not start a protocol handler for port " + preferredPort + ": " + t);
			channel.dispose("handler start failed");
		}
	}

	void startPortForward(String target, Socket sock, DMZ6Channel channel) {
		if (!ServerStatus.BG("allow_dmz_reverse_sockets")) {
			Log.log("SERVER", 0, "DMZ6 reverse socket to " + target + " refused, allow_dmz_reverse_sockets is off.");
			channel.dispose("reverse sockets are disabled");
			return;
		}
		try {
			if (!Worker.startWorker(new Runnable() {
				public void run() {
					Socket out = null;
					try {
						String[] bits = target.split(":");
						out = new Socket(bits[0], Integer.parseInt(bits[1]));
						out.setTcpNoDelay(System.getProperty("branevik.dmz_tcp_no_delay", "true").equals("true"));
						if (bits.length > 3) {
							// Send a PROXY protocol header carrying the
							// original source address and port
							String inet = bits[2].split("\\.").length == 4 ? "TCP4" : "TCP6";
							String header = "PROXY " + inet + " " + bits[2] + " " + bits[0] + " " + bits[3] + " " + bits[1] + "\r\n";
							out.getOutputStream().write(header.getBytes("UTF8"));
							out.getOutputStream().flush();
						}
						Log.log("DMZ", 1, "DMZ6 port forward channel " + channel.id + " connected to " + bits[0] + ":" + bits[1]);
						Common.streamCopier(out, sock, sock.getInputStream(), out.getOutputStream(), true, true, true);
						Common.streamCopier(out, sock, out.getInputStream(), sock.getOutputStream(), true, true, true);
					} catch (Exception e) {
						Log.log("DMZ", 0, "DMZ6 port forward to " + target + " failed: " + e);
						try {
							if (out != null)
								out.close();
						} catch (Exception e1) {}
						channel.dispose("port forward failed");
					}
				}
			}, "DMZ6 port forward -> " + target))
				channel.dispose("no thread for the port forward");
		} catch (java.io.IOException e) {
			channel.dispose("no thread for the port forward");
		}
	}

	@Override
	public void onSessionReset(String why) {
		Log.log("DMZ", 0, "DMZ6 session reset: " + why + "  Restarting the DMZ port.");
		error = new Exception("DMZ6 session reset: " + why);
		restart = true;
		die_now.append(System.currentTimeMillis());
		if (current_thread != null)
			current_thread.interrupt();
	}

	// -- logging ------------------------------------------------------------

	/**
	 * The worker reading log records from the log-streaming channel, either as
	 * XML batches or as serialized objects.
	 */
	Runnable logReader() {
		if (!ServerStatus.BG("dmz_xml_serialization")) {
			return logReaderOld();
		}
		return logReaderXML();
	}

	Runnable logReaderOld() {
		return new Runnable() {
			public void run() {
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				StringBuffer die_now2 = die_now;
				try {
					while (die_now2.length() == 0 && !ServerStatus.shutting_down) {
						try {
							if (logging_socket_ois != null) {
								Properties p = (Properties) logging_socket_ois.readUnshared();
								Log.log("DMZ", Integer.parseInt(p.getProperty("level")), server_item.getProperty("server_item_name") + ": " + p.getProperty("tag") + ": " + p.getProperty("message"), Long.parseLong(p.getProperty("t")));
							} else {
								Thread.sleep(1000);
							}
						} catch (SocketTimeoutException e) {
							// idle
						} catch (Exception e) {
							closeLoggingChannel();
							Log.log("DMZ", 1, "DMZ6 log streaming channel ended, it will be reopened: " + e);
						}
					}
				} catch (Exception e) {
					Log.log("DMZ", 0, e);
					socket_created = false;
					die_now2.append(System.currentTimeMillis());
				} finally {
					Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				}
			}
		};
	}

	Runnable logReaderXML() {
		return new Runnable() {
			public void run() {
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				StringBuffer die_now2 = die_now;
				try {
					while (die_now2.length() == 0 && !ServerStatus.shutting_down) {
						try {
							Properties in_out = (logging_socket == null ? null : ((Properties) socks_in_out.get(logging_socket)));
							if (in_out != null) {

								DataInputStream din = (DataInputStream) in_out.get("in");
								int len = din.readInt();
								byte[] b = new byte[len];
								int totalBytes = 0;
								while (totalBytes < len) {
									int bytesRead = din.read(b, totalBytes, len - totalBytes);
									if (bytesRead < 0) {
										// abnormally ended stream
										throw new Exception("DMZ6:EOF reached in the logging channel.");
									}
									totalBytes += bytesRead;
								}
								ByteArrayInputStream bais = new ByteArrayInputStream(b);
								Vector logBatch = (Vector) XmlStreamHandler.readXMLStAX(bais);
								bais.close();

								for (int i = 0; i < logBatch.size(); i++) {
									Properties p = (Properties) logBatch.elementAt(i);
									Log.log("DMZ", Integer.parseInt(p.getProperty("level")), server_item.getProperty("server_item_name") + ": " + p.getProperty("tag") + ": " + p.getProperty("message"), Long.parseLong(p.getProperty("t")));
								}
							} else {
								Thread.sleep(1000);
							}
						} catch (SocketTimeoutException e) {
							// idle
						} catch (Exception e) {
							closeLoggingChannel();
							Log.log("DMZ", 1, "DMZ6 log streaming channel ended, it will be reopened: " + e);
						}
					}
				} catch (Exception e) {
					Log.log("DMZ", 0, e);
					socket_created = false;
					die_now2.append(System.currentTimeMillis());
				} finally {
					Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				}
			}
		};
	}

	void closeLoggingChannel() {
		Socket sock = logging_socket;
		logging_socket = null;
		logging_socket_ois = null;
		if (sock != null)
			socks_in_out.remove(sock);
		try {
			if (sock != null)
				sock.close();
		} catch (Exception e) {}
	}

	// -- keeper and the compatibility listener ------------------------------

	/**
	 * Once a second, makes sure the log-streaming channel is open while the
	 * session exists.
	 */
	void keeper() {
		StringBuffer die_now2 = die_now;
		while (die_now2.length() == 0 && !ServerStatus.shutting_down) {
			try {
				Thread.sleep(1000);
				if (session == null)
					continue;

				ensureLoggingChannel();
			} catch (InterruptedException e) {
				return;
			} catch (Throwable t) {
				Log.log("DMZ", 1, "DMZ6 keeper: " + t);
			}
		}
	}

	/**
	 * Open the log-streaming channel when DMZ logs are to be shown in the
	 * internal server, at most once every 10 seconds.
	 */
	void ensureLoggingChannel() throws Exception {

		if (!ServerStatus.BG("dmz_log_in_internal_server"))
			return;
		if (logging_socket == null && logging_socket_ois == null) {

			if (System.currentTimeMillis() - last_logging_socket_time < 10000) {
				return;
			}
			if (session.liveLinks() == 0)
				return; // no links up, no logs can flow
			last_logging_socket_time = System.currentTimeMillis();
			Socket sock = session.openChannel("LOG");
			logging_socket = sock;
			try {
				if (ServerStatus.BG("dmz_xml_serialization")) {
					DMZBus.createInOutSockRef(socks_in_out, sock);
				} else {
					logging_socket_ois = new ObjectInputStream(sock.getInputStream());
					// Log records are Properties of strings only
					logging_socket_ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("maxdepth=25;java.lang.*;java.util.*;!*"));
				}
				Log.log("DMZ", 1, "DMZ6 log streaming channel opened to the DMZ.");
			} catch (Exception e) {
				// The keeper tries again on its next pass
				Log.log("DMZ", 1, "DMZ6 could not open the log streaming channel: " + e);
				last_logging_socket_time = 0;
				logging_socket = null;
				logging_socket_ois = null;
				try {
					sock.close();
				} catch (Exception e1) {}
			}
		}
	}

	/**
	 * Start the compatibility listener: a loopback ServerSocket that bridges
	 * local callers onto channels of the session. The first byte picks the
	 * request:
	 *    E<len><target> - proxy to this target over a channel
	 *    X - an EXEC channel
	 * and then the socket is a plain byte pipe both ways.
	 */
	void startLegacyListener() throws Exception {
		legacy = new BraneVikServerSocket(0, 100, InetAddress.getByName("127.0.0.1"), "dmz");
		legacy.setSoTimeout(1000);
		legacyPort = legacy.getLocalPort();
		Log.log("DMZ", 0, "DMZ6 outbound-proxy compatibility listener on 127.0.0.1:" + legacyPort);
		Worker.startWorker(new Runnable() {
			public void run() {
				StringBuffer die_now2 = die_now;
				while (die_now2.length() == 0 && !legacy.isClosed() && !ServerStatus.shutting_down) {
					try {
						Socket in = legacy.accept();
						handleLegacy(in);
					} catch (SocketTimeoutException e) {
						// keep looking
					} catch (Exception e) {
						if (die_now2.length() == 0)
							Log.log("DMZ", 1, "DMZ6 compatibility listener: " + e);
					}
				}
				try {
					legacy.close();
				} catch (Exception e) {}
			}
		}, "DMZ6 compatibility listener:" + server_item.getProperty("server_item_name"));
	}

	/**
	 * An in-memory connection to the compatibility handler: one end of a
	 * MemorySocket pair is handled like an accepted socket, the other is
	 * returned to the caller.
	 */
	Socket connectLocal() throws IOException {
		if (session == null)
			throw new IOException("DMZ6: " + server_item.getProperty("server_item_name") + " is not connected to its DMZ");
		MemorySocket[] pair = MemorySocket.newAcceptedPair(legacyPort);
		handleLegacy(pair[0]);
		return pair[1];
	}

	void handleLegacy(Socket in) throws java.io.IOException {
		boolean started = false;
		try {
		started = Worker.startWorker(new Runnable() {
			public void run() {
				Socket channelSock = null;
				try {
					in.setSoTimeout(10000);
					InputStream is = in.getInputStream();
					int kind = is.read();
					String spec = null;
					if (kind == 'E') {
						int len = is.read();
						byte[] b = new byte[len];
						int pos = 0;
						while (pos < len) {
							int n = is.read(b, pos, len - pos);
							if (n < 0)
								throw new java.io.IOException("short read on the proxy target");
							pos += n;
						}
						spec = "PROXY:" + new String(b, "UTF8");
					} else if (kind == 'X') {
						spec = "EXEC";
					} else {
						throw new java.io.IOException("unexpected request type '" + (char) kind + "' on the compatibility listener");
					}
					in.setSoTimeout(0);
					channelSock = session.openChannel(spec);
					Common.streamCopier(in, channelSock, in.getInputStream(), channelSock.getOutputStream(), true, true, true);
					Common.streamCopier(in, channelSock, channelSock.getInputStream(), in.getOutputStream(), true, true, true);
				} catch (Exception e) {
					Log.log("DMZ", 1, "DMZ6 compatibility connection failed: " + e);
					try {
						in.close();
					} catch (Exception e1) {}
					try {
						if (channelSock != null)
							channelSock.close();
					} catch (Exception e1) {}
				}
			}
		}, "DMZ6 compatibility connection");
		} finally {
			// startWorker throws when no thread can be had; the socket is closed and the error goes on
			if (!started) {
				try {
					in.close();
				} catch (Exception e) {}
			}
		}
	}

	/** "name:127.0.0.1:port:true", the port being the compatibility listener's. */
	public String getDmzNameHostPort() {
		return server_item.getProperty("server_item_name") + ":127.0.0.1:" + legacyPort + ":true";
	}

	/**
	 * Tear everything down and, in restart mode, bring the port back.
	 */
	public void reset_dmz_connection(String dmz_name_host_port) {
		DMZBus.removeDmzHost(dmz_name_host_port);
		if (localConnector != null)
			localConnect.remove(dmz_name_host_port, localConnector);
		DMZBus.unregister(server_item.getProperty("server_item_name"), this);
		socket_created = false;
		closeLoggingChannel();
		if (session != null)
			session.close();
		session = null;

		try {
			if (legacy != null)
				legacy.close();
		} catch (Exception e) {}

		try { server_sock.close(); } catch (Exception e) {}
		updateStatus();

		// Restart the port
		if (restart && !ServerStatus.shutting_down) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			if (ServerStatus.thisObj.main_servers.indexOf(this) >= 0) {
				ServerStatus.thisObj.start_this_server(ServerStatus.thisObj.main_servers.indexOf(this));
			}
		}
	}

	@Override
	public void updateStatus() {
		synchronized (updateServerStatuses) {
			if (!started)
				return;
			updateStatusInit();
			String msg = ((socket_created) ? "running" : "stopped");
			String detail = "";
			if (session != null)
				detail = " (v6: " + session.liveLinks() + "/" + DMZ6.links() + " links, " + session.channelCount() + " channels)";
			server_item.put("display", (busyMessage.equals("") ? "" : "(" + busyMessage + ")  ") + LOC.G("dmz://$0:($1)/  ($2) is $3, $4 messages received, $5 messages sent.", server_item.getProperty("ip"), server_item.getProperty("port"), server_item.getProperty("server_item_name", ""), msg, "" + messages_received, "" + messages_sent) + detail);
		}
	}
}
