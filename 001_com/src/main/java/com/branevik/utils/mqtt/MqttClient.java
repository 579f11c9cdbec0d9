package com.branevik.utils.mqtt;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** An MQTT v5.0 client. It connects to one broker over TCP or TLS, publishes
 * and subscribes, and lets you pick Quality of Service 0, 1 or 2 on every
 * message. The client sends PINGREQ when the line is otherwise idle, drops
 * the connection when the broker stops answering, runs every QoS 1 and QoS 2
 * handshake to the end before returning, and remembers incoming QoS 2 packet
 * identifiers so that a redelivery within one connection is delivered only
 * once. Topic aliases from the broker are refused.
 *
 * <p>Incoming messages arrive on the {@link MessageListener} from the reader
 * thread, concurrently with your own calls, so keeping the listener quick is
 * up to you.
 *
 * <p>An MQTT string has a two-byte length field, so topics are limited to
 * 65535 bytes; the publish and subscribe calls refuse longer topics up front.
 */
public class MqttClient implements AutoCloseable {
	/** A target for the messages that arrive while subscribed. */
	public interface MessageListener {
		void messageArrived(String topic, MqttMessage message) throws Exception;
	}

	private final String serverURI;
	private final String host;
	private final int port;
	private final boolean tls;
	private String clientId;
	// How long a caller waits for the broker's answer. -1 waits forever.
	private long timeToWait = -1;

	private Socket socket;
	private OutputStream out;
	private InputStream in;
	private volatile Thread reader;
	private volatile boolean connected = false; // true only once CONNACK said success
	private boolean closed = false; // set by close(); no further connects

	private final Object writeLock = new Object(); // one packet on the wire at a time
	private final Map<Integer, CompletableFuture<Wire.Packet>> pending = new ConcurrentHashMap<>();
	private int nextId = 1; // packet identifiers handed out, cycling through 1..65535

	private int keepAlive; // seconds, 0 = the ping procedure is off
	private volatile long lastSent; // ping reference point, never derived from a wall clock
	private volatile boolean pingOutstanding;
	private volatile long pingSent; // ... and when it went out

	private long serverMaxPacket = 0; // 0 = the broker imposes no limit
	private long ourMaxPacket = 0; // 0 = no limit of our own
	private int maximumQos = 2;
	private boolean retainAvailable = true;
	private Semaphore inFlight = new Semaphore(65535);
	private final Set<Integer> inboundQos2 = new HashSet<>(); // QoS 2 ids already delivered

	private final Map<String, MessageListener> listeners = new LinkedHashMap<>();
	private MessageListener defaultListener; // used when no subscription's filter matches

	/** @param serverURI {@code tcp://host[:port]} or {@code ssl://host[:port]};
	 * the {@code mqtt://} and {@code mqtts://} spellings are accepted too.
	 * No port means 1883, or 8883 with TLS.
	 * @param clientId the client identifier; {@code null} means empty, and an
	 * identifier the broker assigns in its CONNACK replaces it. */
	public MqttClient(String serverURI, String clientId) {
		URI u = URI.create(serverURI);
		String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
		if (scheme.equals("tcp") || scheme.equals("mqtt"))
			tls = false;
		else if (scheme.equals("ssl") || scheme.equals("mqtts"))
			tls = true;
		else
			throw new IllegalArgumentException("unsupported MQTT server URI (tcp://, ssl://, mqtt://, mqtts://): " + serverURI);
		if (u.getHost() == null)
			throw new IllegalArgumentException("no host in the MQTT server URI: " + serverURI);
		this.serverURI = serverURI;
		this.host = u.getHost();
		this.port = u.getPort() > 0 ? u.getPort() : (tls ? 8883 : 1883);
		this.clientId = clientId == null ? "" : clientId;
		// encodes the client id once so that one the wire cannot carry fails here
		Wire.utf8(this.clientId);
	}

	public String getServerURI() {
		return serverURI;
	}

	/** The client identifier, replaced by the one the broker assigned in its
	 * CONNACK, if it assigned one. */
	public String getClientId() {
		return clientId;
	}

	public void setTimeToWait(long ms) {
		this.timeToWait = ms;
	}

	public long getTimeToWait() {
		return timeToWait;
	}

	/** The listener for messages that match no subscription's own listener. */
	public void setMessageListener(MessageListener listener) {
		this.defaultListener = listener;
	}

	public boolean isConnected() {
		return connected;
	}

	public void connect() throws MqttException {
		connect(new MqttConnectionOptions());
	}

	public synchronized void connect(MqttConnectionOptions o) throws MqttException {
		if (closed)
			throw new MqttException(32111, "the client is closed");
		if (connected)
			throw new MqttException(32100, "the client is already connected");
		int timeout = o.getConnectionTimeout() * 1000;
		Socket s = null;
		try {
			SocketFactory f = o.getSocketFactory() != null ? o.getSocketFactory()
					: (tls ? SSLSocketFactory.getDefault() : SocketFactory.getDefault());
			s = f.createSocket();
			s.connect(new InetSocketAddress(host, port), timeout);
			s.setSoTimeout(timeout);
			s.setTcpNoDelay(true);
			if (s instanceof SSLSocket) {
				SSLSocket ssl = (SSLSocket) s;
				if (o.isHttpsHostnameVerificationEnabled()) {
					SSLParameters p = ssl.getSSLParameters();
					p.setEndpointIdentificationAlgorithm("HTTPS");
					ssl.setSSLParameters(p);
				}
				ssl.startHandshake();
			}
			socket = s;
			out = s.getOutputStream();
			in = new BufferedInputStream(s.getInputStream());
			ourMaxPacket = o.getMaximumPacketSize() != null ? o.getMaximumPacketSize().longValue() : 0;
			send(1, 0, connectBody(o)); // CONNECT
			Wire.Packet p = Wire.read(in, ourMaxPacket);
			if (p == null)
				throw new EOFException("the broker closed the connection before answering CONNECT");
			if (p.type != 2) // CONNACK
				throw new IOException("the broker answered CONNECT with packet type " + p.type);
			Wire.Reader r = new Wire.Reader(p.body);
			r.one(); // connect acknowledge flags, ignored
			int reason = r.one();
			Map<Integer, Object> props = r.more() ? r.properties() : new LinkedHashMap<>();
			if (reason >= 0x80)
				throw new MqttException(reason, reasonText(reason) + reasonString(props));
			keepAlive = o.getKeepAliveInterval();
			if (props.containsKey(19)) // server keep alive
				keepAlive = ((Long) props.get(19)).intValue();
			if (props.containsKey(18)) // assigned client identifier
				clientId = (String) props.get(18);
			// receive maximum, maximum packet size, maximum QoS, retain available
			inFlight = new Semaphore(props.containsKey(33) ? ((Long) props.get(33)).intValue() : 65535);
			serverMaxPacket = props.containsKey(39) ? ((Long) props.get(39)).longValue() : 0;
			maximumQos = props.containsKey(36) ? ((Long) props.get(36)).intValue() : 2;
			retainAvailable = !props.containsKey(37) || ((Long) props.get(37)).intValue() != 0;
			s.setSoTimeout(keepAlive > 0 ? 1000 : 0); // short reads let the reader thread run the keep-alive
			pingOutstanding = false;
			pending.clear();
			synchronized (inboundQos2) {
				inboundQos2.clear();
			}
			connected = true;
			reader = new Thread(this::readLoop, "MQTT " + clientId + " " + host + ":" + port);
			reader.setDaemon(true);
			reader.start();
		}
		catch (MqttException e) {
			quietClose(s);
			throw e;
		}
		catch (SocketTimeoutException e) {
			quietClose(s);
			throw new MqttException(32000, "timed out connecting to " + serverURI, e);
		}
		catch (IOException | RuntimeException e) {
			quietClose(s);
			throw new MqttException(0,
					"cannot connect to " + serverURI + ": " + e.getMessage(), e);
		}
	}

	private byte[] connectBody(MqttConnectionOptions o) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		Wire.string(b, "MQTT");
		b.write(5); // protocol level: version 5.0
		int flags = 0;
		if (o.getUserName() != null) flags |= 0x80;
		if (o.getPassword() != null) flags |= 0x40;
		if (o.getWillMessage() != null)
			flags |= 0x04 | o.getWillMessage().getQos() << 3 | (o.getWillMessage().isRetained() ? 0x20 : 0);
		if (o.isCleanStart()) flags |= 0x02;
		b.write(flags);
		Wire.two(b, o.getKeepAliveInterval());
		// session expiry interval, receive maximum, maximum packet size
		List<Object[]> props = new ArrayList<>();
		if (o.getSessionExpiryInterval() != null)
			props.add(new Object[] { 17, o.getSessionExpiryInterval() });
		if (o.getReceiveMaximum() != null)
			props.add(new Object[] { 33, o.getReceiveMaximum() });
		if (o.getMaximumPacketSize() != null)
			props.add(new Object[] { 39, o.getMaximumPacketSize() });
		Wire.properties(b, props);
		Wire.string(b, clientId);
		if (o.getWillMessage() != null) {
			Wire.properties(b, new ArrayList<>()); // no will properties
			Wire.string(b, o.getWillTopic());
			Wire.binary(b, o.getWillMessage().getPayload());
		}
		if (o.getUserName() != null) Wire.string(b, o.getUserName());
		if (o.getPassword() != null) Wire.binary(b, o.getPassword());
		return b.toByteArray();
	}

	public void publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException {
		publish(topic, new MqttMessage(payload, qos, retained));
	}

	/** Returns once the message is acknowledged with the QoS it was sent
	 * with: immediately for 0, after PUBACK for 1, and after the whole
	 * PUBREC/PUBREL/PUBCOMP exchange for 2. */
	public void publish(String topic, MqttMessage message) throws MqttException {
		validateTopicName(topic);
		checkConnected();
		int qos = message.getQos();
		if (qos > maximumQos)
			throw new MqttException(155,
					"QoS " + qos + " is not supported by the broker (maximum " + maximumQos + ")");
		if (message.isRetained() && !retainAvailable)
			throw new MqttException(154, "the broker does not support retained messages");
		int flags = qos << 1 | (message.isRetained() ? 1 : 0);
		if (qos == 0) {
			write(3, flags, publishBody(topic, 0, message)); // PUBLISH
			return;
		}
		acquire();
		try {
			int id = register();
			try {
				write(3, flags, publishBody(topic, id, message)); // PUBLISH
				Wire.Packet ack = await(id);
				// PUBACK and PUBCOMP agree about their first two fields
				Wire.Reader r = new Wire.Reader(ack.body);
				r.two();
				int reason = r.more() ? r.one() : 0;
				Map<Integer, Object> props = r.more() ? r.properties() : new LinkedHashMap<>();
				if (reason >= 0x80)
					throw new MqttException(reason,
							"the broker refused the message for " + topic + ": " + reasonText(reason) + reasonString(props));
			} finally {
				pending.remove(id);
			}
		}
		catch (IOException e) {
			throw new MqttException(0, "malformed answer from the broker: " + e.getMessage(), e);
		}
		finally {
			inFlight.release();
		}
	}

	private byte[] publishBody(String topic, int id, MqttMessage message) {
		ByteArrayOutputStream b = new ByteArrayOutputStream(message.getPayload().length + topic.length() + 16);
		Wire.string(b, topic);
		if (id != 0) Wire.two(b, id);
		Wire.properties(b, new ArrayList<>());
		b.writeBytes(message.getPayload()); // an MQTT payload is never length-prefixed
		return b.toByteArray();
	}

	/** @return the QoS the broker granted, which may be lower than the one
	 * asked for */
	public int subscribe(String topicFilter, int qos) throws MqttException {
		return subscribe(topicFilter, qos, null);
	}

	/** Subscribes and sends the matching messages to {@code listener}, or to
	 * the default listener when {@code listener} is {@code null}. The listener
	 * is registered before the broker's answer arrives, because a retained
	 * message can be delivered before the SUBACK itself. */
	public int subscribe(String topicFilter, int qos, MessageListener listener) throws MqttException {
		validateTopicFilter(topicFilter);
		if (qos < 0 || qos > 2)
			throw new IllegalArgumentException("QoS must be 0, 1 or 2: " + qos);
		checkConnected();
		if (listener != null)
			synchronized (listeners) {
				listeners.put(topicFilter, listener);
			}
		int id = register();
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			Wire.two(b, id);
			Wire.properties(b, new ArrayList<>());
			Wire.string(b, topicFilter);
			b.write(qos);
			write(8, 2, b.toByteArray()); // SUBSCRIBE
			Wire.Reader r = new Wire.Reader(await(id).body);
			r.two(); // our packet identifier
			Map<Integer, Object> props = r.properties();
			int code = r.one();
			if (code >= 0x80) {
				if (listener != null)
					synchronized (listeners) {
						listeners.remove(topicFilter, listener);
					}
				throw new MqttException(code,
						"the broker refused the subscription to " + topicFilter + ": " + reasonText(code) + reasonString(props));
			}
			return code;
		}
		catch (IOException e) {
			throw new MqttException(0, "malformed answer from the broker: " + e.getMessage(), e);
		}
		finally {
			pending.remove(id);
		}
	}

	public void unsubscribe(String topicFilter) throws MqttException {
		validateTopicFilter(topicFilter);
		checkConnected();
		int id = register();
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			Wire.two(b, id);
			Wire.properties(b, new ArrayList<>());
			Wire.string(b, topicFilter);
			write(10, 2, b.toByteArray()); // UNSUBSCRIBE
			Wire.Reader r = new Wire.Reader(await(id).body);
			r.two(); // our packet identifier
			Map<Integer, Object> props = r.properties();
			int code = r.one();
			synchronized (listeners) {
				listeners.remove(topicFilter);
			}
			if (code >= 0x80)
				throw new MqttException(code,
						"the broker refused to unsubscribe from " + topicFilter + ": " + reasonText(code) + reasonString(props));
		}
		catch (IOException e) {
			throw new MqttException(0, "malformed answer from the broker: " + e.getMessage(), e);
		}
		finally {
			pending.remove(id);
		}
	}

	/** Sends DISCONNECT with reason code 0x00 and closes. */
	public synchronized void disconnect() throws MqttException {
		if (!connected)
			throw new MqttException(32104, "the client is not connected");
		try {
			write(14, 0, new byte[] { 0, 0 }); // DISCONNECT: reason code 0x00, no properties
		}
		finally {
			shutdown(new MqttException(32104, "the client disconnected"));
		}
	}

	/** Closes the socket without DISCONNECT. Safe to call twice. */
	public synchronized void disconnectForcibly() {
		shutdown(new MqttException(32104, "the client disconnected"));
	}

	/** Marks the client closed, after which it cannot connect again. Fails
	 * while the client is still connected. */
	@Override
	public synchronized void close() throws MqttException {
		if (connected)
			throw new MqttException(32100, "the client is still connected");
		closed = true;
	}

	// --- The reader -------------------------------------------------------

	private void readLoop() {
		InputStream i;
		synchronized (this) {
			if (reader != Thread.currentThread())
				return;
			i = in;
		}
		try {
			while (connected && reader == Thread.currentThread()) {
				Wire.Packet p;
				try {
					p = Wire.read(i, ourMaxPacket);
				}
				catch (SocketTimeoutException e) {
					keepAlive();
					continue;
				}
				if (p == null)
					throw new EOFException("the broker closed the connection");
				handle(p);
				keepAlive(); // a steady stream of incoming traffic must not starve the pings out
			}
		}
		catch (Exception e) {
			synchronized (this) {
				if (connected && reader == Thread.currentThread()) // otherwise the error belongs to a disconnect that was asked for
					shutdown(e instanceof MqttException ? (MqttException) e
							: new MqttException(32109, "connection lost: " + e.getMessage(), e));
			}
		}
	}

	private void handle(Wire.Packet p) throws Exception {
		Wire.Reader r = new Wire.Reader(p.body);
		switch (p.type) {
		case 3: // PUBLISH
			received(p, r);
			break;
		case 4: // PUBACK
		case 7: // PUBCOMP
		case 9: // SUBACK
		case 11: // UNSUBACK
			complete(r.two(), p);
			break;
		case 5: { // PUBREC
			int id = r.two();
			int reason = r.more() ? r.one() : 0;
			if (reason >= 0x80)
				complete(id, p); // a QoS 2 message must not be released once refused
			else
				ack(6, 2, id); // PUBREL
			break;
		}
		case 6: { // PUBREL
			int id = r.two();
			synchronized (inboundQos2) {
				inboundQos2.remove(id);
			}
			ack(7, 0, id); // PUBCOMP
			break;
		}
		case 13: // PINGRESP
			pingOutstanding = false;
			break;
		case 14: { // DISCONNECT
			// the body is optional, and a 0x00 reason means normal
			int reason = r.more() ? r.one() : 0;
			Map<Integer, Object> props = r.more() ? r.properties() : new LinkedHashMap<>();
			throw new MqttException(reason == 0 ? 32109 : reason,
					"the broker disconnected: " + reasonText(reason) + reasonString(props));
		}
		default:
			throw new IOException("unexpected packet type " + p.type + " from the broker");
		}
	}

	private void received(Wire.Packet p, Wire.Reader r) throws Exception {
		int qos = (p.flags >>> 1) & 3;
		if (qos == 3)
			throw new IOException("PUBLISH with QoS 3");
		String topic = r.string();
		int id = qos > 0 ? r.two() : 0;
		Map<Integer, Object> props = r.properties();
		if (props.containsKey(35)) // topic alias
			throw new IOException("the broker used a topic alias, which this client did not allow");
		MqttMessage m = new MqttMessage(r.rest(), qos, (p.flags & 1) != 0);
		m.setDuplicate((p.flags & 8) != 0);
		m.setId(id);
		// A QoS 2 message redelivered before its PUBREL arrived is
		// acknowledged again but not delivered twice.
		boolean deliver = true;
		if (qos == 2)
			synchronized (inboundQos2) {
				deliver = inboundQos2.add(id);
			}
		if (deliver)
			deliver(topic, m);
		if (qos == 1)
			ack(4, 0, id); // PUBACK
		else if (qos == 2)
			ack(5, 0, id); // PUBREC
	}

	private void deliver(String topic, MqttMessage m) throws Exception {
		List<MessageListener> to = new ArrayList<>();
		synchronized (listeners) {
			for (Map.Entry<String, MessageListener> e : listeners.entrySet())
				if (topicMatches(e.getKey(), topic))
					to.add(e.getValue());
		}
		if (to.isEmpty() && defaultListener != null)
			to.add(defaultListener);
		for (MessageListener l : to)
			l.messageArrived(topic, m);
	}

	// --- Acknowledgement and keep-alive -----------------------------------

	private void keepAlive() throws IOException {
		if (keepAlive <= 0)
			return;
		long now = System.nanoTime();
		long interval = TimeUnit.SECONDS.toNanos(keepAlive);
		if (pingOutstanding && now - pingSent > interval)
			throw new IOException("no PINGRESP from the broker within " + keepAlive + " seconds");
		if (!pingOutstanding && now - lastSent >= interval) {
			pingOutstanding = true;
			pingSent = now;
			send(12, 0, new byte[0]); // PINGREQ
		}
	}

	private void ack(int type, int flags, int id) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream(2);
		Wire.two(b, id);
		send(type, flags, b.toByteArray());
	}

	/** Writes one packet, refusing one larger than the broker's maximum
	 * packet size. */
	private void send(int type, int flags, byte[] body) throws IOException {
		byte[] packet = Wire.packet(type, flags, body);
		if (serverMaxPacket > 0 && packet.length > serverMaxPacket)
			throw new PacketTooLarge(packet.length, serverMaxPacket);
		synchronized (writeLock) {
			out.write(packet);
			out.flush();
			lastSent = System.nanoTime();
		}
	}

	/** A packet too large for the broker is the caller's mistake, not a dead
	 * connection. */
	private static final class PacketTooLarge extends IOException {
		private static final long serialVersionUID = 1L;

		PacketTooLarge(long size, long max) {
			super("a packet of " + size + " bytes is larger than the broker's maximum packet size " + max);
		}
	}

	private void write(int type, int flags, byte[] body) throws MqttException {
		try {
			send(type, flags, body);
		}
		catch (PacketTooLarge e) {
			throw new MqttException(50000, e.getMessage(), e);
		}
		catch (IOException e) {
			MqttException x = new MqttException(32109, "connection lost: " + e.getMessage(), e);
			shutdown(x);
			throw x;
		}
	}

	// --- What the reader completes ----------------------------------------

	/** Packet identifiers are handed out only here and freed when the caller
	 * removes them from {@code pending}, so a number is never reused while it
	 * is still waiting for an answer. */
	private synchronized int register() throws MqttException {
		for (int tries = 0; tries < 65535; tries++) {
			int id = nextId;
			nextId = nextId == 65535 ? 1 : nextId + 1;
			if (pending.putIfAbsent(id, new CompletableFuture<>()) == null)
				return id;
		}
		throw new MqttException(0, "no free packet identifier");
	}

	private void complete(int id, Wire.Packet p) {
		CompletableFuture<Wire.Packet> f = pending.get(id);
		if (f != null)
			f.complete(p);
	}

	private Wire.Packet await(int id) throws MqttException {
		CompletableFuture<Wire.Packet> f = pending.get(id);
		try {
			return timeToWait < 0 ? f.get() : f.get(timeToWait, TimeUnit.MILLISECONDS);
		}
		catch (TimeoutException e) {
			throw new MqttException(32000, "no answer from the broker within " + timeToWait + " ms");
		}
		catch (ExecutionException e) {
			if (e.getCause() instanceof MqttException)
				throw (MqttException) e.getCause();
			throw new MqttException(0, String.valueOf(e.getCause()), e.getCause());
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new MqttException(0, "interrupted waiting for the broker", e);
		}
	}

	private void acquire() throws MqttException {
		try {
			if (timeToWait < 0)
				inFlight.acquire();
			else if (!inFlight.tryAcquire(timeToWait, TimeUnit.MILLISECONDS))
				throw new MqttException(32000, "too many messages waiting for the broker");
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new MqttException(0, "interrupted", e);
		}
	}

	private void checkConnected() throws MqttException {
		if (!connected)
			throw new MqttException(32104, "the client is not connected");
	}

	private void shutdown(MqttException why) {
		connected = false;
		quietClose(socket);
		for (CompletableFuture<Wire.Packet> f : pending.values())
			f.completeExceptionally(why);
	}

	private static void quietClose(Socket s) {
		try {
			if (s != null)
				s.close();
		}
		catch (IOException e) {
		}
	}

	// --- Topics -------------------------------------------------------------

	/** Rejects a topic name holding a wildcard, an empty name, a U+0000 and
	 * one too long for the wire element. */
	public static void validateTopicName(String topic) {
		if (topic == null || topic.isEmpty())
			throw new IllegalArgumentException("the topic name must not be empty");
		if (topic.indexOf('+') >= 0 || topic.indexOf('#') >= 0)
			throw new IllegalArgumentException("the topic name must not contain wildcards (# +): " + topic);
		check(topic);
	}

	/** Rejects a misplaced wildcard, an empty filter, a U+0000, and one
	 * longer than the wire element may carry. */
	public static void validateTopicFilter(String filter) {
		if (filter == null || filter.isEmpty())
			throw new IllegalArgumentException("the topic filter must not be empty");
		String[] levels = filter.split("/", -1);
		for (int i = 0; i < levels.length; i++) {
			String l = levels[i];
			if (l.indexOf('#') >= 0 && !(l.equals("#") && i == levels.length - 1))
				throw new IllegalArgumentException("'#' must be the whole last level of a topic filter: " + filter);
			if (l.indexOf('+') >= 0 && !l.equals("+"))
				throw new IllegalArgumentException("'+' must be a whole level of a topic filter: " + filter);
		}
		check(filter);
	}

	private static void check(String s) {
		if (s.indexOf('\u0000') >= 0)
			throw new IllegalArgumentException("topics cannot hold U+0000");
		if (Wire.utf8(s).length > 65535)
			throw new IllegalArgumentException("topics are at most 65535 bytes");
	}

	/** Whether a topic name is delivered to a subscription of this filter,
	 * wildcards included. Literal matching: no case folding, no Unicode
	 * normalization. */
	public static boolean topicMatches(String filter, String topic) {
		String[] f = filter.split("/", -1);
		String[] t = topic.split("/", -1);
		if (topic.startsWith("$") && (f[0].equals("+") || f[0].equals("#")))
			return false; // a wildcard at the first level does not match topics starting with $
		for (int i = 0; i < f.length; i++) {
			if (f[i].equals("#"))
				return true; // also matches the parent level
			if (i >= t.length)
				return false;
			if (!f[i].equals("+") && !f[i].equals(t[i]))
				return false;
		}
		return f.length == t.length;
	}

	// --- Reason codes ---------------------------------------------------------

	private static String reasonString(Map<Integer, Object> props) {
		Object s = props.get(31); // reason string
		return s == null ? "" : " (" + s + ")";
	}

	public static String reasonText(int code) {
		switch (code) {
		case 0:
			return "Success";
		case 0x10:
			return "No matching subscribers";
		case 0x80:
			return "Unspecified error";
		case 0x81:
			return "Malformed Packet";
		case 0x82:
			return "Protocol Error";
		case 0x83:
			return "Implementation specific error";
		case 0x84:
			return "Unsupported Protocol Version";
		case 0x85:
			return "Client Identifier not valid";
		case 0x86:
			return "Bad User Name or Password";
		case 0x87:
			return "Not authorized";
		case 0x88:
			return "Server unavailable";
		case 0x89:
			return "Server busy";
		case 0x8a:
			return "Banned";
		case 0x8b:
			return "Server shutting down";
		case 0x8c:
			return "Bad authentication method";
		case 0x8d:
			return "Keep Alive timeout";
		case 0x8e:
			return "Session taken over";
		case 0x8f:
			return "Topic Filter invalid";
		case 0x90:
			return "Topic Name invalid";
		case 0x91:
			return "Packet Identifier in use";
		case 0x92:
			return "Packet Identifier not found";
		case 0x93:
			return "Receive Maximum exceeded";
		case 0x94:
			return "Topic Alias invalid";
		case 0x95:
			return "Packet too large";
		case 0x96:
			return "Message rate too high";
		case 0x97:
			return "Quota exceeded";
		case 0x98:
			return "Administrative action";
		case 0x99:
			return "Payload format invalid";
		case 0x9a:
			return "Retain not supported";
		case 0x9b:
			return "QoS not supported";
		case 0x9c:
			return "Use another server";
		case 0x9d:
			return "Server moved";
		case 0x9e:
			return "Shared Subscriptions not supported";
		case 0x9f:
			return "Connection rate exceeded";
		case 0xa0:
			return "Maximum connect time";
		case 0xa1:
			return "Subscription Identifiers not supported";
		case 0xa2:
			return "Wildcard Subscriptions not supported";
		default:
			return "reason code 0x" + Integer.toHexString(code);
		}
	}
}
