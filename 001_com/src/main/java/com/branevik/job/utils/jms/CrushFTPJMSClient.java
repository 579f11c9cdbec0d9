/*
 * Chooses a messaging client for a task from a JNDI-style context and the task settings.
 * createClient inspects the context in a fixed order: MQ provider or MQ-like settings first, then
 * the Qpid JNDI factory, then the url scheme for STOMP over TCP/SSL or over WebSocket. If none
 * matches, it throws a diagnostic listing what it saw. In this base class connect and disconnect
 * do nothing, getConsumer and getProducer return null, and log messages go to the shared
 * TaskTools. maskIfSecret separately hides values whose key names suggest a secret.
 */
package com.branevik.job.utils.jms;

import com.branevik.job.utils.TaskTools;
import com.branevik.job.utils.jms.client.AmqpClient;
import com.branevik.job.utils.jms.client.MqClient;
import com.branevik.job.utils.jms.client.StompClient;
import com.branevik.job.utils.jms.client.StompWssClient;

import java.util.Locale;
import java.util.Properties;

public class CrushFTPJMSClient {
	static public final String QPID_CONTEXT_FACTORY = "org.apache.qpid.jms.jndi.JmsInitialContextFactory";
	public Properties context = null;
	public Properties config = null;
	public TaskTools task_tools = null;

	public CrushFTPJMSClient(Properties context, Properties config, TaskTools task_tools) {
		this.context = context;
		this.config = config;
		this.task_tools = task_tools;
	}

	
	public void connect() throws Exception{
	}
	public CrushFTPJMSConsumer getConsumer() throws Exception{
		return null;
	}
	public CrushFTPJMSProducer getProducer() throws Exception{
		return null;
	}
	
	/**
	 * Connects, then disconnects; if connect throws, disconnect is not reached and the exception
	 * goes to the caller.
	 */
	public void testConnection() throws Exception {
		connect();
		disconnect();
	}
	public void disconnect() throws Exception{
		
	}
	/**
	 * Messages are forwarded to the TaskTools given at construction, so task_tools must be
	 * non-null when either overload is called.
	 */
	public void msg(String s){
		task_tools.msg(s);
	}
	public void msg(Exception e){
		task_tools.msg(e);
	}

	/**
	 * A null key, a null value or an empty value comes back unchanged. For sasl.jaas.config the
	 * text before "password=" is kept and the rest replaced, e.g. "x password=\"abc\";" becomes "x
	 * password=****\"", or the whole value becomes "****" when no password appears. Suffix checks
	 * run before the secret-word checks, so "token_url" or "secret_id" is returned as is, while
	 * "client_secret" becomes "****".
	 */
	public static String maskIfSecret(String key, String value) {
		if(key==null || value==null || value.equals("")) {
			return value;
		}
		String k = key.toLowerCase(Locale.ENGLISH);
		
		if(k.equals("sasl.jaas.config")){
		int i = value.indexOf("password=");
		return i >= 0 ? 
		value.substring(0, i) + "password=****\"" : "****";
		}else if(k.endsWith("url") || k.endsWith("uri") || k.endsWith("endpoint") || k.endsWith("path") || k.endsWith("file") || k.endsWith("type") || k.endsWith("store") || k.endsWith("id")) {
			return value;
		}else if(k.contains("password") || k.contains("passwd") || k.contains("passphrase") || k.contains("secret") || k.contains("token") || k.contains("credential") || k.contains("apikey") || k.contains("api_key") || k.contains("privatekey") || k.contains("private_key")) {
			return "****";
		} else {
			return value;
		}
	}
	
	public static CrushFTPJMSClient createClient(Properties context, Properties settings, TaskTools t) throws Exception {
		CrushFTPJMSClient jms = null;
		// MQ detection runs first, so a recognised MQ provider wins even when the Qpid factory is
		// also configured.
		if(isIbmMq(context)) {
			jms = new MqClient(context, settings, t);
		}else if(context.getProperty("java.naming.factory.initial", "").equals(QPID_CONTEXT_FACTORY)) {
			// Reaching here means isIbmMq was false, so a named provider it did not recognise,
			// combined with a queue manager and an empty Qpid connection URL, is rejected instead
			// of going to the AMQP client.
			if (!normalizedProvider(context).equals("") && hasQueueManager(context)
					&& isQpidUrlBlank(context))
				throw new Exception("Error: provider=" + context.getProperty("provider", "")
						+ " is not a provider name this task knows, but queueManager is set and the AMQP connection URL is empty."
						+ " For IBM MQ use provider=ibmmq.");
			jms = new AmqpClient(context, settings, t);
		} else {
			if (context.getProperty("url", "").toLowerCase().startsWith("stomp+ssl://") || context.getProperty("url", "").toLowerCase().startsWith("stomp://")) {
				jms = new StompClient(context, settings, t);
			} else if (context.getProperty("url", "").toLowerCase().startsWith("stomp+ws://") || context.getProperty("url", "").toLowerCase().startsWith("stomp+wss://")) {
				jms = new StompWssClient(context, settings, t);
			} else {
				throw new Exception("Error: Invalid JNDI config! Could not create JMS client."
						+ " AMQP = " + (context.getProperty("java.naming.factory.initial", "").equals(QPID_CONTEXT_FACTORY))
						+ " ContextFactory: " + context.getProperty("java.naming.factory.initial", "")
						+ " STOMP = " + (context.getProperty("url", "").toLowerCase().startsWith("stomp+ssl://") || context.getProperty("url", "").toLowerCase().startsWith("stomp://"))
						+ " URL: " + context.getProperty("url", "")
						+ " IBM MQ = " + isIbmMq(context) + " (set provider=ibmmq and queueManager)"
						+ " Settings:" + context.keySet());
			}
		}
		return jms;
	}

	public static boolean isIbmMq(Properties context) {
		// The provider is lower-cased and stripped of non-alphanumerics, so "IBM-MQ" becomes
		// "ibmmq" and matches the "ibm" test.
		String provider = normalizedProvider(context);
		if (provider.equals("mq") || provider.equals("wmq") || provider.indexOf("ibm") >= 0
				|| provider.indexOf("websphere") >= 0 || provider.indexOf("mqseries") >= 0)
			return true;
		// Any other explicit provider rules MQ out; only a blank provider falls through to the
		// factory and queue-manager checks.
		if (!provider.equals(""))
			return false;
		String factory = context.getProperty("java.naming.factory.initial", "");
		// With the Qpid factory, MQ is chosen only when a queue manager is set and the Qpid
		// connection URL is blank.
		if (factory.equals(QPID_CONTEXT_FACTORY))
			return hasQueueManager(context) && isQpidUrlBlank(context);
		// Without the Qpid factory, a queue manager under either key, or the file-system JNDI
		// factory, is enough to choose MQ.
		return hasQueueManager(context) || factory.equals("com.sun.jndi.fscontext.RefFSContextFactory");
	}

	private static String normalizedProvider(Properties context) {
		return context.getProperty("provider", "").toLowerCase(Locale.ENGLISH)
				.replaceAll("[^a-z0-9]", "");
	}

	private static boolean hasQueueManager(Properties context) {
		return context.containsKey("queueManager") || context.containsKey("queue_manager");
	}

	private static boolean isQpidUrlBlank(Properties context) {
		return context.getProperty("connectionfactory.qpidConnectionfactory", "").trim().equals("");
	}
}
