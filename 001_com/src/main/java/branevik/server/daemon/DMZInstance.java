/*
 * Declares sending control Properties, noting send errors, naming, and returning info Properties.
 */
package branevik.server.daemon;

import java.util.Properties;

public interface DMZInstance
	{
	void sendControl( Properties p ) throws Exception;
	void noteSendError( Exception ex );
	String instanceName();
	Properties info();
	}
