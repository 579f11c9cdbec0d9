package branevik.handlers;

/** What the sessions of this server share: the lock that guards their shared state. */
public class SharedSession {

	public static Object sessionLock = new Object();
}
