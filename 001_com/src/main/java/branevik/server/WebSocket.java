/*
 * Serves one upgraded HTTP connection as a WebSocket that carries the chunks of a single upload or
 * download transfer. handleWebSockets answers the handshake, admits the socket against
 * per-transfer and per-session socket limits, then runs up to three loops: the calling thread
 * reads and unmasks client frames, a writer worker drains the outbound_queue shared through the
 * WebTransfer, and for downloads a pusher worker picks chunk numbers to queue. Memory for uploaded
 * messages is charged against a static server-wide byte budget guarded by inflight_lock, and given
 * back after each complete message and on exit. The closed flag, set by every close path, stops
 * all the loops.
 */
package branevik.server;

import com.branevik.client.Worker;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.UserTools;
import branevik.handlers.WebTransfer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class WebSocket {
	/**
	 * Also added as slack to max_message for uploads, on top of the chunk size itself.
	 */
	static final int PIECE_SIZE = 65536;	// most bytes read from the socket at once

	/**
	 * Sum of the bytes charged by every socket for its message buffers; read and changed only
	 * under inflight_lock, where reserve waits and release notifies.
	 */
	static long inflight_bytes = 0;
	static final Object inflight_lock = new Object();

	/**
	 * Keyed by session id; admit increments through compute and leave decrements, removing the
	 * entry at zero, so the map only holds sessions that still have counted sockets.
	 */
	static final ConcurrentHashMap<String, AtomicInteger> session_sockets = new ConcurrentHashMap<String, AtomicInteger>();			// live WebSockets per session
	static final int MAX_OUTBOUND_QUEUE = 1000;						// above this the client stopped reading its answers, see processIncomingPackets

	/// utf-8 text of at most 125 bytes, never split a character
	static byte[] clip125(String s) throws Exception {
		// Drops one trailing character at a time and re-encodes, so a multibyte character is
		// removed whole; a 130-byte ASCII string loses its last 5 characters.
		byte[] b = s.getBytes("UTF8");
		while (b.length > 125 && s.length() > 0) {
			s = s.substring(0, s.length() - 1);
			b = s.getBytes("UTF8");
		}
		return(b);
	}

	/// an uploaded message, written as it grows, doubling copies the whole thing over and over
	static class MessageBuffer extends ByteArrayOutputStream {
		static final int STEP = 1024 * 1024;			// most growth per single reallocation, bounds the peak memory of the grow

		int capacity() {
			return(buf.length);							// what is actually held, may run ahead of size while a grow is building
		}

		/// bytes this message will have while the next len get written,
		/// generous enough that a long message reallocates a few times instead of for every buffer, but not past the
		/// bytes actually coming, charging more than gets used waits for memory the message never needs
		int capacityFor(int len, long room) {
			// Example: 4194304 bytes held and used, len 65536: need is 4259840 and grown is
			// 4194304 + 1048576 = 5242880. With room of 10 MB the result is 5242880; with room 0
			// it is min(5242880, 4259840) = 4259840, exactly what is needed.
			long need = (long)count + (long)len;
			if (need <= buf.length) {
				return(buf.length);
			}
			// Small buffers roughly double, at least 4096 is added, and never more than STEP: 2048
			// grows to 6144, 3 MB grows to 4 MB.
			long grown = buf.length + Math.min(Math.max(buf.length, 4096), STEP);
			// Never below need, and never past need plus the bytes still announced for the frame.
			long target = Math.max(need, Math.min(grown, need + room));
			return((int)Math.min(target, 2147483639L));			// hard ceiling keeps the allocation safe even when no transfer cap applies
		}

		/**
		 * Only enlarges; the copy keeps the bytes already written. The caller reserves the extra
		 * bytes from the server-wide budget before calling this.
		 */
		void grow(int capacity) {
			if (capacity > buf.length) {
				buf = Arrays.copyOf(buf, capacity);
			}
		}
	}

	ServerSessionHTTP parent_http = null;
	/**
	 * Set by the reader on a ping and taken with getAndSet by the writer, so each pong goes out at
	 * most once and a newer ping replaces an unsent one.
	 */
	final AtomicReference<byte[]> pending_pong = new AtomicReference<byte[]>();      // pong payload waiting for the single writer thread
	/**
	 * The same Vector for every socket on this transfer, created under transfer_lock in
	 * handleWebSockets, so any socket's writer may send what another socket queued.
	 */
	Vector outbound_queue = null;
	/**
	 * After handleWebSockets it holds only the text before the first "~"; chunk keys are rebuilt
	 * as transfer_key + "~" + chunk number.
	 */
	String transfer_key = null;
	/**
	 * Also serves as the monitor for the shared counters and the chunk counter.
	 */
	WebTransfer transfer_lock = null;
	String transfer_direction = "";	// upload or download
	volatile boolean closed = false;

	/**
	 * Time of the last full resend scan in getNextChunkNum; the pusher resets it to 0 so its first
	 * call scans.
	 */
	long last_chunk_resend_check = 0;
	/**
	 * This socket's ordinal among the sockets that joined the transfer, taken from a counter in
	 * transfer_lock that only grows; used in thread names.
	 */
	int web_sock_num = 0;
	/**
	 * Milliseconds; chunks unacknowledged longer than this are listed as pending, and resend scans
	 * run at most this often.
	 */
	public long ws_download_ack_timeout = 20000;
	public long ws_old_timeout_secs = 60;	// chunks unacknowledged longer than this get resent
	long max_message = 125;			// most a single message may carry, control packets only until admit raises it for an upload
	/**
	 * This socket's share of inflight_bytes; release never returns more than this.
	 */
	long charged = 0;				// bytes this socket holds of the server wide buffer, released when the message is handled
	/**
	 * Together with admitted_session, records exactly what admit counted, so leave undoes that
	 * much even when admit refused part-way.
	 */
	boolean admitted_transfer = false;
	String admitted_session = null;

	public WebSocket(ServerSessionHTTP parent_http){
		this.parent_http = parent_http;
		ws_download_ack_timeout = ServerStatus.LG("ws_download_ack_timeout");
		ws_old_timeout_secs = ServerStatus.LG("ws_old_timeout_secs");
	}

	public void handleWebSockets(String header0) throws Exception{
		if(header0.indexOf("/U/") >= 0){
			// The key lies between the path marker and the last space of the request line, the
			// space before the HTTP version.
			transfer_key = Common.url_decode(header0.substring(header0.indexOf("/U/") + "/U/".length(), header0.lastIndexOf(" ")));
			transfer_lock = parent_http.processUploadSegment(null, transfer_key, 0, 0, null, false);
			transfer_direction = "upload";

		}else if(header0.indexOf("/DOWNLOAD/") >= 0){
			transfer_direction = "download";
			transfer_key = Common.url_decode(header0.substring(header0.indexOf("/DOWNLOAD/") + "/DOWNLOAD/".length(), header0.lastIndexOf(" ")));
		}
		if(transfer_direction.equals("download")){
			Properties html5_transfers = ServerStatus.siPG("html5_transfers");
			// Waits for the download to be registered: sleeps 0, 1, ... 99 ms, then 100 ms for the
			// remaining tries, about 4950 + 10000 ms in all before failing.
			for(int x=0; x<200; x++){
				// Looked up as session id + "_" + the key text before any "~".
				transfer_lock = (WebTransfer)html5_transfers.get(parent_http.thisSession.getId() + "_" + transfer_key.split("~")[0]);
				if(transfer_lock != null){
					break;
				}
				Thread.sleep(x < 100 ? x : 100);
			}
			if(transfer_lock == null){
				throw new Exception("No open file found for transfer_id:" + transfer_key);
			}
			if(transfer_lock.getVal("status", "").startsWith("ERROR:")){
				throw new Exception(transfer_lock.getVal("status", ""));
			}
			// Claimed only once the transfer exists and its status carries no ERROR: prefix.
			transfer_lock.claim();
		}

		// Every later frame goes through this buffer, so the writer flushes each round and both
		// close writers flush after writing.
		parent_http.original_os = new BufferedOutputStream(parent_http.original_os);

		if(transfer_key.indexOf("~") >= 0){
			transfer_key = transfer_key.substring(0, transfer_key.indexOf("~")).trim();
		}

		// The accept value is the Base64 SHA-1 of the client key joined with the protocol's fixed
		// GUID, as the WebSocket handshake requires.
		String websocket_key = Common.getSHA1Base64(new ByteArrayInputStream((parent_http.headerLookup.getProperty("SEC-WEBSOCKET-KEY").trim() + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes("UTF8")));

		parent_http.write_command_http("HTTP/1.1 101 Switching Protocols");
		parent_http.write_command_http("Upgrade: websocket");
		parent_http.write_command_http("Connection: Upgrade");
		parent_http.write_command_http("Sec-WebSocket-Accept: " + websocket_key);
		parent_http.write_command_http("");
		parent_http.done = true;

		try{
			// Possible for an upload when processUploadSegment yields no transfer; the finally
			// block still closes.
			if(transfer_lock == null){
				return;			/// no transfer to serve
			}
			// admit may have counted this socket before refusing, which is why leave always runs
			// in the finally block.
			String refused = admit();
			if(refused == null){
				// Under the transfer lock, so sockets opening together share one queue and get
				// distinct numbers.
				synchronized (transfer_lock) {
					if(transfer_lock.getObj("outbound_queue") == null){
						transfer_lock.putObj("outbound_queue", new Vector());
					}
					outbound_queue = (Vector)transfer_lock.getObj("outbound_queue");
					web_sock_num = Integer.parseInt(transfer_lock.getVal("web_sock_num", "" + web_sock_num));
					web_sock_num++;
					transfer_lock.putObj("web_sock_num", "" + web_sock_num);
				}

				// outbound_queue must be set before either worker starts, since both use it at
				// once; the reader then blocks here until close, end of stream or error.
				startupOutboundProcessor();

				if(transfer_direction.equals("download")){
					startDownloadPusher();
				}

				Thread.currentThread().setName(Thread.currentThread().getName() + ":processIncomingPackets");
				processIncomingPackets();
			}else{
				/// the handshake was already answered, refuse with a close frame
				Log.log("HTTP_SERVER", 0, parent_http.sock + ":WebSocket refused:transfer_key=" + transfer_key + ":" + refused);
				// The socket is refused with policy code 1008 and the reason from admit.
				writeWebSocketClose(1008, refused);
			}
		}finally{
			// Undoes admit's counts first, then sends a bare close frame unless some path already
			// closed.
			leave();
			if(!closed){
				writeWebSocketClose();
			}
		}
	}

	/// the reason for a 1008 close, null to let the socket run
	String admit(){
		Properties limits = sessionLimits();

		/// grown to what the limits allow
		boolean upload = transfer_direction.equals("upload");
		if(upload){
			// Never below 1 MB, raised to the largest chunk size any limit allows.
			double mb = Math.max(ServerStatus.LG("ws_max_message_mb"), 1);
			mb = Math.max(mb, limitNumber(limits.getProperty("upload_MaxChunkSizeInMB", "")));
			mb = Math.max(mb, limitNumber(limits.getProperty("upload_StartChunkSizeInMB", "")));
			mb = Math.max(mb, limitNumber(limits.getProperty("WSUploadDefaultChunkSize", "")));
			mb = Math.min(mb, 1024);	/// never more than 1024 mb per message
			// Example: a limit of 20 MB gives 20 * 1048576 + 65536 = 21037056 bytes; the 1024 cap
			// keeps the result at most 1073807360, inside int range for MessageBuffer.
			max_message = (long)Math.ceil(mb * 1024.0 * 1024.0) + PIECE_SIZE;	/// room for the chunk number and framing over the chunk body itself
		}else{
			max_message = 125;	/// a download client only ever acknowledges
		}

		/// sockets allowed on this transfer
		double requests = limitNumber(limits.getProperty(upload ? "WSUploadMaxRequests" : "WSDownloadMaxRequests", ""));
		// Defaults to 10, capped at 1000; a fraction such as 0.5 truncates to 0 and also falls
		// back to 10. Doubling after adding 1 gives 22 for 10 and 2002 for 1000.
		int per_transfer = (int)Math.min(requests > 0 ? requests : 10, 1000);
		if(per_transfer < 1){
			per_transfer = 10;
		}
		per_transfer = (per_transfer + 1) * 2;

		synchronized (transfer_lock) {
			// Stored as text on the transfer; checked and raised under the lock so concurrent
			// admits see each other's counts.
			int live = Integer.parseInt(transfer_lock.getVal("ws_live_sockets", "0"));
			if(live >= per_transfer){
				return("too many sockets for this transfer:" + live + " open, " + per_transfer + " allowed");
			}
			transfer_lock.putObj("ws_live_sockets", "" + (live + 1));
			// Set right after the increment so leave undoes it even when the session check below
			// refuses.
			admitted_transfer = true;
		}

		// Recorded before the increment so a refusal below still gets decremented by leave.
		admitted_session = parent_http.thisSession.getId();
		final int[] live = new int[1];
		session_sockets.compute(admitted_session, (k, v) -> {	/// atomic, two opens at once cannot both pass the count
			if(v == null){
				v = new AtomicInteger();
			}
			live[0] = v.incrementAndGet();
			return(v);
		});
		long per_session = ServerStatus.LG("ws_max_sockets_per_session");
		// A setting of 0 or less means no per-session limit; the message reports the sockets that
		// were open before this one.
		if(per_session > 0 && live[0] > per_session){
			return("too many sockets for this session:" + (live[0]-1) + " open, " + per_session + " allowed");
		}
		return(null);
	}

	void leave(){
		// Flags are cleared as each count is undone, so a second call changes nothing.
		if(admitted_transfer){
			admitted_transfer = false;
			synchronized (transfer_lock) {
				int live = Integer.parseInt(transfer_lock.getVal("ws_live_sockets", "1"));
				// Floored at 0; the default "1" keeps a missing count from going negative.
				transfer_lock.putObj("ws_live_sockets", "" + Math.max(live - 1, 0));
			}
		}
		if(admitted_session != null){
			// Returning null removes the entry once the session's count reaches 0.
			session_sockets.computeIfPresent(admitted_session, (k, v) -> v.decrementAndGet() <= 0 ? null : v);
			admitted_session = null;
		}
	}

	/**
	 * Only these keys are merged; addLimit ignores any other key.
	 */
	static final String[] LIMIT_KEYS = {"upload_MaxChunkSizeInMB", "upload_StartChunkSizeInMB", "WSUploadDefaultChunkSize", "WSUploadMaxRequests", "WSDownloadMaxRequests"};

	/// the web_customizations limits merged, highest value per key wins so an inherited 0 cannot close a limit
	public static Properties limitCustomizations(Vector customizations) {
		Properties limits = new Properties();
		if(customizations == null){
			return(limits);
		}
		for(int x=0; x<customizations.size(); x++){
			// Entries that are not Properties are skipped; each entry supplies a "key" and a
			// "value".
			if(customizations.elementAt(x) instanceof Properties){
				Properties p = (Properties)customizations.elementAt(x);
				addLimit(limits, p.getProperty("key", ""), p.getProperty("value", ""));
			}
		}
		return(limits);
	}

	static void addLimit(Properties limits, String key, String value){
		boolean limit_key = false;
		for(int x=0; x<LIMIT_KEYS.length; x++){
			if(LIMIT_KEYS[x].equals(key)){
				limit_key = true;
			}
		}
		if(!limit_key){
			return;
		}
		// Stored as a double's text, "20" becomes "20.0", which limitNumber parses back; an equal
		// or smaller value leaves the stored one.
		double d = limitNumber(value);
		if(d > limitNumber(limits.getProperty(key))){
			limits.put(key, "" + d);
		}
	}

	static double limitNumber(String value){
		try{
			// Example: " 8 " gives 8.0, while "-3", "abc", NaN, infinity and null (its exception
			// is caught) all give 0, meaning no limit given.
			double d = Double.parseDouble(value.trim());
			return(d > 0 && !Double.isInfinite(d) ? d : 0);
		}catch(Exception e){}
		return(0);
	}

	/// the merged limits of this session: the given ws_limit_customizations and the user's web_customizations,
	/// those of the default user when the session has neither
	Properties sessionLimits() {
		Properties limits = new Properties();
		Object given = parent_http.thisSession.get("ws_limit_customizations");
		// Given limits go in first; the user's customizations are then merged with the same
		// highest-wins rule.
		if(given instanceof Properties){
			Properties p = (Properties)given;
			for(int x=0; x<LIMIT_KEYS.length; x++){
				addLimit(limits, LIMIT_KEYS[x], p.getProperty(LIMIT_KEYS[x], ""));
			}
		}
		Vector own = null;
		if(parent_http.thisSession.user != null && parent_http.thisSession.user.get("web_customizations") instanceof Vector){
			own = (Vector)parent_http.thisSession.user.get("web_customizations");
		}
		// The default user is consulted only when the session has neither its own customizations
		// nor given limits.
		if(own == null && !(given instanceof Properties)){
			try{
				Properties default_user = UserTools.ut.getUser(parent_http.thisSession.uiSG("listen_ip_port"), "default", false);
				if(default_user != null && default_user.get("web_customizations") instanceof Vector){
					own = (Vector)default_user.get("web_customizations");
				}
			}catch(Exception e){
				// A failed lookup is only logged; the limits stay as collected so far.
				Log.log("HTTP_SERVER", 1, e);
			}
		}
		Properties p = limitCustomizations(own);
		for(int x=0; x<LIMIT_KEYS.length; x++){
			addLimit(limits, LIMIT_KEYS[x], p.getProperty(LIMIT_KEYS[x], ""));
		}
		return(limits);
	}

	/// charge more of the server wide buffer, the socket stops reading meanwhile and
	/// TCP stops the sender, gives up once ws_inflight_wait_secs have passed
	boolean reserve(long n) throws InterruptedException {
		// ws_max_inflight_mb of 512 gives 536870912 bytes; 0 or less falls back to a quarter of
		// the maximum heap.
		long max = ServerStatus.LG("ws_max_inflight_mb") * 1024 * 1024;
		if(max <= 0){
			max = Runtime.getRuntime().maxMemory() / 4;			/// a fraction of the heap by default
		}
		long deadline = System.currentTimeMillis() + (1000 * ServerStatus.LG("ws_inflight_wait_secs"));
		boolean warned = false;
		synchronized (inflight_lock) {
			while(inflight_bytes + n > max){
				/// when only this socket holds the buffer, waiting would never free any of it
				if(inflight_bytes - charged <= 0){
					break;
				}
				long wait = deadline - System.currentTimeMillis();
				if(wait <= 0){
					return(false);
				}
				if(!warned){			/// seen now, not after the deadline
					warned = true;
					Log.log("HTTP_SERVER", 1, "WARNING!  Slowing incoming WebSocket upload, the server wide buffer is full:" + parent_http.sock + ":in flight=" + com.branevik.client.Common.format_bytes_short(inflight_bytes) + " of " + com.branevik.client.Common.format_bytes_short(max) + " (ws_max_inflight_mb)");
				}
				// At most one second per wait so the deadline is rechecked even when no release
				// notifies.
				inflight_lock.wait(Math.min(wait, 1000));
			}
			// Both counters are raised together under the lock, keeping charged a part of
			// inflight_bytes.
			inflight_bytes += n;
			charged += n;
			return(true);
		}
	}

	/// give back what this socket had charged, never more than that
	void release(long n) {
		if(n <= 0){
			return;
		}
		synchronized (inflight_lock) {
			// Clamped to charged, so releasing after a message and again in the finally block
			// cannot take bytes other sockets hold.
			n = Math.min(n, charged);
			inflight_bytes -= n;
			charged -= n;
			// Wakes sockets waiting in reserve to recheck the budget.
			inflight_lock.notifyAll();
		}
	}

	public void startupOutboundProcessor() throws Exception{
		Worker.startWorker(new Runnable() {
			public void run() {
				String thread_name = Thread.currentThread().getName();
				int delay = 1;
				// Runs until the socket closes or closed is set; on an error it sends a close
				// frame and closes the socket, which ends the loop.
				while(!parent_http.sock.isClosed() && !closed){
					try{
						Thread.currentThread().setName(thread_name + ":pending_pong=" + (pending_pong.get() == null ? 0 : 1) + ":outbound_queue=" + outbound_queue.size() + ":delay=" + delay + ":web_sock_num=" + web_sock_num + "/" + transfer_lock.getVal("web_sock_num"));

						// A pending pong goes first and again after each packet, so a ping is not
						// stuck behind long download chunks.
						if(writePendingPong()){
							delay = 1;
						}

						while(outbound_queue.size() > 0 && !closed){
							Properties p = null;
							// Size is checked again under the lock, since writers of other sockets
							// sharing the queue may empty it in between.
							synchronized (outbound_queue) {
								if(outbound_queue.size() > 0){
									p = (Properties)outbound_queue.remove(0);
								}
							}
							if(p != null){
								writePacket(p);
							}
							writePendingPong();
							delay = 1;
						}

						// Flushed every round because the output stream is buffered.
						parent_http.original_os.flush();
					}catch (Exception e) {
						Log.log("HTTP_SERVER", 1, "WebSocket Error:" + e);
						Log.log("HTTP_SERVER", 1, e);
						try{
							writeWebSocketClose();
						}catch (Exception ee) {
							Log.log("HTTP_SERVER", 1, ee);
						}
						try{
							parent_http.sock.close();
						}catch (Exception ee) {
						}
					}
					try{
						// Idle rounds sleep 1, 2, 3 ... ms up to 100; any work resets the delay to
						// 1.
						Thread.sleep(delay++);
						if(delay > 100){
							delay = 100;
						}
					}catch (Exception e) {
					}
				}
			}
		}, Thread.currentThread().getName() + ":WebSocketOutboundWriter");
	}

	synchronized boolean writePendingPong() throws Exception {
		if(closed){
			return(false);		/// no pong after a close
		}
		byte[] pong = pending_pong.getAndSet(null);
		if(pong == null){
			return(false);
		}
		/// a control payload is at most 125 bytes, one frame always carries it
		byte[] frame = new byte[2 + pong.length];
		// 0x8A is a final pong frame; the length fits the second byte unmasked because the reader
		// rejects control frames over 125 bytes.
		frame[0] = (byte) 0x8A;
		frame[1] = (byte) pong.length;
		System.arraycopy(pong, 0, frame, 2, pong.length);
		if(Log.log("HTTP_SERVER", 2, "")){
			Log.log("HTTP_SERVER", 2, parent_http.sock + ":Writing WebSocket PONG:payload_len=" + pong.length + ":" + ((pong.length < 10)?(new String(pong)):""));
		}
		parent_http.original_os.write(frame);
		return(true);
	}

	public synchronized void writePacket(Properties p) throws Exception{
		// Entries are either a download chunk number, whose bytes are fetched at write time, or a
		// prebuilt header in "msg" with optional bytes in "payload".
		if(p.containsKey("chunk_num")){
			writeChunkPacket(p);
			return;
		}
		byte[] msg = (byte[]) p.get("msg");
		byte[] payload = (byte[]) p.get("payload");

		if(Log.log("HTTP_SERVER", 2, "")){Log.log("HTTP_SERVER", 2, parent_http.sock + ":Writing WebSocket message:" + String.format("%8s", Integer.toBinaryString(msg[0] & 0xFF)).replace(' ', '0') + "_" + String.format("%8s", Integer.toBinaryString(msg[1] & 0xFF)).replace(' ', '0') + ":payload_len=" + (payload == null ? 0:payload.length) + ":" + ((payload != null && payload.length < 10)?(new String(payload)):"") + ":retry=" + p.getProperty("retry"));}

		parent_http.original_os.write(msg);

		if(payload != null){
			parent_http.original_os.write(payload);
		}
	}

	void writeChunkPacket(Properties p) throws Exception {
		/// frame header with the chunk number and length, then the chunk body
		int chunk_num = Integer.parseInt(p.getProperty("chunk_num"));
		// A null result means nothing to write and the entry is simply dropped; endWrite in the
		// finally block pairs with every non-null beginWrite even if writing fails.
		WebTransfer.ChunkWrite w = transfer_lock.beginWrite("" + chunk_num, parent_http.sock);
		if(w == null){
			return;			/// nothing to write for this chunk
		}
		try{
			if(Log.log("HTTP_SERVER", 2, "")){Log.log("HTTP_SERVER", 2, parent_http.sock + ":Writing WebSocket download chunk:chunk_num=" + chunk_num + ":payload_len=" + (w.b.length + 8) + ":retry=" + p.getProperty("retry"));}

			// The payload is the 4-byte chunk number and 4-byte length, then the body. A 50-byte
			// body gives a 10-byte header, 1000 bytes a 12-byte one, and 100000 bytes an 18-byte
			// header with an 8-byte length.
			long len = w.b.length + 8;
			java.nio.ByteBuffer head;
			if(len < 126){
				head = ByteBuffer.allocate(10).put((byte) 0x82).put((byte) len);
			}else if(len <= 65535){
				head = ByteBuffer.allocate(12).put((byte) 0x82).put((byte) 126).putShort((short) len);
			}else{
				head = ByteBuffer.allocate(18).put((byte) 0x82).put((byte) 127).putLong(len);
			}
			// ByteBuffer writes big-endian, matching the network order of the length fields.
			head.putInt(chunk_num).putInt(w.b.length);
			parent_http.original_os.write(head.array());
			parent_http.original_os.write(w.b);
		}finally{
			transfer_lock.endWrite(w);
		}
	}

	public void processIncomingPackets() throws Exception{
		String thread_name = Thread.currentThread().getName();
		boolean upload = transfer_direction.equals("upload");

		parent_http.original_is.mark(0);
		MessageBuffer baos = new MessageBuffer();       // the message being assembled
		// The first 4 bytes of an upload message go here instead of into baos, even across
		// fragments, so baos holds only chunk content.
		byte[] chunk_head = new byte[4];				/// the chunk number of the upload message in flight, the rest is the chunk content
		int chunk_head_len = 0;
		boolean fragmented = false;						/// true while a message is waiting for its last fragment
		try{
			while(!closed){
				Thread.currentThread().setName(thread_name + ":transfer_direction=" + transfer_direction + ":pending_pong=" + (pending_pong.get() == null ? 0:1) + ":outbound_queue=" + outbound_queue.size() + ":web_sock_num=" + web_sock_num + "/" + transfer_lock.getVal("web_sock_num"));

				byte[] fin_rsv123_opcode = new byte[1];
				byte[] mask_payload = new byte[1];

				int i = 0;
				i = com.branevik.client.Common.readFully(parent_http.original_is, fin_rsv123_opcode);
				if(i < 0){
					break;
				}
				boolean fin = (fin_rsv123_opcode[0] & 0b10000000) == 0b10000000;		/// last fragment of a message
				int opcode = (fin_rsv123_opcode[0] & 0b00001111);						/// remaining bits are all expected to be zeros

				i = com.branevik.client.Common.readFully(parent_http.original_is, mask_payload);
				if(i < 0){
					break;
				}
				boolean mask = (mask_payload[0] & 0b10000000) == 0b10000000;
				// Byte 0xFE means masked with 126, so two big-endian length bytes follow; 127
				// means eight.
				long payload_len = mask_payload[0] & 0b01111111;
				if(payload_len == 126){
					byte[] b = new byte[2];
					i = com.branevik.client.Common.readFully(parent_http.original_is, b);
					if(i < 0){
						break;
					}
					payload_len = ((b[0] & 0xff) << 8) | (b[1] & 0xff);
				}else if(payload_len == 127){
					byte[] b = new byte[8];
					i = com.branevik.client.Common.readFully(parent_http.original_is, b);
					if(i < 0){
						break;
					}
					// A 64-bit length with its top bit set reads as negative and is rejected
					// below.
					payload_len = ByteBuffer.wrap(b).getLong();
				}

				if(Log.log("HTTP_SERVER", 2, "")){Log.log("HTTP_SERVER", 2, parent_http.sock + ":Read WebSocket message:" + String.format("%8s", Integer.toBinaryString(fin_rsv123_opcode[0] & 0xFF)).replace(' ', '0') + ":opcode=" + opcode + ":fin=" + (fin ? 1 : 0) + ":payload_len=" + payload_len);}

				boolean control = opcode >= 8;		/// close, ping, pong
				String protocol_error = null;
				if(!mask){
					protocol_error = "unmasked frame";																			/// every client frame must be masked
				}else if(payload_len < 0){
					protocol_error = "bad payload length";
				}else if(opcode > 2 && opcode < 8 || opcode > 10){
					protocol_error = "reserved opcode " + opcode;
				}else if(control && (!fin || payload_len > 125)){
					protocol_error = "control frame over 125 bytes or fragmented";												/// no extended control payloads to begin with
				}else if(!control && opcode == 0 && !fragmented){
					protocol_error = "continuation without a message";
				}else if(!control && opcode != 0 && fragmented){
					protocol_error = "new message inside a fragmented one";
				}
				if(protocol_error != null){
					/// the rejected frame is never read, nothing good follows on this channel
					Log.log("HTTP_SERVER", 1, parent_http.sock + ":WebSocket protocol error:transfer_key=" + transfer_key + ":" + protocol_error);
					writeWebSocketClose(1002, protocol_error);
					break;
				}
				/// the whole message is capped at max_message
				if(!control && chunk_head_len + baos.size() + payload_len > max_message){
					Log.log("HTTP_SERVER", 0, parent_http.sock + ":WebSocket message too big:transfer_key=" + transfer_key + ":announced=" + (chunk_head_len + baos.size() + payload_len) + " allowed=" + max_message);
					writeWebSocketClose(1009, "message too big");
					break;
				}

				byte[] masking_key = new byte[4];
				i = com.branevik.client.Common.readFully(parent_http.original_is, masking_key);
				if(i < 0){
					break;
				}
				/// read buffer for this frame, reused for every read of it
				ByteArrayOutputStream control_payload = control ? new ByteArrayOutputStream() : null;
				// At most 64 KB; a zero-length frame gets an empty array and skips the read loop.
				byte[] piece = new byte[(int)Math.min(PIECE_SIZE, payload_len)];

				int key_pos = 0;
				boolean ended = false;
				while(payload_len > 0){
					int want = (int)Math.min(piece.length, payload_len);
					/// memory comes from the server wide buffer before the bytes are read, the socket stalls instead
					int capacity = control ? 0 : baos.capacityFor(want, payload_len - want);	/// room to build up to the rest of the frame
					if(!control && capacity > baos.capacity()){
						// Only the growth beyond current capacity is reserved; when the wait fails
						// the socket closes with 1013.
						if(!reserve(capacity - baos.capacity())){
							Log.log("HTTP_SERVER", 0, parent_http.sock + ":WebSocket closed, the server wide buffer stayed full for ws_inflight_wait_secs:transfer_key=" + transfer_key);
							writeWebSocketClose(1013, "server busy, try again");
							ended = true;
							break;
						}
						baos.grow(capacity);
					}
					// A read may return fewer bytes than asked; the loop continues until the whole
					// frame is read.
					int n = parent_http.original_is.read(piece, 0, want);
					if(n < 0){
						ended = true;
						break;
					}
					for(int x=0; x<n; x++)
						piece[x] ^= masking_key[(key_pos++) & 3];		/// unmask in place as it streams through
					if(control){
						control_payload.write(piece, 0, n);
					}else{
						/// the 4 byte chunk number leads an upload message
						int off = 0;
						while(upload && chunk_head_len < 4 && off < n){
							chunk_head[chunk_head_len++] = piece[off++];
						}
						baos.write(piece, off, n - off);
					}
					payload_len -= n;
				}
				if(ended){
					break;
				}

				if(opcode == 0x8){
					// close socket
					writeWebSocketClose();
					closed = true;
					break;

				}else if(opcode == 0x9){
					// handle ping
					byte[] pong = control_payload.toByteArray();
					if(Log.log("HTTP_SERVER", 2, "")){Log.log("HTTP_SERVER", 2, parent_http.sock + ":PING/PONG WebSocket:10001010_" + String.format("%8s", Integer.toBinaryString(pong.length)).replace(' ', '0') + ":pong_msg=" + (new String(pong)));}
					// Only the latest ping is answered when several arrive before the writer runs.
					pending_pong.set(pong);      // tell the writer thread that there is a packet ready for the client
					// fall thru so we can process more

				}else if(control){
					// Opcode 0xA (pong) messages are ignored
					//fall thru so we can process more

				}else{
					// A message is handled only on its final fragment; a final continuation clears
					// the flag.
					fragmented = (fin == false);
					if(!fragmented){
						// Big-endian: bytes 00 00 01 02 give 258; fewer than 4 bytes give 0.
						int chunk_num = chunk_head_len < 4 ? 0 : (((chunk_head[0] & 0xFF) << 24) | ((chunk_head[1] & 0xFF) << 16) | ((chunk_head[2] & 0xFF) << 8) | (chunk_head[3] & 0xFF));

						if(upload){
							// Closes the socket directly, without a close frame, when
							// acknowledgements pile up unread.
							if(outbound_queue.size() >= MAX_OUTBOUND_QUEUE){		// the client is not reading its answers
								Log.log("HTTP_SERVER", 0, parent_http.sock + ":WebSocket closed, the client does not read its answers:transfer_key=" + transfer_key + ":queued=" + outbound_queue.size());
								closed = true;
								try{
									parent_http.sock.close();
								}catch (Exception e) {}
								break;
							}

							// process the chunk bytes
							if(chunk_head_len < 4){
								Log.log("HTTP_SERVER", 1, parent_http.sock + ":WebSocket upload message shorter than its 4 byte chunk number ignored:transfer_key=" + transfer_key);
							}else{
								if(Log.log("HTTP_SERVER", 2, "")){Log.log("HTTP_SERVER", 2, parent_http.sock + ":Processing WebSocket Upload:transfer_key=" + transfer_key + ":chunk_num=" + chunk_num + ":chunk_size=" + baos.size());}
								boolean failed = false;
								try{
									// An empty chunk body is acknowledged without being passed on.
									if(baos.size() > 0){
										parent_http.processUploadSegment(transfer_lock, transfer_key + "~" + chunk_num, chunk_num, baos.size(), baos, false);
									}
								}catch (Exception e) {
									failed = true;
									Log.log("HTTP_SERVER", 1, "WebSocket Error:" + e);
									Log.log("HTTP_SERVER", 1, e);
									// common error path
									Properties p = new Properties();
									byte[] data = clip125("ERROR:" + e);
									p.put("payload", data);
									byte[] msg = new byte[2];
									msg[0] = (byte)0b10000001;     // final text frame
									msg[1] = (byte)data.length;
									p.put("msg", msg);
									writePacket(p);

									// close the socket
									writeWebSocketClose();
								}
								if(!failed){
									Properties p = new Properties();
									// The acknowledgement is the chunk number as decimal text,
									// "258" has length 3; an int never needs more than 11 bytes,
									// so one frame byte holds it.
									byte[] data = ("" + chunk_num).getBytes("UTF8");
									p.put("payload", data);
									byte[] msg = new byte[2];
									msg[0] = (byte)0b10000001;     // final text frame
									msg[1] = (byte)data.length;
									p.put("msg", msg);
									outbound_queue.addElement(p);
								}
							}
						}else{
							// A download client acknowledges with a big-endian 4-byte chunk
							// number; shorter messages are ignored and extra bytes unused.
							if(baos.size() >= 4){
								byte[] b = baos.toByteArray();
								chunk_num = ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
								transfer_lock.ackDownload("" + chunk_num);
								if(Log.log("HTTP_SERVER", 2, "")){Log.log("HTTP_SERVER", 2, parent_http.sock + ":WebSocket Download...Acknowledged:transfer_key=" + transfer_key + ":chunk_num=" + chunk_num + ":websocket_chunk_num=" + transfer_lock.getObj("websocket_chunk_num") + ":total_chunks=" + transfer_lock.getVal("total_chunks"));}
							}
						}
						// A new buffer lets the old array go, and everything charged is released
						// since the new one starts empty.
						baos = new MessageBuffer();         // reset
						chunk_head_len = 0;
						release(charged);		/// the server wide buffer only holds what is still being read
					}
				}
			}
		}finally{
			/// whatever the loop left charged goes back on every way out
			release(charged);
		}
	}

	public void startDownloadPusher() throws Exception{
		Worker.startWorker(new Runnable() {
			public void run() {
				synchronized (transfer_lock) {
					// Checked under the lock so only the first socket on the transfer starts the
					// counter at 0.
					if(transfer_lock.getObj("websocket_chunk_num") == null){
						transfer_lock.putObj("websocket_chunk_num", "0");
					}
				}
				last_chunk_resend_check = 0;
				int delay = 0;
				String thread_name = Thread.currentThread().getName();
				// Stops when any socket on the transfer sets blockDownloads, or this socket
				// closes.
				while(transfer_lock.getVal("blockDownloads", "false").equals("false") && !closed){
					try{
						int chunk_num = getNextChunkNum();
						// getNextChunkNum marks a resend with a negative number, e.g. -7 for chunk
						// 7.
						boolean retry = chunk_num < 0;
						if(chunk_num < 0){
							chunk_num *= -1;
						}
						// 0 means no chunk is ready: back off 0, 100, 200 ... ms up to 5000,
						// unless the status carries an ERROR: prefix.
						if(chunk_num == 0 && !transfer_lock.getVal("status", "").startsWith("ERROR:")){
							if(delay > 1000){
								if(Log.log("HTTP_SERVER", 2, "")){Log.log("HTTP_SERVER", 2, parent_http.sock + ":Retrying WebSocket Download...no data available:transfer_key=" + transfer_key + ":chunk_num=" + chunk_num + ":websocket_chunk_num=" + transfer_lock.getObj("websocket_chunk_num") + ":total_chunks=" + transfer_lock.getVal("total_chunks"));}
							}
							Thread.sleep(delay);
							delay += 100;
							if(delay > 5000){
								delay = 5000;
							}
							continue;
						}

						Thread.currentThread().setName(thread_name + ":chunk_num=" + chunk_num + ":web_sock_num=" + web_sock_num + "/" + transfer_lock.getVal("web_sock_num"));
						Object o = null;
						try{
							o = parent_http.parseDownloadSegment(transfer_key + "~" + chunk_num, true, true, transfer_lock);
							delay = 0;
						}catch (Exception e) {
							Log.log("HTTP_SERVER", 1, "WebSocket Error:" + e);
							Log.log("HTTP_SERVER", 1, e);
							o = e;
						}

						// The result's type chooses the step: WebTransfer, Exception, String or
						// byte array.
						if (o instanceof WebTransfer){
							int chunk_num_tmp = chunk_num;
							if(transfer_lock.hasObj("total_chunks")){
								chunk_num_tmp = Integer.parseInt(transfer_lock.getVal("total_chunks"));
							}
							// A number past total_chunks is answered with an empty frame carrying
							// only that number.
							if(transfer_lock.hasObj("total_chunks") && chunk_num > Integer.parseInt(transfer_lock.getVal("total_chunks"))){
								queueWebSocketChunkBytePacket(chunk_num, new byte[]{}, false);
							}

							if(Log.log("HTTP_SERVER", 2, "")){Log.log("HTTP_SERVER", 2, parent_http.sock + ":Processing WebSocket Download Completed:transfer_key=" + transfer_key + ":chunk_num=" + chunk_num);}

							String chunks_list = "";
							// Chunks 0 to total_chunks (or the current number when unknown) still
							// unacknowledged after the ack timeout keep the pusher alive; when
							// none remain it exits.
							for(int x=0; x<=chunk_num_tmp; x++){
								Properties chunk = (Properties)transfer_lock.getChunk("" + x);
								if(chunk != null && (System.currentTimeMillis() - Long.parseLong(chunk.getProperty("time"))) > ws_download_ack_timeout){
									chunks_list += x + ",";
								}
							}
							if(!chunks_list.equals("")){
								if(Log.log("HTTP_SERVER", 2, "")){Log.log("HTTP_SERVER", 2, parent_http.sock + ":Processing WebSocket Download PENDING 10sec ACK LIST END:transfer_key=" + transfer_key + ":pending_chunk_num_ack=" + chunks_list + ":chunk_num=" + chunk_num + ":total_chunks=" + transfer_lock.getVal("total_chunks"));}
							}
							if(chunks_list.equals("")){
								break;				// cancel this process, we are very finished
							}else{
								// chunks still wait for an acknowledgement
								Thread.sleep(1000);
								continue;			// keep thread open, transfer not complete yet
							}
						}else if (o instanceof Exception){
							Log.log("HTTP_SERVER", 0, parent_http.sock + ":Processing WebSocket Download Error:transfer_key=" + transfer_key + ":chunk_num=" + chunk_num + ":Error=" + o + ":total_chunks=" + transfer_lock.getVal("total_chunks"));

							// The reason gets an ERROR: prefix and is trimmed to 123 bytes so with
							// the 2-byte code it fits one control frame.
							String reason_text = (o instanceof Exception && ((Exception)o).getMessage() != null) ? ((Exception)o).getMessage() : ("" + o);
							String s = reason_text.startsWith("ERROR:") ? reason_text : ("ERROR:" + reason_text);
							byte[] reason = s.getBytes("UTF8");
							while (reason.length > 123 && s.length() > 0) {
								s = s.substring(0, s.length() - 1);
								reason = s.getBytes("UTF8");
							}
							byte[] msg = new byte[4 + reason.length];
							msg[0] = (byte) 0b10001000;     // close socket
							msg[1] = (byte) (2 + reason.length);
							msg[2] = 0x03;
							// 0x03F3 is close code 1011.
							msg[3] = (byte) 0xF3;			/// 1011, internal error
							System.arraycopy(reason, 0, msg, 4, reason.length);
							try{
								synchronized (WebSocket.this) {
									if(!closed){
										closed = true;
										parent_http.original_os.write(msg);
										parent_http.original_os.flush();
									}
								}
							}catch (Exception ee) {
								Log.log("HTTP_SERVER", 1, "WebSocket Error:" + ee);
								Log.log("HTTP_SERVER", 1, ee);
							}
							// Stops the pushers of every socket on this transfer, since all read
							// this flag.
							transfer_lock.putObj("blockDownloads", "true");
							break;

						}else if (o instanceof String){
							if(Log.log("HTTP_SERVER", 2, "")){Log.log("HTTP_SERVER", 2, parent_http.sock + ":Retrying WebSocket Download Warning:transfer_key=" + transfer_key + ":chunk_num=" + chunk_num + ":Error=" + o + ":total_chunks=" + transfer_lock.getVal("total_chunks"));}
							// A String result is treated as retryable, with the same growing
							// delay.
							Thread.sleep(delay);
							delay += 100;
							if(delay > 5000){
								delay = 5000;
							}
							continue;

						}else if (o instanceof byte[]){
							// Only the chunk number is queued here; writeChunkPacket fetches the
							// bytes again through beginWrite.
							queueWebSocketChunkBytePacket(chunk_num, (byte[])o, retry);		// a resend goes to the front of the queue
						}
					}catch (Exception e) {
						// Any other failure is logged and the loop tries again.
						e.printStackTrace();
						Log.log("HTTP_SERVER", 1, "WebSocket Error:" + e);
						Log.log("HTTP_SERVER", 1, e);
					}
				}
			}
		}, Thread.currentThread().getName() + ":WebSocketDownloadChunkGenerator");
	}

	public int getNextChunkNum() throws Exception{
		int chunk_num = 0;
		int old_count = 0;
		String chunks_list = "";	/// purely for trace
		int chunk_num_tmp = Integer.parseInt(transfer_lock.getObj("websocket_chunk_num").toString());
		synchronized (transfer_lock) {
			// Scans at most once per ack timeout. Example with 20000 ms and 60 s: a chunk sent 70
			// s ago is chosen for resend, one sent 30 s ago is only listed.
			if(System.currentTimeMillis() - last_chunk_resend_check > ws_download_ack_timeout){
				for(int x=0; x<=chunk_num_tmp; x++){
					Properties chunk = (Properties)transfer_lock.getChunk("" + x);
					if(chunk != null && (System.currentTimeMillis() - Long.parseLong(chunk.getProperty("time"))) > ws_download_ack_timeout){
						chunks_list += x + ",";
					}
					if(chunk != null && (System.currentTimeMillis() - Long.parseLong(chunk.getProperty("time"))) > (ws_old_timeout_secs * 1000)){
						if(old_count++ == 0){
							chunk_num = x;
							// Refreshing its time keeps the chosen chunk from being picked again
							// until it is old once more.
							chunk.put("time", "" + System.currentTimeMillis());
						}
					}
				}
				// With two or more old chunks the scan time is not updated, so the next call scans
				// at once and picks the next one.
				if(old_count <= 1 && (System.currentTimeMillis() - last_chunk_resend_check > ws_download_ack_timeout)){
					last_chunk_resend_check = System.currentTimeMillis();
				}
			}
		}
		if(chunk_num != 0 && Log.log("HTTP_SERVER", 2, "")){Log.log("HTTP_SERVER", 2, parent_http.sock + ":Processing WebSocket Download RETRY SEND:transfer_key=" + transfer_key + ":retry_chunk_num=" + chunk_num + ":total_chunks=" + transfer_lock.getVal("total_chunks"));}
		if(old_count > 0 && !chunks_list.equals("") && Log.log("HTTP_SERVER", 2, "")){Log.log("HTTP_SERVER", 2, parent_http.sock + ":Processing WebSocket Download PENDING 10sec ACK LIST:transfer_key=" + transfer_key + ":pending_chunk_num_ack=" + chunks_list + ":chunk_num=" + chunk_num_tmp + ":total_chunks=" + transfer_lock.getVal("total_chunks"));}

		synchronized (transfer_lock) {
			// With no resend, the next number is one past the shared counter.
			if(chunk_num == 0){
				chunk_num = Integer.parseInt(transfer_lock.getObj("websocket_chunk_num").toString());
				chunk_num++;

				if(transfer_lock.hasObj("total_chunks") && chunk_num > Integer.parseInt(transfer_lock.getVal("total_chunks"))){
					// Past total_chunks the number is returned without advancing the counter.
					return(chunk_num);
				}
				if(!transfer_lock.hasChunk("" + chunk_num)){
					return(0);		// not ready yet, the counter stays as it is
				}else{
					// Advanced under the transfer lock, so sockets sharing the transfer never take
					// the same new chunk.
					transfer_lock.putObj("websocket_chunk_num", "" + chunk_num);	// roll to next chunk
				}
			}
		}
		if(old_count > 0){
			return(chunk_num * -1);		// negative marks a resend
		}
		return(chunk_num);
	}

	public void queueWebSocketChunkBytePacket(int chunk_num, byte[] b, boolean retry) {
		byte[] msg;

		if(Log.log("HTTP_SERVER", 2, "")){Log.log("HTTP_SERVER", 2, parent_http.sock + ":Processing WebSocket Download:SENDING:transfer_key=" + transfer_key + ":chunk_num=" + chunk_num + ":chunk_size=" + (b.length + 8) + ":retry=" + retry);}
		Properties p = new Properties();

		// A non-empty chunk is queued by number alone; a resend goes to the front so it overtakes
		// new chunks.
		if(b.length > 0){
			p.put("chunk_num", "" + chunk_num);
			p.put("retry", "" + retry);
			if(retry){
				outbound_queue.insertElementAt(p, 0);
			}else{
				outbound_queue.addElement(p);
			}
			return;
		}

		msg = new byte[2];
		// With an empty body the payload is just the chunk number and a zero length, 8 bytes, so
		// the header is 0x82 0x08.
		msg[0] = (byte)0b10000010;     // final binary frame
		java.nio.ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.putInt(chunk_num);
		buffer.putInt(b.length);

		byte[] data = new byte[b.length + 8];
		System.arraycopy(buffer.array(), 0, data, 0, 8);
		System.arraycopy(b, 0, data, 8, b.length);

		if(data.length < 126){
			msg[1] = (byte) (data.length);
		}else if(data.length < 65535){
			buffer = java.nio.ByteBuffer.allocate(2);
			buffer.putShort((short)data.length);
			byte[] tmp = buffer.array();
			msg = new byte[] {msg[0],(byte)0b01111110,tmp[0],tmp[1]};
		}else{
			buffer = java.nio.ByteBuffer.allocate(8);
			buffer.putLong((long)data.length);
			byte[] tmp = buffer.array();
			msg = new byte[] {msg[0],(byte)0b01111111,tmp[0],tmp[1],tmp[2],tmp[3],tmp[4],tmp[5],tmp[6],tmp[7]};
		}
		p.put("payload", data);
		p.put("msg", msg);
		p.put("retry", "" + false);
		try{
			if(retry){
				p.put("retry", "" + true);
				outbound_queue.insertElementAt(p, 0);
				return;
			}
		}catch(Exception e){
			Log.log("SERVER", 1, e);
		}
		outbound_queue.addElement(p);
	}

	public synchronized void writeWebSocketClose() throws Exception{
		// Set before writing, so the loops stop even if the write fails; the frame carries no
		// status code. Only the first close frame goes out.
		if(closed){
			return;
		}
		closed = true;
		byte[] msg = new byte[2];
		msg[0] = (byte)0b10001000;
		msg[1] = 0;
		parent_http.original_os.write(msg);
		parent_http.original_os.flush();
		if(Log.log("HTTP_SERVER", 2, "")){Log.log("HTTP_SERVER", 2, parent_http.sock + ":Closing WebSocket:" + String.format("%8s", Integer.toBinaryString(msg[0] & 0xFF)).replace(' ', '0') + "_" + String.format("%8s", Integer.toBinaryString(msg[1] & 0xFF)).replace(' ', '0'));}
	}

	/// close frame with a status code and a reason
	public synchronized void writeWebSocketClose(int code, String reason) throws Exception{
		if(closed){
			return;		/// a close frame went out already
		}
		closed = true;
		byte[] r = reason.getBytes("UTF8");
		// 123 bytes of reason plus the 2-byte code fill at most the 125 bytes of control payload.
		while (r.length > 123 && reason.length() > 0) {		/// not past the 125 bytes of control payload, status code and all
			reason = reason.substring(0, reason.length() - 1);
			r = reason.getBytes("UTF8");
		}
		byte[] msg = new byte[4 + r.length];
		msg[0] = (byte)0b10001000;
		msg[1] = (byte)(2 + r.length);
		// Big-endian status code: 1009 is written as 0x03 0xF1.
		msg[2] = (byte)(code >> 8);
		msg[3] = (byte)(code);
		System.arraycopy(r, 0, msg, 4, r.length);
		parent_http.original_os.write(msg);
		parent_http.original_os.flush();
		if(Log.log("HTTP_SERVER", 2, "")){Log.log("HTTP_SERVER", 2, parent_http.sock + ":Closing WebSocket:code=" + code + ":" + reason);}
	}
}
