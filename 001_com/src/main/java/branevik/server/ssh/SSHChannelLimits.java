/*
 * Limits how many channels one SSH connection may keep open by wrapping the context's existing
 * channel factory. install reads the per-port limits from the server item and swaps the wrapper
 * in. Before each session or direct-tcpip open, createChannel counts the connection's live
 * channels of the matching class; under the limit it delegates to the wrapped factory. Other
 * channel types and all subsystems pass straight through.
 */
package branevik.server.ssh;

import com.maverick.sshd.Channel;
import com.maverick.sshd.ChannelFactory;
import com.maverick.sshd.Connection;
import com.maverick.sshd.ForwardingChannel;
import com.maverick.sshd.SessionChannel;
import com.maverick.sshd.SshContext;
import com.maverick.sshd.Subsystem;
import com.maverick.sshd.UnsupportedChannelException;
import com.maverick.sshd.platform.PermissionDeniedException;

import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.server.ServerSessionSSH;

import java.util.Properties;

/*
*  session channels per ssh connection default 5, tunnel (direct-tcpip) channels default 1000
*/
public class SSHChannelLimits implements ChannelFactory {
	ChannelFactory factory = null;
	int max_channels = 5;
	int max_tunnel_channels = 1000;
	String port = "";


	SSHChannelLimits(ChannelFactory factory, int max_channels, int max_tunnel_channels, String port) {
		this.factory = factory;
		this.max_channels = max_channels;
		this.max_tunnel_channels = max_tunnel_channels;
		this.port = port;
	}


	/*
	* wraps the context's channel factory with these limits and sets the context's channel limit
	*/
	public static void install(SshContext ctx, Properties server_item) {
		// Limits are clamped to at least one session channel, and a tunnel limit of zero refuses
		// every direct-tcpip open. A missing or non-numeric setting falls back to the default.
		int max_channels = Math.max(1, intSetting(server_item, "max_channels", 5));
		int max_tunnel_channels = Math.max(0, intSetting(server_item, "max_tunnel_channels", 1000));
		ctx.setChannelFactory(new SSHChannelLimits(ctx.getChannelFactory(), max_channels, max_tunnel_channels, server_item.getProperty("port", "")));
		// keep a hard cap at or above the sum of both pools, the checks in createChannel do the real enforcement
		ctx.setChannelLimit(Math.max(1000, max_channels + max_tunnel_channels));
	}


	static int intSetting(Properties server_item, String key, int default_value) {
		try {
			// An absent key reads as an empty string, which fails to parse and so yields the
			// default.
			return Integer.parseInt(server_item.getProperty(key, "").trim());
		} catch(NumberFormatException e) {
			return default_value;
		}
	}


	public Channel createChannel(String type, Connection con) throws UnsupportedChannelException, PermissionDeniedException {
		if("session".equals(type)) {
			// The count is taken before the new channel exists, so with max_channels 5 the sixth
			// open is refused. refuse always throws, so the delegate is not reached.
			if(openChannels(con, SessionChannel.class) >= max_channels) {
				refuse(con, "session", "max_channels", max_channels);
			}
		}
		if("direct-tcpip".equals(type)) {
			if(openChannels(con, ForwardingChannel.class) >= max_tunnel_channels) {
				refuse(con, "tunnel", "max_tunnel_channels", max_tunnel_channels);
			}
		}
		return factory.createChannel(type, con);
	}


	public Subsystem createSubsystem(String name, SessionChannel session) throws UnsupportedChannelException, PermissionDeniedException {
		return factory.createSubsystem(name, session);
	}


	static int openChannels(Connection con, Class type) {
		Object[] channels = con.getActiveChannels().toArray();
		int count = 0;
		for(int x = 0; x < channels.length; x++) {
			// Channels that are closed but still listed as active are not counted.
			if(type.isInstance(channels[x]) && !((Channel)channels[x]).isClosed()) {
				count++;
			}
		}
		return count;
	}


	// logs once per connection and kind, then refuses the channel
	void refuse(Connection con, String kind, String setting, int limit) throws PermissionDeniedException {
		String key = "branevik.channel_limit_logged." + kind;
		if(!con.containsProperty(key)) {
			con.setProperty(key, "true");
			String ip = con.getRemoteAddress();
			// When a session is found, its user_ip replaces the socket's remote address in the log
			// line.
			SessionCrush thisSession = (SessionCrush)ServerSessionSSH.sessionLookup.get(LegacySshConn.of(con).getSessionId());
			if(thisSession != null) {
				ip = thisSession.uiSG("user_ip");
			}
			Log.log("SERVER", 0, "SFTP port " + port + ": " + con.getUsername() + " from " + ip + " has " + limit + " " + kind + " channels open on one connection, the most " + setting + " allows. Refusing more.");
		}
		throw new PermissionDeniedException("Too many " + kind + " channels open on this connection.");
	}
}
