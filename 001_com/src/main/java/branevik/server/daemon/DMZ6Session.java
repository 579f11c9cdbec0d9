package branevik.server.daemon;

import com.branevik.client.Common;
import com.branevik.client.BraneVikSocket;
import com.branevik.client.Worker;

import branevik.handlers.CertPins;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/** One v6 session on one side. On the internal side it dials the links to the DMZ, on
 the DMZ side it accepts them. Either side opens channels, the command channel is channel 0,
 and the keeper thread keeps it all healthy: heartbeating links, redialling missing ones, and
 ending channels that were parked or stuck for too long. */
public class DMZ6Session {
	public final boolean client;
	DMZ6Handler handler = null;
	public volatile String sessionId = "-";

	DMZ6Link[] links = null;
	final Object linksLock = new Object();
	int nextLink = 0;

	final ConcurrentHashMap<Integer, DMZ6Channel> channels = new ConcurrentHashMap<Integer, DMZ6Channel>();
	/** Channels that have finished, remembered for a while (id → bytes sent + how they closed)
	 so an in-flight RESUME can be answered instead of left to time out. Pruned by the keeper. */
	final ConcurrentHashMap<Integer, Finished> recentlyClosed = new ConcurrentHashMap<Integer, Finished>();

	/** How a channel finished, kept briefly so a late RESUME can be answered instead of
	 left to time out: 'clean' means the channel ended normally, so a RESUME whose total matches
	 what we sent is confirmed with a CLOSE. Anything else is unresumable. */
	static class Finished {
		final long when = System.currentTimeMillis();
		final long sent;
		final boolean clean;
		/** Whether we sent the peer a STOP for this channel, so it can be re-sent to a peer
		 that is still talking to it. */
		final boolean stopSent;
		/** When we last re-sent the STOP, so it goes out at most once a second. */
		volatile long lastStopAt = 0;
		Finished(long sent, boolean clean, boolean stopSent) { this.sent = sent; this.clean = clean; this.stopSent = stopSent; }
	}

	/** Client owns even ids, server owns odd, 0 is the command channel. */
	int nextChannel = 0;
	final Object channelLock = new Object();

	final int window;
	/** The other side's advertised receive window, refreshed on every link handshake. */
	volatile int peerWindow = 0;
	/** True when the other side advertised recovery version 2 or later at its last handshake. */
	volatile boolean peerCurrent = false;
	static final int RECOVERY = 2;

	volatile boolean running = true;
	/** While true, the command channel closing is not reported as a session reset: it is
	 being torn down and rebuilt on purpose for a new peer. */
	volatile boolean rebuilding = false;
	DMZ6Channel control = null;
	volatile DataOutputStream controlOut = null;

	/** Internal side only: how to reach the DMZ, for redialling failed links. */
	String host = "";
	int port = 0;

	public DMZ6Session(boolean client, DMZ6Handler handler) {
		this.client = client;
		this.handler = handler;
		this.window = DMZ6.window();
		this.nextChannel = client ? 2 : 1;
		if (!client) this.sessionId = Common.makeBoundary(8).toUpperCase();
	}

	public String where() {
		return "[sess=" + sessionId + "]";
	}

	/** Start the internal side: open the command channel, dial the first link to the DMZ and
	 start the keeper, which dials the remaining links. */
	public void startClient(String host, int port) throws Exception {
		this.host = host;
		this.port = port;
		this.links = new DMZ6Link[DMZ6.links()];
		DMZ6.log(0, where(), "starting, dialing " + links.length + " link(s) to " + host + ":" + port + " ssl=" + DMZ6.ssl() + " window=" + DMZ6.bytes(window) + " resume=" + DMZ6.resume());
		openControlChannel();
		dial(0);
		startKeeper();
	}

	/** Start the DMZ side: just wait for the configured links to arrive. */
	public void startServer() throws Exception {
		this.links = new DMZ6Link[DMZ6.links()];
		DMZ6.log(0, where(), "ready for v6 links, window=" + DMZ6.bytes(window) + " resume=" + DMZ6.resume());
		openControlChannel();
		startKeeper();
	}

	void openControlChannel() throws IOException {
		control = new DMZ6Channel(this, 0, "CONTROL", window);
		// Hold the control channel for a resume round so a link failure parks it rather
		// than dropping it.
		control.holdForResume();
		channels.put(Integer.valueOf(0), control);

		controlOut = new DataOutputStream(control.socket().getOutputStream());
		control.startPump();

		// Commands are small and the caller may block on a reply, so they get their own reader
		// thread that is never stuck behind data.
		final DataInputStream cin = new DataInputStream(control.socket().getInputStream());
		Worker.startWorker(new Runnable() {
			public void run() {
				readControl(cin);
			}
		}, "DMZ6 command channel reader");

		// give any of our parked channels a link
		repinParkedChannels();
	}

	/** The peer on the other end was replaced: drop every channel that belonged to the old
	 peer without telling it, forget the finished channels, restart the channel numbering
	 and build a fresh control channel for the new one. */
	void resetForNewPeer(String why) throws IOException {
		rebuilding = true;
		try {
			resetChannels(why, false);
			if (control != null) control.drop(why);
			control = null;
			controlOut = null;
			recentlyClosed.clear();
			nextChannel = client ? 2 : 1;
			openControlChannel();
		} finally { rebuilding = false; }
	}

	/** Commands live on the control channel as whole messages: a four byte length then the bytes. */
	void readControl(DataInputStream cin) {
		long count = 0;
		try {
			while (running && !DMZ6.stopping()) {
				int len = cin.readInt();
				if (len < 0 || len > 64 * 1024 * 1024) throw new IOException("bad command message length " + len);
				byte[] b = new byte[len];
				cin.readFully(b);
				count++;
				if (DMZ6.logging(2)) DMZ6.log(2, where(), "command message #" + count + " in, " + DMZ6.bytes(len) + " bytes");
				handler.onControl(b);
			}
		} catch (Throwable t) {
			// only worth reporting while the session is still meant to be running
			if (running) DMZ6.log(0, where(), "command channel reader stopped after " + count + " messages: " + t);
		}
	}

	/** Send one command on the control channel as a length-prefixed message.
	 @throws IOException if the control channel is not open. */
	public void sendControl(byte[] b) throws IOException {
		DataOutputStream out = controlOut;
		if (out == null) throw new IOException("DMZ6: command channel is not open");
		synchronized (out) {
			out.writeInt(b.length);
			out.write(b);
			out.flush();
		}
	}

	/** Dial one link to the DMZ, do the HELLO/WELCOME handshake and install it. */
	void dial(int num) throws Exception {
		Socket sock = null;
		try {
			if (DMZ6.ssl()) sock = Common.getSSLSocket(host, port, true);
			else {
				sock = new BraneVikSocket("dmz");
				sock.connect(new InetSocketAddress(host, port), 10000);
			}
			sock.setSoTimeout(20000);
			// The cert hash is checked on every link, not just the first.
			CertPins.verifyDMZ(sock, host);

			// a leading '6' tells the DMZ this link speaks protocol v6
			sock.getOutputStream().write(54);
			sock.getOutputStream().flush();
			DataOutputStream out = new DataOutputStream(sock.getOutputStream());
			DMZ6.write(out, 72, 0, "HELLO v=6 sess=" + sessionId + " link=" + num + " win=" + window + " rv=" + RECOVERY);
			DMZ6.Frame f = DMZ6.read(new DataInputStream(sock.getInputStream()));
			if (f.type != 87) throw new IOException("expected WELCOME from the DMZ but got '" + (char) f.type + "'");
			Properties p = DMZ6.kv(f.text());
			String theirs = p.getProperty("sess", "-");
			peerWindow = Integer.parseInt(p.getProperty("win", "" + window));
			// A DMZ that answers with a different session than the one we had restarted: the
			// state we hold belongs to a session that no longer exists, so say so.
			if (!sessionId.equals("-") && !sessionId.equals(theirs)) {
				String why = "the DMZ reports session " + theirs + " but we were talking to " + sessionId + ", so it restarted";
				sessionId = theirs;
				try { sock.close(); } catch (Exception e) {}
				handler.onSessionReset(why);
				throw new IOException(why);
			}
			sessionId = theirs;
			notePeerRecovery(p.getProperty("rv", ""));
			DMZ6Link link = new DMZ6Link(this, num, sock);
			install(link);
			DMZ6.log(0, where(), "link " + num + " connected to " + host + ":" + port + ", peer window " + DMZ6.bytes(peerWindow));
		} catch (Exception e) {
			if (sock != null) try { sock.close(); } catch (Exception e2) {}
			throw e;
		}
	}

	/** DMZ side: read a link's HELLO, start a fresh session if the internal server came up
	 new, answer with WELCOME and install the link. */
	public synchronized void acceptLink(Socket sock) throws Exception {
		sock.setSoTimeout(20000);
		DMZ6.Frame f = DMZ6.read(new DataInputStream(sock.getInputStream()));
		if (f.type != 72) throw new IOException("expected HELLO on a v6 link but got '" + (char) f.type + "'");
		Properties p = DMZ6.kv(f.text());
		String theirs = p.getProperty("sess", "-");
		int num = Integer.parseInt(p.getProperty("link", "0"));
		peerWindow = Integer.parseInt(p.getProperty("win", "" + window));

		if (theirs.equals("-")) {
			if (channelCount() > 1) DMZ6.log(0, where(), "the internal server reconnected fresh, discarding " + (channelCount() - 1) + " channel(s) from the old session");
			// A new peer on the other end: our state from the old session is void.
			resetForNewPeer("the internal server restarted");
			sessionId = Common.makeBoundary(8).toUpperCase();
			DMZ6.log(0, where(), "new session " + sessionId);
		} else if (!theirs.equals(sessionId)) {
			// The internal server remembers a session this side no longer has; it learns
			// ours from the WELCOME.
			DMZ6.log(0, where(), "the internal server asked for session " + theirs + " which we do not have, answering with " + sessionId);
		}
		notePeerRecovery(p.getProperty("rv", ""));
		DataOutputStream out = new DataOutputStream(sock.getOutputStream());
		DMZ6.write(out, 87, 0, "WELCOME v=6 sess=" + sessionId + " win=" + window + " rv=" + RECOVERY);

		if (num < 0 || num >= links.length) num = 0;
		DMZ6Link link = new DMZ6Link(this, num, sock);
		install(link);
		DMZ6.log(0, where(), "link " + num + " accepted from " + sock.getInetAddress().getHostAddress() + ", peer window " + DMZ6.bytes(peerWindow));
	}

	void install(DMZ6Link link) {
		DMZ6Link old = null;
		synchronized (linksLock) {
			old = links[link.num];
			links[link.num] = link;
		}
		if (old != null && old.alive) old.die("replaced by a new link " + link.num);
		link.start();
		// parked channels of ours can use this one
		repinParkedChannels();
	}

	void onLinkDown(DMZ6Link link) {
		synchronized (linksLock) {
			if (link.num < links.length && links[link.num] == link) links[link.num] = null;
		}
		// park this link's channels, or abort them when resume is off
		int moved = 0;
		Iterator<DMZ6Channel> it = channels.values().iterator();
		while (it.hasNext()) {
			DMZ6Channel ch = it.next();
			if (ch.link != link) continue;
			if (!DMZ6.resume()) {
				ch.abort("its link went down and resume is off");
				continue;
			}
			if (ch.park(link)) moved++;
		}
		if (moved > 0) DMZ6.log(0, where(), "link " + link.num + " went down with " + moved + " channel(s) on it, they are parked and will resume (ours re-pin now, theirs when the peer re-pins them)");
		repinParkedChannels();
	}

	/** Remember whether the other side supports the current recovery version, and warn the
	 first time it does not, and again whenever it stops being current. */
	void notePeerRecovery(String rv) {
		int v = 0;
		try { v = Integer.parseInt(rv.trim()); }
		catch (Exception e) { v = 0; }
		boolean current = v >= RECOVERY;
		if (!current && (peerCurrent || !warnedOldPeer)) {
			warnedOldPeer = true;
			DMZ6.log(0, where(), "the " + (client ? "DMZ" : "internal server") + " runs an older DMZ v6 build. Transfers work, but recovery from a lost link needs both sides on the same build: some transfers may fail instead of resuming until it is upgraded.");
		}
		peerCurrent = current;
	}
	boolean warnedOldPeer = false;

	/** How long a parked channel owned by the peer waits for its RESUME before we ask the
	 peer whether it still has that channel (at most a third of the park grace). */
	static final long INQUIRE_AFTER = 5000;

	/** Give every one of our own parked channels a live link. */
	void repinParkedChannels() {
		Iterator<DMZ6Channel> it = channels.values().iterator();
		while (it.hasNext()) {
			DMZ6Channel ch = it.next();
			if (ch.dead || !ch.weOwn()) continue;
			while (!ch.dead && ch.link == null) {
				DMZ6Link l = pickLink();
				if (l == null) return;
				ch.repin(l);
			}
		}
	}

	/** Round robin over whatever links are up. */
	DMZ6Link pickLink() {
		synchronized (linksLock) {
			for (int x = 0; x < links.length; x++) {
				DMZ6Link l = links[(nextLink++ & 0x7fffffff) % links.length];
				if (l != null && l.alive) return l;
			}
			return null;
		}
	}

	int liveLinks() {
		int n = 0;
		synchronized (linksLock) {
			for (int x = 0; x < links.length; x++) if (links[x] != null && links[x].alive) n++;
		}
		return n;
	}

	/** Open a channel to the other side of this session and return one end as a plain socket.
	 @param spec what the channel is for, sent as the OPEN payload.
	 @throws IOException if no link is up. */
	public Socket openChannel(String spec) throws IOException {
		DMZ6Link l = pickLink();
		if (l == null) throw new IOException("DMZ6: no live link to the " + (client ? "DMZ" : "internal server") + " right now");
		int id = 0;
		synchronized (channelLock) {
			id = nextChannel;
			nextChannel += 2;
			if (nextChannel < 0) nextChannel = client ? 2 : 1;
		}
		DMZ6Channel ch = new DMZ6Channel(this, id, spec, window);
		// pin and register it; if the link died in the meantime, park it and find another
		ch.pinFirst(l);
		channels.put(Integer.valueOf(id), ch);
		if (!l.alive && ch.park(l)) repinParkedChannels();
		l.post(79, id, spec);
		ch.startPump();
		DMZ6.log(1, ch.where(), "OPEN " + spec + " (ours)");
		return ch.socket();
	}

	void forget(DMZ6Channel ch) {
		if (ch.id != 0) recentlyClosed.put(Integer.valueOf(ch.id), new Finished(ch.sent, ch.finishedClean, ch.stopSent));
		channels.remove(Integer.valueOf(ch.id));
		if (ch.id != 0) return;
		// The command channel closed: report it unless the session is closing or rebuilding it.
		if (running && !rebuilding) handler.onSessionReset("the command channel closed");
	}

	int channelCount() {
		return channels.size();
	}

	/** Tear down every channel except the command channel.
	 @param tell if true each channel is aborted, which tells the peer; if false it is
	 dropped quietly, as when the peer has been replaced. */
	void resetChannels(String why, boolean tell) {
		Iterator<DMZ6Channel> it = channels.values().iterator();
		while (it.hasNext()) {
			DMZ6Channel ch = it.next();
			if (ch.id == 0) continue;
			if (tell) ch.abort(why);
			else ch.drop(why);
		}
	}

	// -------------------------------------------------------------- frame dispatch

	void onFrame(DMZ6Link link, DMZ6.Frame f) {
		switch (f.type) {
		case 79: // OPEN
			onOpen(link, f.channel, f.text(), false);
			break;
		case 80: // ping, answered with the same payload
			link.post(81, 0, f.b, 0, f.b.length);
			break;
		case 81:
			break;
		case 82: // RESUME
			onResume(link, f);
			break;
		default: {
			DMZ6Channel ch = channels.get(Integer.valueOf(f.channel));
			if (ch == null) {
				// DATA for a channel we do not have: an unknown channel is aborted, a finished
				// one we stopped gets its STOP re-sent, at most once a second.
				if (f.type == 68 && f.channel != 0) {
					Finished done = recentlyClosed.get(Integer.valueOf(f.channel));
					if (done == null) link.post(88, f.channel, "no such channel");
					else if (done.stopSent && System.currentTimeMillis() - done.lastStopAt > 1000) {
						done.lastStopAt = System.currentTimeMillis();
						link.post(83, f.channel, "re-sent, the channel has finished");
					}
				}
				return;
			}
			switch (f.type) {
			case 65: // ACK
				try { ch.onAck(Long.parseLong(f.text().trim())); }
				catch (Exception e) { DMZ6.log(1, ch.where(), "bad ACK payload [" + f.text() + "]"); }
				break;
			case 68: // DATA
				ch.onData(link, f.b);
				break;
			case 67: // CLOSE
				ch.onClose(link, f.text());
				break;
			case 88: // ABORT
				ch.onAbort(f.text());
				break;
			case 83: // STOP
				ch.onStop("the peer asked us to: " + f.text());
				break;
			default:
				DMZ6.log(1, link.where(), "ignoring unknown frame type '" + (char) f.type + "' on channel " + f.channel);
				break;
			}
			}
		}
	}

	void onOpen(DMZ6Link link, int id, String spec, boolean resuming) {
		if (id == 0) {
			DMZ6.log(0, DMZ6.tag(sessionId, link.num, id), "ignoring an OPEN for the command channel, it always exists");
			return;
		}
		if (!link.alive) {
			DMZ6.log(1, DMZ6.tag(sessionId, link.num, id), "ignoring an OPEN for " + spec + " that came in on a link that is already down");
			return;
		}
		// A replayed OPEN for a channel that already finished must not run the transfer again.
		if (recentlyClosed.containsKey(Integer.valueOf(id))) {
			DMZ6.log(1, DMZ6.tag(sessionId, link.num, id), "ignoring a late OPEN for " + spec + ", that channel has already finished");
			return;
		}
		if (channels.containsKey(Integer.valueOf(id))) {
			DMZ6.log(1, DMZ6.tag(sessionId, link.num, id), "ignoring an OPEN for " + spec + ", channel " + id + " is already open");
			return;
		}
		DMZ6Channel ch = null;
		try {
			ch = new DMZ6Channel(this, id, spec, window);
			ch.pinFirst(link);
			if (resuming) ch.holdForResume();
			// another link may have built the same channel concurrently
			if (channels.putIfAbsent(Integer.valueOf(id), ch) != null) {
				DMZ6.log(1, DMZ6.tag(sessionId, link.num, id), "channel " + id + " was built by another link at the same moment, keeping that one");
				return;
			}
			// re-check now that it is registered, in case it finished meanwhile
			if (recentlyClosed.containsKey(Integer.valueOf(id))) {
				channels.remove(Integer.valueOf(id), ch);
				DMZ6.log(1, DMZ6.tag(sessionId, link.num, id), "ignoring a late OPEN for " + spec + ", that channel has already finished");
				return;
			}
			ch.startPump();
			DMZ6.log(1, ch.where(), "OPEN " + spec + " (theirs)");
			handler.onChannel(spec, ch.socket(), ch);
		} catch (Throwable t) {
			// Telling the other side matters: its connect is waiting for our accept, and
			// an ABORT lets it give up instead of waiting for a socket that will never come.
			DMZ6.log(0, DMZ6.tag(sessionId, link.num, id), "could not open " + spec + ": " + t);
			if (ch != null) ch.abort("open failed: " + t);
			else link.post(88, id, "open failed");
		}
	}

	/** A RESUME attempts to bring back a channel that a link failure parked. */
	void onResume(DMZ6Link link, DMZ6.Frame f) {
		// RESUME payload: "<peerReceived> [delivered=<peerDelivered>] [epoch=N] [inquire=1] <spec>".
		// delivered defaults to peerReceived. inquire=1 only asks whether we still have the channel.
		String payload = f.text().trim();
		long peerReceived = 0;
		long peerDelivered = -1;
		long peerEpoch = -1;
		boolean inquiry = false;
		String spec = "";
		try {
			String[] parts = payload.split(" ");
			peerReceived = Long.parseLong(parts[0].trim());
			for (int x = 1; x < parts.length; x++) {
				if (parts[x].startsWith("delivered=")) peerDelivered = Long.parseLong(parts[x].substring("delivered=".length()));
				else if (parts[x].startsWith("epoch=")) peerEpoch = Long.parseLong(parts[x].substring("epoch=".length()));
				else if (parts[x].equals("inquire=1")) inquiry = true;
				else if (!parts[x].equals("")) spec += (spec.equals("") ? "" : " ") + parts[x];
			}
		} catch (Exception e) {
			DMZ6.log(0, DMZ6.tag(sessionId, link.num, f.channel), "bad RESUME payload [" + payload + "]");
			return;
		}
		if (peerDelivered < 0) peerDelivered = peerReceived;
		DMZ6Channel ch = channels.get(Integer.valueOf(f.channel));
		// An inquiry about a live channel needs no answer, an unknown one is reported gone,
		// a finished one is answered below like a resume.
		if (inquiry) {
			if (ch != null) return;
			if (recentlyClosed.get(Integer.valueOf(f.channel)) == null) {
				link.post(88, f.channel, "no such channel");
				return;
			}
		}
		if (ch == null) {
			if (f.channel == 0) {
				DMZ6.log(0, DMZ6.tag(sessionId, link.num, f.channel), "RESUME for the command channel but it does not exist, ignoring");
				return;
			}
			// Did this channel already finish? A clean finish and a RESUME claiming everything
			// we sent means the peer got it all, so CLOSE; anything else is unresumable, so ABORT.
			Finished done = recentlyClosed.get(Integer.valueOf(f.channel));
			if (done != null) {
				if (done.stopSent) link.post(83, f.channel, "re-sent, the channel has finished");
				if (done.clean && peerReceived == done.sent) link.post(67, f.channel, "channel already finished, sent=" + done.sent);
				else link.post(88, f.channel, "channel already finished, it cannot be resumed");
				return;
			}
			// an unknown id from our own id space is not a channel we have
			if (f.channel % 2 == 0 == client) {
				link.post(88, f.channel, "no such channel");
				return;
			}
			if (peerReceived > 0 || peerDelivered > 0) {
				// bytes already flowed on a channel we have forgotten, it cannot be restarted honestly
				link.post(88, f.channel, "channel finished and forgotten, it cannot be resumed");
				return;
			}
			// Nothing has flowed yet: build the channel from the spec, then resume it below.
			DMZ6.log(1, DMZ6.tag(sessionId, link.num, f.channel), "RESUME for a channel we never saw, opening it from the spec it carried");
			onOpen(link, f.channel, spec, true);
			ch = channels.get(Integer.valueOf(f.channel));
			if (ch == null) {
				link.post(88, f.channel, "could not open " + spec);
				return;
			}
		}
		ch.onPeerResume(link, peerReceived, peerDelivered, peerEpoch);
	}

	// -------------------------------------------------------------- keeper

	void startKeeper() {
		try {
			Worker.startWorker(new Runnable() {
				public void run() {
					keeper();
				}
			}, "DMZ6 keeper " + (client ? "(internal)" : "(dmz)"));
		} catch (IOException e) {
			DMZ6.log(0, where(), "could not start the keeper thread: " + e);
		}
	}

	void keeper() {
		long lastDump = System.currentTimeMillis();
		long lastRedial = 0;
		long noLinksSince = 0;
		while (running) {
			try {
				Thread.sleep(1000);
				if (DMZ6.stopping()) {
					DMZ6.log(0, where(), "server is shutting down, closing the session");
					close();
					return;
				}
				synchronized (linksLock) {
					for (int x = 0; x < links.length; x++) if (links[x] != null) links[x].heartbeat();
				}

				if (client && System.currentTimeMillis() - lastRedial > redialInterval()) {
					lastRedial = System.currentTimeMillis();
					redialMissingLinks();
				}

				// The DMZ side has no business sitting on channels forever with nothing to talk through.
				if (!client && liveLinks() == 0) {
					if (noLinksSince == 0) noLinksSince = System.currentTimeMillis();
					else if (System.currentTimeMillis() - noLinksSince > DMZ6.parkSeconds() * 1000l) {
						DMZ6.log(0, where(), "no links for " + DMZ6.parkSeconds() + "s, closing the session (a fresh one is built when the internal server returns)");
						close();
						DMZ6Server.sessionEnded(this);
						return;
					}
				} else noLinksSince = 0;

				long now = System.currentTimeMillis();
				long parkGrace = DMZ6.parkSeconds() * 1000l;
				Iterator<DMZ6Channel> it = channels.values().iterator();
				while (it.hasNext()) {
					DMZ6Channel ch = it.next();
					if (ch.dead) continue;
					ch.maybeAck(true);
					// A parked channel of the peer's that is still waiting for its RESUME: ask the
					// peer whether it still has the channel instead of waiting out the whole grace.
					if (peerCurrent && !ch.weOwn() && ch.link == null && ch.waitingForResume
							&& now - ch.resumeWaitSince > Math.min(INQUIRE_AFTER, parkGrace / 3)) {
						DMZ6Link l = pickLink();
						if (l != null) ch.inquire(l);
					}
					// The peer never confirmed the tail of what we sent.
					if (ch.lingering && now - ch.lingerSince > parkGrace) ch.teardown("the peer did not confirm the last " + DMZ6.bytes(ch.sent - ch.acked) + " within " + DMZ6.parkSeconds() + "s", true);
					// A closing channel whose handler's output made no progress within the grace.
					if (ch.closingSince > 0 && !ch.dead && !ch.lingering && now - ch.closingSince > parkGrace) ch.abort("what its handler wrote made no progress for " + DMZ6.parkSeconds() + "s");
					// Nobody came back for a parked channel: end it.
					if (ch.waitingForResume && now - ch.resumeWaitSince > parkGrace) ch.abort(
							ch.link == null && liveLinks() == 0 ? "parked for over " + DMZ6.parkSeconds() + "s with no link to resume on"
									: "it could not be resumed within " + DMZ6.parkSeconds() + "s");
				}

				// forget finished channels after two park-grace periods
				Enumeration<Integer> keys = recentlyClosed.keys();
				while (keys.hasMoreElements()) {
					Integer id = keys.nextElement();
					Finished t = recentlyClosed.get(id);
					if (t != null && now - t.when > parkGrace * 2) recentlyClosed.remove(id);
				}

				if (now - lastDump > DMZ6.dumpSeconds() * 1000l && DMZ6.logging(2)) {
					lastDump = now;
					dump();
				}
			} catch (InterruptedException e) {
				return;
			} catch (Throwable t) {
				DMZ6.log(1, where(), "keeper: " + t);
			}
		}
	}

	int redialFailures = 0;

	/** How long to wait before the next redial attempt: every second at first, then backing
	 off to every five and finally every thirty seconds while the failures continue. */
	long redialInterval() {
		if (redialFailures < 5) return 1000;
		if (redialFailures < 20) return 5000;
		return 30000;
	}

	void redialMissingLinks() {
		if (DMZ6.stopping()) return;
		for (int x = 0; x < links.length; x++) {
			boolean missing = false;
			synchronized (linksLock) {
				missing = links[x] == null || !links[x].alive;
			}
			if (missing) {
				try {
					dial(x);
					redialFailures = 0;
				} catch (Exception e) {
					redialFailures++;
					// only the first few failures are logged at the normal level
					DMZ6.log(redialFailures <= 3 ? 0 : 2, where(), "link " + x + " redial to " + host + ":" + port + " failed (attempt " + redialFailures + ", retrying every " + redialInterval() / 1000 + "s): " + e);
					return;
				}
			}
		}
	}

	public void dump() {
		DMZ6.log(2, where(), "--- " + (client ? "internal" : "dmz") + " side, " + liveLinks() + "/" + links.length + " links up, " + channels.size() + " channel(s), " + new Date() + " ---");
		synchronized (linksLock) {
			for (int x = 0; x < links.length; x++) {
				DMZ6.log(2, where(), links[x] == null ? "link=" + x + " (not connected)" : links[x].describe());
			}
		}
		Iterator<DMZ6Channel> it = channels.values().iterator();
		while (it.hasNext()) DMZ6.log(2, where(), it.next().describe());
	}

	public void close() {
		if (!running) return;
		running = false;
		DMZ6.log(0, where(), "shutting down the session");
		resetChannels("session shutting down", true);
		if (control != null) control.abort("session shutting down");
		// The ABORTs above are queued, not written: give the links a moment to send them
		// before they are killed. Skipped when called with the links lock held.
		if (!Thread.holdsLock(linksLock)) flushLinks(500);
		synchronized (linksLock) {
			for (int x = 0; x < links.length; x++) if (links[x] != null) links[x].die("session shutting down");
		}
	}

	/** Wait, up to a bound, for every link's outbound queue to empty. Called only from
	 teardown paths that are about to close sockets, so the queued frames reach the peer first. */
	void flushLinks(long maxMillis) {
		long until = System.currentTimeMillis() + maxMillis;
		while (System.currentTimeMillis() < until) {
			boolean pending = false;
			long pause;
			synchronized (linksLock) {
				for (int x = 0; x < links.length; x++) if (links[x] != null && links[x].alive && !links[x].outQueue.isEmpty()) pending = true;
				pause = pending ? 10 : 50;
			}
			try { Thread.sleep(pause); } catch (InterruptedException e) { return; }
			if (!pending) return;
		}
	}
}
