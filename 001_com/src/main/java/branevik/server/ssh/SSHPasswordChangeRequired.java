/*
 * Checked exception that carries only a message string.
 */
package branevik.server.ssh;

public class SSHPasswordChangeRequired extends Exception {
	public SSHPasswordChangeRequired(String msg) {
		super(msg);
	}
}
