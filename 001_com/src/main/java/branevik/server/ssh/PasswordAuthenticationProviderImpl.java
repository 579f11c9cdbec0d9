/*
 * Adapts the SSH library's password callbacks to SSHAuthCore and turns its password-change signal
 * into the PasswordChangeException the library declares.
 */
package branevik.server.ssh;

import com.maverick.sshd.Connection;
import com.maverick.sshd.PasswordAuthenticationProvider;
import com.maverick.sshd.platform.PasswordChangeException;

import branevik.handlers.Log;

/*
* password branch, no interactive prompting at all: thin wrapper over SSHAuthCore's credential check
*/
public class PasswordAuthenticationProviderImpl extends PasswordAuthenticationProvider {
	public boolean verifyPassword(Connection conn, String username, String password) throws PasswordChangeException {
		try {
			return SSHAuthCore.verifyPassword(LegacySshConn.of(conn), username, password);
		} catch(SSHPasswordChangeRequired spce) {
			throw new PasswordChangeException(spce.getMessage());
		} catch(RuntimeException e) {
			// Failures whose text mentions CHALLENGE_OTP are logged at level 2 instead of 1, and
			// any runtime failure counts as a rejected password.
			Log.log("SSH_SERVER", ((""+e).toUpperCase().indexOf("CHALLENGE_OTP") >= 0 ? 2 : 1), e);
			return false;
		}
	}

	public boolean changePassword(Connection conn, String username, String oldpassword, String newpassword) {
		try {
			return SSHAuthCore.changePassword(LegacySshConn.of(conn), username, oldpassword, newpassword);
		} catch(RuntimeException e) {
			Log.log("SSH_SERVER", 1, e);
			return false;
		}
	}
}
