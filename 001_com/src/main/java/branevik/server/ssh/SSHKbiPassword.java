/*
 * Collects keyboard-interactive answers over several rounds and then checks them as one password
 * through SSHAuthCore.verifyPassword. State between rounds lives in connection properties:
 * alternate_prompt supplies the next prompts, last_action marks an OTP answer or a password
 * change, and last_pass carries the first password forward. hasAuthenticated reads the
 * per-instance fields that setResponse fills. A CHALLENGE_OTP or "Password expired" failure sets
 * up another round instead of ending the login.
 */
package branevik.server.ssh;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.handlers.UserTools;
import branevik.server.ServerStatus;

import java.util.Properties;

/*
* password-or-password+OTP/MFA collector: stashes password[+OTP] then runs verifyPassword(...).
*
* An OTP challenge may be asked right after the password.
* When the password has expired, the user is walked through changing it: an OTP accompanies the prompts when OTP is required.
*/
public class SSHKbiPassword {
	static final int MAX_CHANGE_ROUNDS = 3; // most tries at a new password per connection
	static final String CHANGE_ROUNDS = "crush_ssh_change_rounds"; // password change round count on the connection

	/**
	 * Filled from the first answer, or restored from last_pass on an OTP or change round.
	 */
	public String pass = null;
	public String otp = null;
	/**
	 * Either flag makes hasAuthenticated fail without calling verifyPassword.
	 */
	boolean missing_answer = false;
	boolean refused = false;


	public SSHAuthCore.Prompt[] init(SshConn con) {
		// alternate_prompt is used only while a last_action is pending; otherwise the round falls
		// back to the plain Password: prompt.
		if(con.getProperty("alternate_prompt") != null && con.getProperty("last_action") != null) {
			return (SSHAuthCore.Prompt[])con.getProperty("alternate_prompt");
		}
		return new SSHAuthCore.Prompt[] { new SSHAuthCore.Prompt("Password:", false) };
	}


	public SSHAuthCore.Prompt[] setResponse(SshConn conn, String[] answers) {
		// a password change round needs the new password and its confirmation
		int needed = "expire_pass".equals(conn.getProperty("last_action")) ? 2 : 1;
		if(answers == null || answers.length < needed) {
			missing_answer = true;
			return null;
		}
		// On an OTP round the saved password is restored into pass, so the single answer falls
		// through to otp below. If nothing was saved, the round is refused.
		if(conn.getProperty("last_action") != null && conn.getProperty("last_action").equals("otp")) {
			Object last_pass = conn.getProperty("last_pass");
			conn.setProperty("last_pass", null);
			conn.setProperty("last_action", null);
			if(last_pass == null) {
				refused = true;
				return null;
			}
			pass = last_pass.toString();
		}
		if(conn.getProperty("last_action") != null && conn.getProperty("last_action").equals("expire_pass")) {
			Object last_pass = conn.getProperty("last_pass");
			// last_action is cleared before changeExpired, which sets it back to expire_pass only
			// when another try is offered.
			conn.setProperty("last_pass", null);
			conn.setProperty("last_action", null);
			if(last_pass == null) {
				refused = true;
				return null;
			}
			pass = last_pass.toString();
			return changeExpired(conn, answers);
		}
		if(pass == null) {
			pass = answers[0];
		} else {
			otp = answers[0];
		}
		return null;
	}


	/*
	* the password change itself, done on the kbi round that got the new password.
	* answers on the kbi: new password, new password again, and, when OTP is required, the OTP challenge token.
	*/
	SSHAuthCore.Prompt[] changeExpired(SshConn conn, String[] answers) {
		// The first call records 1, then 2, then 3, and a failed try at round 3 is the last,
		// because the check below refuses once round reaches MAX_CHANGE_ROUNDS.
		int round = conn.getProperty(CHANGE_ROUNDS) == null ? 1 : Integer.parseInt(conn.getProperty(CHANGE_ROUNDS).toString()) + 1;
		conn.setProperty(CHANGE_ROUNDS, "" + round);
		boolean blank = true; // all answers blank counts as no new password
		for(int x = 0; x < answers.length; x++) {
			if(answers[x] != null && !answers[x].trim().equals("")) {
				blank = false;
			}
		}
		// Blank answers are accepted only when the blank_passwords server setting is on.
		if((blank && !ServerStatus.BG("blank_passwords")) || round > MAX_CHANGE_ROUNDS) {
			Log.log("SSH_SERVER", 1, "Password change for " + conn.getUsername() + " ended: " + (round > MAX_CHANGE_ROUNDS ? "too many attempts (" + MAX_CHANGE_ROUNDS + ")." : "no new password was given."));
			refused = true;
			return null;
		}
		boolean with_otp = answers.length >= 3;
		String again = null;
		if(!answers[0].equals(answers[1])) {
			again = "Passwords do not match! Enter new password for " + conn.getUsername() + ".";
		} else if(answers[0].equals(pass)) {
			again = "Password not changed. The new password must differ from the current one.";
		} else {
			try {
				SessionCrush thisSession = SSHCrushAuthentication8.getSession(conn);
				Object account = conn.getProperty("crush_ssh_change_password_account");
				if(account == null || account.toString().equals("")) {
					refused = true;
					return null;
				}
				// point the session at the account whose password is changing
				thisSession.uiPUT("user_name", account.toString());
				Properties tempUser = UserTools.ut.getUser(thisSession.uiSG("listen_ip_port"), account.toString(), false);
				if(tempUser == null) {
					refused = true;
					return null;
				}
				// verify the current password, or the OTP when required, before changing it
				thisSession.uiPUT("current_password", pass);
				// When OTP is required, the token stands in for checking the current password;
				// otherwise login_user_pass must succeed with the current password just stored.
				if(thisSession.is_otp_required()) {
					if(!with_otp || !thisSession.check_otp_token(answers[2])) {
						thisSession.logLogin(false, "Password change refused, wrong OTP.");
						refused = true;
						return null;
					}
				} else if(!thisSession.login_user_pass()) {
					refused = true;
					return null;
				}
				String result = thisSession.do_ChangePass(thisSession.uiSG("user_name"), answers[0]);
				// Success also needs the session's current_password to equal the new password
				// afterwards. Then pass and the change state are cleared and the client is asked
				// to log in again.
				if(result != null && !result.startsWith("ERROR:") && answers[0].equals(thisSession.uiSG("current_password"))) {
					pass = null;
					SSHAuthCore.clearChange(conn);
					conn.setProperty(CHANGE_ROUNDS, null);
					return new SSHAuthCore.Prompt[] { new SSHAuthCore.Prompt("Password Changed.  Login again now.\r\npassword:", false) };
				}
				again = result == null ? "Password not changed." : result;
				if(with_otp && round < MAX_CHANGE_ROUNDS) {
					thisSession.send_otp_challenge_token(account.toString());
				}
			} catch(Exception e) {
				Log.log("SSH_SERVER", 0, e);
				refused = true;
				return null;
			}
		}
		Log.log("SSH_SERVER", 1, "Password change for " + conn.getUsername() + " refused (try " + round + " of " + MAX_CHANGE_ROUNDS + "): " + Common.replace_str(again, "\r\n", " ") + (round >= MAX_CHANGE_ROUNDS ? " No more tries." : ""));
		if(round >= MAX_CHANGE_ROUNDS) {
			refused = true;
			return null;
		}
		// Saving pass with expire_pass sends the next setResponse call back into changeExpired
		// with the same current password.
		conn.setProperty("last_pass", pass);
		conn.setProperty("last_action", "expire_pass");
		// ask for the new password again on the next kbi round
		if(with_otp) {
			return new SSHAuthCore.Prompt[] { new SSHAuthCore.Prompt(again + "\r\nNew Password:", false), new SSHAuthCore.Prompt("Confirm Password:", false), new SSHAuthCore.Prompt("Enter OTP/MFA challenge:", false) };
		}
		return new SSHAuthCore.Prompt[] { new SSHAuthCore.Prompt(again + "\r\nNew Password:", false), new SSHAuthCore.Prompt("Confirm Password:", false) };
	}


	public boolean hasAuthenticated(SshConn conn) {
		// A missing answer is logged as a failed login but keeps the pending state, while a
		// refusal clears it.
		if(missing_answer || refused) {
			if(refused) {
				clear(conn);
			} else {
				try {
					SSHCrushAuthentication8.getSession(conn).logLogin(false, "No answer to the keyboard interactive prompt.");
				} catch(Exception e) {
					Log.log("SSH_SERVER", 2, e);
				}
			}
			return false;
		}
		conn.setProperty("alternate_prompt", null);
		try {
			// A collected OTP travels in the same verifyPassword call, appended after a |||OTP|||
			// separator.
			boolean ok = SSHAuthCore.verifyPassword(conn, conn.getUsername(), pass + (otp != null ? "|||OTP|||" + otp : ""));
			clear(conn);
			return ok;
		} catch(Exception e) {
			if(("" + e).toUpperCase().indexOf("CHALLENGE_OTP") >= 0) {
				// next round asks for the OTP, last_pass remembers the password until then
				conn.setProperty("alternate_prompt", new SSHAuthCore.Prompt[] { new SSHAuthCore.Prompt("Enter OTP/MFA challenge:", true) });
				conn.setProperty("last_pass", pass);
				conn.setProperty("last_action", "otp");
				Log.log("SERVER", 2, e);
			} else if(("" + e).indexOf("Password expired") >= 0) {
				// password expired: the next kbi round collects what changeExpired() needs
				Properties user = SSHAuthCore.findUserForSSH(conn.getUsername(), conn);
				// For OTP users a challenge token is sent now, to the change account when one is
				// set, and a third prompt asks for it.
				if(SSHAuthCore.otpRequiredForUser(user, conn)) {
					SessionCrush thisSession = SSHCrushAuthentication8.getSession(conn);
					try {
						Object account = conn.getProperty("crush_ssh_change_password_account");
						thisSession.send_otp_challenge_token(account != null ? account.toString() : thisSession.uiSG("user_name"));
					} catch(Exception ee) {
						Log.log("SERVER", 2, ee);
					}
					conn.setProperty("alternate_prompt", new SSHAuthCore.Prompt[] { new SSHAuthCore.Prompt("Password expired.\r\nNew Password:", false), new SSHAuthCore.Prompt("Confirm Password:", false), new SSHAuthCore.Prompt("Enter OTP/MFA challenge:", false) });
				} else {
					conn.setProperty("alternate_prompt", new SSHAuthCore.Prompt[] { new SSHAuthCore.Prompt("Password expired.\r\nNew Password:", false), new SSHAuthCore.Prompt("Confirm Password:", false) });
				}
				// The round count restarts so the change gets its full MAX_CHANGE_ROUNDS tries.
				conn.setProperty(CHANGE_ROUNDS, null);
				conn.setProperty("last_action", "expire_pass");
				conn.setProperty("last_pass", pass);
				Log.log("SERVER", 2, e);
			} else {
				// Any other failure clears the pending state, so the next init starts again at
				// Password:.
				clear(conn);
				Log.log("SERVER", 0, e);
			}
			return false;
		}
	}


	/**
	 * Removes the three properties that carry state between rounds and leaves CHANGE_ROUNDS as it
	 * is.
	 */
	static void clear(SshConn conn) {
		conn.setProperty("alternate_prompt", null);
		conn.setProperty("last_pass", null);
		conn.setProperty("last_action", null);
	}
}
