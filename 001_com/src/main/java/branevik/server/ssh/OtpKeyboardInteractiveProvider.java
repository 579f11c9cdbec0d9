/*
 * Runs one keyboard-interactive login on a connection, choosing on each init call between an
 * OTP/MFA round and the inherited password prompts. A non-null result from SSHAuthCore.otpInit
 * switches the instance into otpMode, and the answers then go to SSHAuthCore.otpCheck instead of
 * the parent class. The authenticated and otpMode fields are shared by init, setResponse and
 * hasAuthenticated, so init has to run first in each round to set the mode the later calls follow.
 */
package branevik.server.ssh;

import com.maverick.ssh2.KBIPrompt;
import com.maverick.sshd.Connection;
import com.maverick.sshd.KeyboardInteractiveAuthentication;
import com.maverick.sshd.PasswordAuthenticationProvider;
import com.maverick.sshd.PasswordKeyboardInteractiveProvider;

import branevik.handlers.Log;
import branevik.handlers.SessionCrush;

/*
* kbi auth that asks for the OTP/MFA challenge when SSHAuthCore has one pending, otherwise falls back to the password prompts
*/
public class OtpKeyboardInteractiveProvider extends PasswordKeyboardInteractiveProvider {
	private Connection conn;
	private SessionCrush thisSession;
	/**
	 * Set only by a successful otpCheck and never reset, so every later round returns no prompts.
	 */
	private boolean authenticated = false;
	private boolean otpMode = false;


	public OtpKeyboardInteractiveProvider(PasswordAuthenticationProvider[] providers, Connection conn) {
		super(providers, conn);
		this.conn = conn;
	}


	public KBIPrompt[] init(Connection con, KeyboardInteractiveAuthentication provider) {
		// The session is looked up on every init so that setResponse can pass it to otpCheck.
		thisSession = SSHCrushAuthentication8.getSession(LegacySshConn.of(con));
		if(authenticated) {
			return new KBIPrompt[0];
		}
		SSHAuthCore.Prompt[] otp_prompt = SSHAuthCore.otpInit(LegacySshConn.of(con));
		if(otp_prompt != null) {
			otpMode = true;
			return toKBI(otp_prompt);
		}

		otpMode = false;
		return super.init(con, provider);
	}


	public KBIPrompt[] setResponse(String[] responses) {
		try {
			if(authenticated) {
				return null;
			}
			if(!otpMode) {
				return super.setResponse(responses);
			}
			// A false check or a thrown failure leaves authenticated false, and returning null
			// ends the round with no follow-up prompts.
			authenticated = SSHAuthCore.otpCheck(LegacySshConn.of(conn), thisSession, responses);
		} catch (Throwable t) {
			Log.log("SSH_SERVER", 1, t);
		}
		return null;
	}


	public boolean hasAuthenticated() {
		if(authenticated) {
			return true;
		}
		if(!otpMode) {
			return super.hasAuthenticated();
		}
		return false;
	}


	/*
	* converts SSHAuthCore's prompts into maverick's KBIPrompt
	*/
	static KBIPrompt[] toKBI(SSHAuthCore.Prompt[] prompts) {
		if(prompts == null) {
			return null;
		}
		KBIPrompt[] kbi = new KBIPrompt[prompts.length];
		for(int x = 0; x < prompts.length; x++) {
			kbi[x] = new KBIPrompt(prompts[x].text, prompts[x].echo);
		}
		return kbi;
	}
}
