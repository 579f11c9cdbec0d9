package com.branevik.job.utils.jms.client;

import com.branevik.client.GenericClient;
import com.branevik.client.OAuthClient;
import com.branevik.client.VRL;
import com.branevik.job.utils.ReflectionHelper;
import com.branevik.job.utils.TaskTools;
import com.branevik.job.utils.jms.CrushFTPJMSClient;
import com.branevik.job.utils.jms.CrushFTPJMSConsumer;
import com.branevik.job.utils.jms.CrushFTPJMSProducer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Properties;

public abstract class JakartaJmsClient extends CrushFTPJMSClient {

	protected Object session=null;
	protected Object connection=null;
	protected Object dest=null;
	
	protected static final String CONNECTION_CLASS            = "jakarta.jms.Connection";
	protected static final String DESTINATION_CLASS           = "jakarta.jms.Destination";
	protected static final String MESSAGE_CLASS               = "jakarta.jms.Message";
	protected static final String TEXT_MESSAGE_CLASS          = "jakarta.jms.TextMessage";
	protected static final String BYTES_MESSAGE_CLASS         = "jakarta.jms.BytesMessage";
	protected static final String DELIVERY_MODE_CLASS         = "jakarta.jms.DeliveryMode"; 
	
	// true when an oauth_profile supplied the broker credentials including an access token. Set by resolveCredentials and available to subclasses for diagnostics.
	protected boolean oauth_token_in_use = false;
	
	public JakartaJmsClient(Properties context, Properties config, TaskTools task_tools) throws Exception {
		super(context, config, task_tools);
	}
	
	public abstract Object createConnectionFactory() throws Exception;
	public abstract Object createDestination(String dest_name) throws Exception;
	public abstract String getLogPrefix();
	
	@Override
	public void connect() throws Exception {
		try {
			// ensure that the Jakarta JMS API is available at runtime
			ReflectionHelper.getClass(CONNECTION_CLASS);
		}
		catch(Throwable e) {
			throw new Exception("Error: jakarta.jms.Connection not found. The Jakarta Messaging API jar is missing from plugins/lib. ("+e+")");
		}
		
		Object connectionFactory = createConnectionFactory();
		
		if (connectionFactory != null) {
			String[] credentials = resolveCredentials();
			
			Class<?>[] createConnectionTypes;
			Object[] createConnectionArgs;
			if (credentials != null) {
				createConnectionTypes = new Class<?>[] {String.class, String.class};
				createConnectionArgs  = new Object[]  {credentials[0], credentials[1]};
			}
			else {
				createConnectionTypes = new Class<?>[] {};
				createConnectionArgs  = new Object[]  {};
			}
			
			try {
				connection = ReflectionHelper.invoke(connectionFactory, "createConnection", createConnectionTypes, createConnectionArgs);
			}
			catch(Exception e) {
				throw explainConnectFailure(e, credentials);
			}
			
			try {
				try {
					session = ReflectionHelper.invoke(connection, "createSession", new Class<?>[] {boolean.class, int.class}, new Object[] {false, 1});
				}
				catch(Exception e) {
					throw describeFailure("creating the session", e);
				}
				
				String destName = config.getProperty("jms_destination", "");
				dest = createDestination(destName);
				
				if (dest == null) {
					throw new Exception("Error: Could not find destination!");
				}
			}
			catch(Throwable e) {
				// the session, producer or consumer that comes after this hasn't been created yet, so none of them can close the connection on this path.
				try {
					disconnect();
				}
				catch(Throwable t) {
					msg("Warning: closing the connection after the failed connect also failed: "+t);
				}
				
				throw e;
			}
		}
		else {
			throw new Exception("Error: no connection factory could be created for this JMS provider.");
		}
	}
	
	/**
	 * Resolve the broker credentials, if any, for {@link #connect()}.
	 * <p>
	 * When the context carries an <code>oauth_profile</code> that references a saved connection profile, an OAuth access token is obtained and sent as the password, together with the configured username. When the value does not resolve to a connection profile, the username and password are used instead.
	 * <p>
	 * @return a [username, password] pair to send at connect time, or null when no username and password are configured.
	 * @throws Exception when an OAuth profile is selected but the token cannot be obtained, so the connect fails instead of falling back to an unauthenticated connection.
	 */
	protected String[] resolveCredentials() throws Exception {
		oauth_token_in_use = false;
		String profile = context.getProperty("oauth_profile", "").trim();
		if (!profile.equals("") && !isBlankProfileReference(profile)) {
			GenericClient oauth = null;
			try {
				oauth = OAuthClient.getClient(profile);
			} catch(Throwable e) {
				throw new Exception("Error: could not load the OAuth connection profile referenced by oauth_profile. Check that the profile exists and is an OAuth profile: "+profile+" ("+e+")");
			}
			if (oauth != null) {
				String token = "";
				try {
					Properties oauth_info = oauth.stat("");
					if (oauth_info != null)
						token = oauth_info.getProperty("access_token", "");
				} finally {
					try {oauth.logout();} catch(Exception e) {} // release the client once the token has been read
				}
				if (token.equals("")) {
					throw new Exception("Error: the OAuth connection profile did not return an access token, refusing to fall back to unauthenticated access.");
				}
				msg("OAuth: access token obtained from the connection profile, sending it as the password.");
				oauth_token_in_use = true;
				return new String[] { context.getProperty("username", ""), token };
			}
			
			// oauth_profile is set, but it is not a usable connection profile. Fall through to username and password instead of failing.
			msg("oauth_profile is not an OAuth connection profile, using username and password instead. (Connection profiles need BraneVik 12, or the v12_beta flag on 11.)");
		}
		
		if (context.containsKey("username") && context.containsKey("password")) {
			return new String[] { context.getProperty("username", ""), context.getProperty("password", "") };
		}
		return null;
	}
	
	/**
	 * Turn a failure from createConnection() into an exception that carries the flattened cause chain.
	 * <p>
	 * A provider subclass can supply its own message by overriding {@link #explainProviderConnectFailure}.
	 * <p>
	 * @param e what the connection factory threw.
	 * @param credentials the pair sent at connect time, or null when none were.
	 * @return the exception to throw in its place.
	 */
	protected Exception explainConnectFailure(Exception e, String[] credentials) {
		String flat = flattenChain(e);
		
		Exception explained = explainProviderConnectFailure(e, flat, credentials);
		if (explained != null)
			return explained;
		
		return new Exception("Error: could not connect. "+flat, e);
	}
	
	/**
	 * Produce a provider specific explanation for a connect failure.
	 * <p>
	 * @param e what the connection factory threw.
	 * @param flat the exception messages from that throwable down to its root cause, joined.
	 * @param credentials the pair sent at connect time, or null when none were.
	 * @return the exception to throw, or null to fall back to a generic message carrying the flattened chain.
	 */
	protected Exception explainProviderConnectFailure(Exception e, String flat, String[] credentials) {
		return null;
	}
	
	/**
	 * Describe a non-connect failure, such as creating the session, the consumer or the producer, with the real cause instead of a bare wrapper.
	 * <p>
	 * @param action what was being done, woven into the message.
	 * @param e what the call threw.
	 * @return the new exception, or the original when it says the same thing, to leave the stack trace alone.
	 */
	protected Exception describeFailure(String action, Exception e) {
		String flat = flattenChain(e);
		if (flat.equals(firstLine(e))) {
			return e;
		}
		return new Exception("Error: "+action+" failed. "+flat, e);
	}
	
	/**
	 * Join the messages from a throwable down through its causes and linked exceptions, for matching on and for showing.
	 * <p>
	 * Each distinct message joins the chain once.
	 * <p>
	 * @param e the throwable to flatten.
	 * @return the messages joined in their order of discovery, or empty when there are none.
	 */
	protected static String flattenChain(Throwable e) {
		StringBuilder chain = new StringBuilder();
		// the depth cap keeps a cause cycle from looping forever
		int depth = 0;
		for (Throwable t=e, next; t != null && depth < 6; t=next, depth++) {
			String m = firstLine(t);
			if (chain.indexOf(m) < 0) {
				chain.append(chain.length() == 0 ? "" : " <- ").append(m);
			}
			next = t.getCause();
			if (next == null) {
				try {
					next = (Throwable)t.getClass().getMethod("getLinkedException").invoke(t);
				}
				catch(Throwable ignore) {
					// not a JMS exception, it carries no linked exception
				}
			}
			if (next == t) {
				// a cause is itself, so the chain would keep appending this one forever
				break;
			}
		}
		return chain.toString();
	}
	
	/**
	 * The first line of a throwable's message, falling back to its toString when there is none.
	 * <p>
	 * @param t the throwable.
	 * @return the first line of the message.
	 */
	private static String firstLine(Throwable t) {
		String m = t.getMessage() == null ? t.toString() : t.getMessage();
		int nl = m.indexOf('\n');
		return (nl > 0 ? m.substring(0, nl) : m);
	}
	
	// true when the value is an empty {connect_start}{connect_end} reference
	private boolean isBlankProfileReference(String profile) {
		return profile.startsWith("{connect_start}") && profile.endsWith("{connect_end}") && profile.substring("{connect_start}".length(), profile.length()-"{connect_end}".length()).trim().equals("");
	}
	
	@Override
	public CrushFTPJMSConsumer getConsumer() throws Exception {
		class ConsumerWrapper extends CrushFTPJMSConsumer {
			private Object mc = null; // MessageConsumer
			private Object message = null; // Message or subclass
			
			public ConsumerWrapper(TaskTools task_tools) throws Exception {
				super(task_tools);
				
				try {
					ReflectionHelper.invoke(connection, "start", new Class<?>[] {}, new Object[] {});
					
					Class<?> destinationClass = ReflectionHelper.getClass(DESTINATION_CLASS);
					mc = ReflectionHelper.invoke(session, "createConsumer", new Class<?>[] { destinationClass }, new Object[] { dest });
				}
				catch(Exception e) {
					throw describeFailure("creating the consumer", e);
				}
			}
			
			@Override
			public Properties loadMessage() throws Exception {
				long timeout = Long.parseLong(config.getProperty("jms_consumer_timeout", "1000"));
				
				try {
					message = ReflectionHelper.invoke(mc, "receive", new Class<?>[] {long.class}, new Object[] { timeout });
				}
				catch(Exception e) {
					throw describeFailure("receiving a message", e);
				}
				if (message == null) {
					return null;
				}
				
				String message_id = (String)ReflectionHelper.invoke(message, "getJMSMessageID", new Class<?>[] {}, new Object[] {});
				if (message_id == null) {
					message_id = "";
				}
				int priority = (Integer)ReflectionHelper.invoke(message, "getJMSPriority", new Class<?>[] {}, new Object[] {});
				int deliveryMode = (Integer)ReflectionHelper.invoke(message, "getJMSDeliveryMode", new Class<?>[] {}, new Object[] {});
				long expiration = (Long)ReflectionHelper.invoke(message, "getJMSExpiration", new Class<?>[] {}, new Object[] {});
				
				Properties m_info = getMessageInfo(message);
				m_info.put("message_log", "Message info: Message id="+message_id+" Priority= "+priority+" Delivery Mode="+deliveryMode+" Expiration="+expiration);
				
				return m_info;
			}
			
			@Override
			public void consumeMessage(OutputStream out) throws Exception {
				if (message == null) {
					return;
				}
				String messageClassName = message.getClass().getName();
				
				if (messageClassName.contains(BYTES_MESSAGE_CLASS.substring(BYTES_MESSAGE_CLASS.lastIndexOf('.')+1))) {
					Object bm = message;
					
					long message_length = (Long)ReflectionHelper.invoke(bm, "getBodyLength", new Class<?>[] {}, new Object[] {});
					
					int MAX_SIZE = 10 * 1024 * 1024;
					if ( message_length > MAX_SIZE){
						throw new Exception("Error: Message processing failed: Size limit exceeded 10 MB. Actual message size: " + message_length + " bytes.");
					}
					
					byte[] buffer = new byte[32768];
					int n;
					Method readBytesMethod = ReflectionHelper.getClass(BYTES_MESSAGE_CLASS).getMethod("readBytes", new Class<?>[] {byte[].class});
					while ((n = (Integer)readBytesMethod.invoke(bm, new Object[] {buffer})) != -1) {
						task_tools.checkJobStatus();
						out.write(buffer, 0, n);
					}
				}
				else if (messageClassName.contains(TEXT_MESSAGE_CLASS.substring(TEXT_MESSAGE_CLASS.lastIndexOf('.')+1))) {
					Object tm = message;
					String messageText = (String)ReflectionHelper.invoke(tm, "getText", new Class<?>[] {}, new Object[] {});
					if ( messageText != null ){
						out.write(messageText.getBytes("UTF8"));
					}
				}
				else {
					msg("Warning: message body not read, unsupported message type: "+messageClassName+". Only text and bytes messages are supported, an empty file will be written.");
				}
			}
			
			@SuppressWarnings("unchecked")
			Properties getMessageInfo(Object m) throws Exception {
				Properties p = new Properties();
				p.put("message_priority", ""+ReflectionHelper.invoke(m, "getJMSPriority", new Class<?>[] {}, new Object[] {}));
				p.put("message_timestamp", ""+ReflectionHelper.invoke(m, "getJMSTimestamp", new Class<?>[] {}, new Object[] {}));
				p.put("message_expiration", ""+ReflectionHelper.invoke(m, "getJMSExpiration", new Class<?>[] {}, new Object[] {}));
				
				String jmsType = (String)ReflectionHelper.invoke(m, "getJMSType", new Class<?>[] {}, new Object[] {});
				if (jmsType != null) {
					p.put("message_type", jmsType);
				}
				
				String jmsMessageId = (String)ReflectionHelper.invoke(m, "getJMSMessageID", new Class<?>[] {}, new Object[] {});
				if (jmsMessageId != null) {
					p.put("message_id", jmsMessageId);
				}
				
				String jmsCorrelationId = (String)ReflectionHelper.invoke(m, "getJMSCorrelationID", new Class<?>[] {}, new Object[] {});
				if (jmsCorrelationId != null) {
					p.put("message_correlation_id", jmsCorrelationId);
				}
				
				Object replyToDest = ReflectionHelper.invoke(m, "getJMSReplyTo", new Class<?>[] {}, new Object[] {});
				if (replyToDest != null) {
					p.put("message_reply_to", replyToDest.toString());
				}
				
				Enumeration<String> keys = (Enumeration<String>)ReflectionHelper.invoke(m, "getPropertyNames", new Class<?>[] {}, new Object[] {});
				if (keys != null) {
					while (keys.hasMoreElements()) {
						String key = keys.nextElement();
						Object propValue = ReflectionHelper.invoke(m, "getObjectProperty", new Class<?>[] {String.class}, new Object[] {key});
						if (propValue != null) {
							p.put("message_" + key, propValue.toString());
						}
					}
				}
				return p;
			}
			
			@Override
			public void close() throws Exception {
				if (mc != null) {
					ReflectionHelper.invoke(mc, "close", new Class<?>[] {}, new Object[] {});
				}
			}
		}
		
		return new ConsumerWrapper(task_tools);
	}
	
	@Override
	public CrushFTPJMSProducer getProducer() throws Exception {
		class ProducerWrapper extends CrushFTPJMSProducer {
			private Object mp = null;
			
			public ProducerWrapper(TaskTools task_tools) throws Exception {
				super(task_tools);
				Class<?> destinationClass = ReflectionHelper.getClass(DESTINATION_CLASS);
				
				try {
					mp = ReflectionHelper.invoke(session, "createProducer", new Class<?>[] { destinationClass }, new Object[] { dest });
				}
				catch(Exception e) {
					throw describeFailure("creating the producer", e);
				}
				Class<?> intClass = int.class;
				Class<?> longClass = long.class;
				
				String persistent = config.getProperty("jms_persistent_message", "false");
				Object deliveryMode = ReflectionHelper.getStaticField(DELIVERY_MODE_CLASS, (persistent.equals("true") ? "PERSISTENT" : "NON_PERSISTENT"));
				ReflectionHelper.invoke(mp, "setDeliveryMode", new Class<?>[] {intClass}, new Object[] {deliveryMode});
				
				String ttlStr = config.getProperty("jms_message_time_to_live", "0");
				long ttl = 0L;
				if ( !"0".equals(ttlStr) && !"".equals(ttlStr)) {
					ttl = Long.parseLong(ttlStr) * 1000L;
					ReflectionHelper.invoke(mp, "setTimeToLive", new Class<?>[] {longClass}, new Object[] {ttl});
				}
				
				String priorityStr = config.getProperty("jms_message_priority", "4");
				int priority = 4;
				if ( !"4".equals(priorityStr) && !"".equals(priorityStr)) {
					priority = Integer.parseInt(priorityStr);
					ReflectionHelper.invoke(mp, "setPriority", new Class<?>[] {intClass}, new Object[] {priority});
				}
			}
			
			@Override
			public void send(String message) throws Exception {
				Object tm = ReflectionHelper.invoke(session, "createTextMessage", new Class<?>[] {}, new Object[] {});
				ReflectionHelper.invoke(tm, "setText", new Class<?>[] {String.class}, new Object[] {message});
				
				try {
					ReflectionHelper.invoke(mp, "send", new Class<?>[] {ReflectionHelper.getClass(MESSAGE_CLASS)}, new Object[] {tm});
				}
				catch(Exception e) {
					throw describeFailure("sending the message", e);
				}
				
				String msgId = (String)ReflectionHelper.invoke(tm, "getJMSMessageID", new Class<?>[] {}, new Object[] {});
				Object destObj = ReflectionHelper.invoke(tm, "getJMSDestination", new Class<?>[] {}, new Object[] {});
				int deliveryMode = (Integer)ReflectionHelper.invoke(tm, "getJMSDeliveryMode", new Class<?>[] {}, new Object[] {});
				msg("JMS: Sent: Id="+msgId+", topic: "+destObj+", DeliveryMode: "+deliveryMode);
			}
			
			@Override
			public void sendBytes(byte[] message) throws Exception {
				Object bm = ReflectionHelper.invoke(session, "createBytesMessage", new Class<?>[] {}, new Object[] {});
				ReflectionHelper.invoke(bm, "writeBytes", new Class<?>[] {byte[].class}, new Object[] {message});
				
				try {
					ReflectionHelper.invoke(mp, "send", new Class<?>[] {ReflectionHelper.getClass(MESSAGE_CLASS)}, new Object[] {bm});
				}
				catch(Exception e) {
					throw describeFailure("sending the message", e);
				}
			}
			
			@Override
			public void sendBytes(InputStream in, Properties item) throws Exception {
				Object bm = null;
				try {
					byte b[] = new byte[65535];
					int read_b = 0;
					bm = ReflectionHelper.invoke(session, "createBytesMessage", new Class<?>[] {}, new Object[] {});
					Method writeBytesMethod = ReflectionHelper.getClass(BYTES_MESSAGE_CLASS).getMethod("writeBytes", new Class<?>[] { byte[].class, int.class, int.class });
					while ((read_b = in.read(b)) > 0) {
						task_tools.checkJobStatus();
						writeBytesMethod.invoke(bm, b, 0, read_b);
					}
					in.close();
					
					ReflectionHelper.invoke(mp, "send", new Class<?>[] {ReflectionHelper.getClass(MESSAGE_CLASS)}, new Object[] { bm });
					
					String msgId = (String)ReflectionHelper.invoke(bm, "getJMSMessageID", new Class<?>[] {}, new Object[] {});
					Object destObj = ReflectionHelper.invoke(bm, "getJMSDestination", new Class<?>[] {}, new Object[] {});
					int deliveryMode = (Integer)ReflectionHelper.invoke(bm, "getJMSDeliveryMode", new Class<?>[] {}, new Object[] {});
					msg("JMS: Sent: Id="+msgId+", topic: "+destObj+", DeliveryMode: "+deliveryMode);

				}
				catch(Exception e) {
					Exception described = describeFailure("sending the file", e);
					msg(described+" File: "+VRL.safe(item));
					throw described;
				}
				finally {
					if (in != null) {
						in.close();
					}
				}
			}
			
			@Override
			public void close() throws Exception {
				if (mp != null) {
					ReflectionHelper.invoke(mp, "close", new Class<?>[] {}, new Object[] {});
				}
			}
		}
		
		return new ProducerWrapper(task_tools);
	}
	
	@Override
	public void disconnect() throws Exception {
		Object s = session;
		Object c = connection;
		session = null;
		connection = null;
		
		try {
			if (s != null) {
				ReflectionHelper.invoke(s, "close", new Class<?>[] {}, new Object[] {});
			}
		}
		finally {
			if (c != null) {
				ReflectionHelper.invoke(c, "close", new Class<?>[] {}, new Object[] {});
			}
		}
	}
	
	@Override
	public void msg(String s) {
		s = getLogPrefix()+ ": "+s;
		super.msg(s);
	}

}
