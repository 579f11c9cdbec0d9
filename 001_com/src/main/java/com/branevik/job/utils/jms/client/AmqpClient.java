/*
 * Supplies the Qpid-specific steps that JakartaJmsClient.connect calls: a JNDI-looked-up
 * connection factory, a username check for OAuth tokens, and a topic or queue choice based on
 * which context key names the destination.
 */
package com.branevik.job.utils.jms.client;

import com.branevik.job.utils.ReflectionHelper;
import com.branevik.job.utils.TaskTools;

import java.util.Properties;

import javax.naming.InitialContext;

public class AmqpClient extends JakartaJmsClient {
	
	public AmqpClient(Properties context, Properties config, TaskTools task_tools) throws Exception {
		super(context, config, task_tools);
	}
	
	@Override
	public Object createConnectionFactory() throws Exception {
		InitialContext jndi_context = new InitialContext(context);
		// The JNDI name is fixed, so the context properties must define a factory under exactly
		// this name or the lookup throws.
		Object factory = jndi_context.lookup("qpidConnectionfactory");
		return factory;
	}
	
	@Override
	protected String[] resolveCredentials() throws Exception {
		String[] credentials = super.resolveCredentials();
		// credentials cannot be null here once oauth_token_in_use is true, because the parent
		// always returns a pair on that path.
		if (oauth_token_in_use && credentials[0].trim().equals("")) {
			// The Qpid JMS client only attaches a token as the SASL PLAIN password
			// when a username is set. With an empty username it either connects
			// anonymously or fails.
			throw new Exception("Error: oauth_profile on AMQP needs a username. Qpid only sends the token (as the SASL PLAIN password) when username is set; with an empty username it connects anonymously, or fails. Set username to what the broker expects together with a token.");
		}
		return credentials;
	}
	
	@Override
	public Object createDestination(String dest_name) throws Exception {
		Object dest=null;
		// A topic.<name> key wins over queue.<name>; with neither, null is returned and connect
		// fails with "Could not find destination".
		if (context.containsKey("topic."+dest_name) ) {
			dest = ReflectionHelper.invoke(session, "createTopic", new Class[] { String.class }, new Object[] { dest_name });
		}
		else if (context.containsKey("queue."+dest_name) ) {
			dest = ReflectionHelper.invoke(session, "createQueue", new Class[] { String.class }, new Object[] { dest_name });
		}
		return dest;
	}
	
	@Override
	public String getLogPrefix() {
		return "AMQP";
	}
	
}
