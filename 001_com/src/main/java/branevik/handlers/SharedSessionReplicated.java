package branevik.handlers;

/**
 * Hands a change of the shared session state to the other servers of a
 * cluster. This build has no cluster peers: a change is logged and counts as
 * sent.
 */
public class SharedSessionReplicated {

	public static boolean send(String id, String type, String key, Object val) {
		Log.log("SERVER", 2, "Replicated " + type + " " + key + " (" + id + "): no peers.");
		return true;
	}
}
