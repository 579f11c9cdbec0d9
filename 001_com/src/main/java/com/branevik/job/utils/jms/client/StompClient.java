package com.branevik.job.utils.jms.client;

import com.branevik.client.Common;
import com.branevik.client.VRL;
import com.branevik.client.Worker;
import com.branevik.job.utils.TaskTools;
import com.branevik.job.utils.jms.CrushFTPJMSClient;
import com.branevik.job.utils.jms.CrushFTPJMSConsumer;
import com.branevik.job.utils.jms.CrushFTPJMSProducer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class StompClient extends CrushFTPJMSClient {
	
	Socket socket = null;
	OutputStream stomp_out = null;
	String destination = "";
	boolean tls_required = false;
	long heartbeat_interval = 0;
	boolean running = false;
	long last_wrote_data = 0;
	final Object message_write_lock = new Object();
	InputStream stomp_in = null;
	Vector message_queue = new Vector();
	Object message_lock = new Object();
	
	public StompClient(Properties context, Properties config, TaskTools task_tools) throws Exception {
		super(context, config, task_tools);
	}
	
	public String getStompConnectCommand(String username, String password, String host, long heartbeat_interval) {
		String command_header = "CONNECT\n" +
		"accept-version:1.2\n" + 
		"host:" + host + "\n"+
		"login:" + username + "\n"+
		"passcode:" + password + "\n"+
		(heartbeat_interval>0?"heart-beat:" + heartbeat_interval + "," + heartbeat_interval + "\n":"")+
		"\n\u0000";
		if(context.getProperty("log_stomp_command_header", "false").equals("true")) {
			msg("Connect command header: " + command_header);
		}
		return command_header;
	}
	
	public String getStompDisconnectCommand() {
		String command_header = "DISCONNECT\n\n\u0000";
		if(context.getProperty("log_stomp_command_header", "false").equals("true")) {
			msg("Disconnect command header: " + command_header);
		}
		return command_header;
	}
	
	@Override
	public void connect() throws Exception {
		destination = config.getProperty("jms_destination", "/queue/default");		
		if (context.getProperty("url", "").startsWith("stomp+ssl://")) {
			context.put("url", "https://" + context.getProperty("url", "").substring("stomp+ssl://".length()));
			tls_required = true;
		} else if(context.getProperty("url", "").startsWith("stomp://")) {
			context.put("url", "http://" + context.getProperty("url", "").substring("stomp://".length()));
		} else if(!context.getProperty("url", "").startsWith(tls_required ? "https://" : "http://")) {
			throw new Exception("Error: Invalid URL! URL: " + context.getProperty("url", ""));
		}
		
		last_wrote_data = System.currentTimeMillis();
		
		// Read Heartbeat interval value
		if(context.containsKey("heartbeat_interval")) {
			try {
				heartbeat_interval = Long.parseLong(context.getProperty("heartbeat_interval", "0"));
			} catch(Exception e) {
				msg(e);
			}
		}
		
		// Open a TLS or plain socket
		if(tls_required)
			socket = getStompSSLSocket();
		else
			socket = getSocket();
		
		try {
		BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
		new BufferedReader(new InputStreamReader(bis));
		stomp_out = socket.getOutputStream();
		stomp_in = bis;
		
		VRL vrl = new VRL(context.getProperty("url", ""));
		writeData(getStompConnectCommand(context.getProperty("username"), context.getProperty("password", ""), vrl.getHost(), heartbeat_interval).getBytes("UTF-8"));
		runStompListener();
		Properties p = readResponse();
	
		String response = p.getProperty("header", "");
		if (response != null && response.startsWith("CONNECTED")) {
			msg("Connected successfully.");
			startHeartbeatSender();
		} else {
			throw new IOException("Failed to connect: " + response);
		}
		} catch (Exception e) {
			abortConnect();
			throw e;
		}
	}

	/** Stops the listener and closes the socket of a connect that failed. */
	void abortConnect() {
		running = false;
		try {
			socket.close();
		} catch (IOException ex) {
		}
	}

	public void checkAndReconnect() throws Exception {
		// Check the socket state first. If it's healthy, we can proceed.
		if (socket != null && socket.isConnected() && !socket.isClosed()) {
			return; // Connection is OK.
		}
		
		// Ensure any old resources are cleared before trying to reconnect.
		disconnect();
		
		int max_retries = 5;
		int retry_delay = 1000; // 1 second
		Exception lastException = null;
		
		for (int i = 1; i <= max_retries; i++) {
			try {
				msg("Attempting reconnect (Attempt " + i + ")...");
				connect(); // This will establish a new socket and start the listener thread
				msg("Reconnect successful.");
				return; // Success!
			} catch (Exception e) {
				lastException = e;
				if (i < max_retries) {
					msg("Reconnect failed (Attempt " + i + "): " + e.getMessage() + ". Waiting 1 ms.");
					Thread.sleep(retry_delay);
				}
			}
		}
		
		// If all retries fail, throw an exception wrapping the last failure.
		throw new Exception("Failed to reconnect to STOMP server.", lastException);
	}
	
	public Socket getSocket() throws Exception {
		String use_dmz = context.getProperty("use_dmz", "false");
		
		if((use_dmz.equalsIgnoreCase("false") || use_dmz.equals("") || use_dmz.equalsIgnoreCase("null") || use_dmz.equalsIgnoreCase("no")) && System.getProperty("branevik.use_proxy_setings_for_all_http_call", "false").equals("true")) {
    		if(!System.getProperty("https.proxyHost", "").equals("")) {
    			use_dmz = "http://lookup:lookup@" + System.getProperty("https.proxyHost", "") + ":" + System.getProperty("https.proxyPort", "");
    		} else if(!System.getProperty("http.proxyHost", "").equals("")) {
    			use_dmz = "http://lookup:lookup@" + System.getProperty("http.proxyHost", "") + ":" + System.getProperty("http.proxyPort", "");
    		}
    	}
		
		Socket socket = com.branevik.client.Common.getSocket(config.getProperty("protocol", "DAV"), new VRL(context.getProperty("url", "")), use_dmz, context.getProperty("crushAuth", ""), Integer.parseInt(context.getProperty("timeout", "20000")));
		return socket;
	}
	
	public SSLSocket getStompSSLSocket() throws Exception {
		boolean acceptAnyCert = context.getProperty("acceptAnyCert", "false").equalsIgnoreCase("true");
		Socket socket = getSocket();
		try {
		// Wrap socket in SSLSocket		
		String broker_host = new VRL(context.getProperty("url", "")).getHost();
		
		new Common();
		SSLContext ssl_context = Common.getSSLContext(!context.getProperty("keystore_path", "").equals("") ? context.getProperty("keystore_path") : "builtin", context.getProperty("trustore_path", "builtin"), Common.encryptDecrypt(context.getProperty("keystore_pass"), false), Common.encryptDecrypt(context.getProperty("key_pass"), false), "TLS", !context.getProperty("keystore_path", "").equals(""), acceptAnyCert);
		SSLSocketFactory ssl_factory = ssl_context.getSocketFactory();
		SSLSocket ss = (SSLSocket) ssl_factory.createSocket(socket, broker_host, socket.getPort(), true);
		
		if (!acceptAnyCert)
        {
            SSLParameters sslp = ss.getSSLParameters();
            sslp.setEndpointIdentificationAlgorithm("HTTPS");
            ss.setSSLParameters(sslp);
        }
		
		Common.configureSSLTLSSocket(ss, System.getProperty("branevik.tls_version_client", com.branevik.client.Common.DEFAULT_TLS_VERSION));
		
		com.branevik.client.Common.setEnabledCiphers(context.getProperty("disabled_ciphers", ""), ss, null);
		
		ss.setUseClientMode(true);
        ss.startHandshake();	
        return ss;
		} catch (Exception e) {
			try {
				socket.close();
			} catch (IOException ex) {
			}
			throw e;
		}
	}
	
	protected void startHeartbeatSender() throws Exception {
		if (heartbeat_interval <= 0) {
			// Heartbeat is disabled or not negotiated
			return;
		}
		
		try {
			Worker.startWorker(new Runnable() {
				
				@Override
				public void run() {
					while(running) {
						try {
							// Only send the heartbeat if we haven't sent any data for the negotiated interval.
							if (System.currentTimeMillis() > last_wrote_data) {
								long time_elapsed = System.currentTimeMillis() - last_wrote_data;
								if (time_elapsed >= heartbeat_interval) {
									sendHeartbeatMessage();
									msg("Sent STOMP Heartbeat.");
									Thread.sleep(heartbeat_interval - 500);
								}
							}
						} catch (Exception e) {
							String last_message_date = "" + last_wrote_data;
							try {
								last_message_date = new Date(last_wrote_data).toString();
							} catch (Exception ex) {				
							}
							msg("Error in heartbeat sender thread: " + e.getMessage() + " Last message sent: " + last_message_date);
						}
					}
				}
			}, "Stomp Heartbeat Sender");
		} catch (Exception e) {
			msg("Failed to start heartbeat sender thread: " + e.getMessage());
			throw e;
		}
	}
	
	void sendHeartbeatMessage() throws Exception {
		synchronized (message_write_lock) {
            if (stomp_out != null) {
            	stomp_out.write('\n');
            	stomp_out.flush();
            	last_wrote_data = System.currentTimeMillis();
            }
        }
	}
	
	
	private void runStompListener() throws Exception {
		running = true;
		final Socket listener_socket = socket;
		Worker.startWorker(new Runnable() {
			
			@Override
			public void run() {
				while(running) {
					int charCode;
					try {
						if (stomp_in != null) {
							charCode = stomp_in.read();
							if(charCode == -1)
								throw new IOException("Connection closed by remote host while waiting for frame.");
							
							if(charCode == '\n') {
								msg("Received STOMP Heartbeat.");
								continue;
							}
							
							// If data is found, we now know we are at the beginning of a message.
							// Create the output buffer.
							java.io.ByteArrayOutputStream frameBuffer = new java.io.ByteArrayOutputStream();
							frameBuffer.write(charCode);

							// Read the headers as bytes up to the blank line, then content-length bytes
							// and the frame terminator (NULL), or up to the NULL when there is no length.
							int previous = charCode;
							long length = -2;
							while ((charCode = stomp_in.read()) != -1) {
								frameBuffer.write(charCode);

								if (length == -2 && previous == '\n' && charCode == '\n') {
									length = getContentLength(new String(frameBuffer.toByteArray(), "UTF-8"));
									if (length >= 0 && length <= 10 * 1024 * 1024) {
										byte[] body = new byte[(int) length + 1];
										new java.io.DataInputStream(stomp_in).readFully(body);
										frameBuffer.write(body);
										break;
									}
								}
								previous = charCode;
								// Check for the end of the frame (the final NULL byte).
								if (length != -2 && charCode == '\u0000') {
									break;
								}
								if(frameBuffer.size() > 10 * 1024 * 1024 || length > 10 * 1024 * 1024) {
									frameBuffer.reset();
									throw new IOException("Incoming STOMP message exceeded memory limit (10MB)");
								}
							}
							
							// Extract byte array from ByteArrayOutputStream
							byte[] response = frameBuffer.toByteArray();
							frameBuffer.reset();
							Properties p = parseResponse(response);
							
							// Put message in message queue
							synchronized(message_lock) {
								message_queue.add(p);
							}
						} else {
							break;
						}
					} catch (Exception e) {
						if(running)
							msg("STOMP Listener error: " + e.getMessage());
						running = false;
						try {
							if (listener_socket != null)
								listener_socket.close();
						} catch (IOException ex) {
						}
						break;
					}
				}
			}
		},	"Stomp Listener (TCP/TLS)"
		);
		
	}
	
	public Properties readResponse() throws Exception {
		Properties message = new Properties();
		int x = 0;
		while(message_queue.isEmpty() && running && x < 60) {
			Thread.sleep(300);
			x++;
		}
		
		if(message_queue.isEmpty() && running) {
			checkAndReconnect();
		}
		
		if(!message_queue.isEmpty()) {
			synchronized(message_lock) {
				message = (Properties) message_queue.remove(0);
			}
		}
		
		return message;
	}
		
	protected void writeData(byte[] data) throws Exception {
		if (stomp_out == null) {
			throw new IOException("Output stream is null. Not connected.");
		}
		
		try {
			checkAndReconnect();
		} catch(Exception e) {
			throw new Exception("Failed to establish connection before sending frame.", e);
		}
		
		synchronized (message_write_lock) {
			if(stomp_out != null) {
				stomp_out.write(data);
				stomp_out.flush();
				last_wrote_data = System.currentTimeMillis();
			}
		}
		
	}

	@Override
	public CrushFTPJMSConsumer getConsumer() throws Exception {
		return new StompConsumer(this);
	}

	@Override
	public CrushFTPJMSProducer getProducer() throws Exception {
		return new StompProducer(this);
	}

	@Override
	public void disconnect() {
		running = false;
		if (socket != null && !socket.isClosed()) {
			try {
				// Send disconnect command
				writeData(getStompDisconnectCommand().getBytes("UTF-8"));
			} catch (Exception e) {
				return;
			} finally {
				// Close the socket
				try {
					socket.close();
				} catch (IOException e) {
				}
				running = false;
				socket = null;
				stomp_out = null;
				stomp_in = null;
			}
		}
	}
	
	@Override
	public void msg(String s) {
		s = "STOMP" + (tls_required?" TLS: ":":") + s;
		super.msg(s);
	}
	
	public static Properties parseResponse(byte[] response) throws Exception {
		int separatorIndex = -1;
		int nullIndex = -1;
		
		// 1. Find Headers/Body Separator (first "\n\n")
		for (int x = 0; x < response.length; x++) {
			// Check for two consecutive newline characters (0x0A)
			if (x < response.length - 1 && response[x] == '\n' && response[x + 1] == '\n') {
				separatorIndex = x;
				break;
			}
		}

		// 2. Extract and process headers only.
		int headersLength = separatorIndex + 1;
		byte[] headerBytes = new byte[headersLength];
		System.arraycopy(response, 0, headerBytes, 0, headersLength);
		String header = new String(headerBytes, "UTF-8");
		
		
		Properties p = new Properties();
		p.put("header", header);

		// 3. Find NULL terminator and extract body.
		long contentLength = getContentLength(header);

		// The body starts immediately after the two newlines (\n\n).
		int bodyStartIndex = separatorIndex + 2;

		if (contentLength == -1) { // case Content-Length header is missing
			for (int i = bodyStartIndex; i < response.length; i++) {
				if (response[i] == '\0') { // Simple byte comparison for NULL
					nullIndex = i;
					break;
				}
			}
			
			if (nullIndex == -1) {
				// Fallback: If NULL is missing (malformed end), end of the array is the terminator.
				nullIndex = response.length; 
			}

		} else { // case Content-Length header present
			// Direct raw byte index lookup
			int expectedNullIndex = bodyStartIndex + (int) contentLength;

			if (expectedNullIndex < response.length && response[expectedNullIndex] == '\0') {
				nullIndex = expectedNullIndex;
			} else {
				// Content-Length mismatch is a critical protocol violation
				throw new IOException("STOMP protocol error: Content-length mismatch. Expected byte " + expectedNullIndex + " to be NULL.");
			}
		}

		// Extract and place body to properties object (The raw byte array before the NULL terminator)
		int rawBodyLength = nullIndex - bodyStartIndex;
		if(rawBodyLength > 0) {
			byte[] rawBodyBytes = new byte[rawBodyLength];
			System.arraycopy(response, bodyStartIndex, rawBodyBytes, 0, rawBodyLength);
			p.put("body", rawBodyBytes);
		}
		
		return p;
	}
	
	public static long getContentLength(String header) {
		long contentLength = -1;

		StringTokenizer st = new StringTokenizer(header, "\n");
		while (st.hasMoreTokens()) {
			String line = st.nextToken();
			int colon = line.indexOf(':');
			if (colon <= 0) {
				continue;
			}

			String key = line.substring(0, colon).trim();
			if (!key.equalsIgnoreCase("content-length")) {
				continue;
			}

			try {
				contentLength = Long.parseLong(line.substring(colon + 1).trim());
			} catch (Exception ex) {
			}
			break;
		}
		
		return contentLength;
	}
}
