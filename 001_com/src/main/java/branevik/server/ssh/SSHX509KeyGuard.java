package branevik.server.ssh;

import com.maverick.ssh.components.ComponentFactory;
import com.maverick.sshd.SshContext;

import branevik.handlers.Log;

import java.lang.reflect.Field;
import java.util.Hashtable;

/**
 * Takes the x509v3 public key types out of the supported public key components of the context,
 * so they are not decoded before login.
 */
public class SSHX509KeyGuard {
	public static void install(SshContext context) {
		try {
			drop(context.supportedPublicKeys());
		} catch (Exception e) {
			Log.log("SSH_SERVER", 0, "SSH: could not take the x509v3 public key types out of the server, they are still decoded before login.");
			Log.log("SSH_SERVER", 0, e);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void drop(ComponentFactory keys) throws Exception {
		Field f = ComponentFactory.class.getDeclaredField("supported");
		f.setAccessible(true);
		Hashtable supported = (Hashtable) f.get(keys);
		synchronized (keys) {
			String[] names = (String[]) supported.keySet().toArray(new String[0]);
			for (int x = 0; x < names.length; x++) {
				if (names[x].toLowerCase().startsWith("x509v3-")) {
					keys.remove(names[x]);
					supported.remove(names[x]);
				}
			}
		}
	}
}
