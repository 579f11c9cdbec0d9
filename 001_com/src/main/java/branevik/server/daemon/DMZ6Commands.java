package branevik.server.daemon;

import branevik.handlers.Log;

import java.util.Properties;

/**
 * Handles the messages a DMZ sends to its internal server's DMZ port: a PONG
 * answers the heartbeat, and any message with an id is kept in
 * DMZBus.dmzResponses for whoever waits on that id.
 */
public class DMZ6Commands {

	DMZServer6 server = null;

	public DMZ6Commands(DMZServer6 server) {
		this.server = server;
	}

	public void processResponse(Properties p) {
		String type = p.getProperty("type", "");
		String id = p.getProperty("id", "");
		if (type.equals("PONG"))
			server.last_pong = System.currentTimeMillis();
		if (!id.equals("")) {
			p.put("received", "" + System.currentTimeMillis());
			DMZBus.dmzResponses.put(id, p);
		}
		Log.log("DMZ", 2, "READ:" + server.instanceName() + ":" + type + ":" + id);
	}
}
