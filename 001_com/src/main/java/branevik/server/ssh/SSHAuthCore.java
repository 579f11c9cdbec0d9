package branevik.server.ssh;

import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.handlers.UserTools;
import branevik.server.ServerStatus;

import java.util.Properties;

/**
 * The SSH logins' checks on the users core: the password (with the OTP after a |||OTP|||
 * separator), the expired password and its change, and the OTP round that follows a right
 * password when the user needs one. The connection carries the pending state:
 * crush_ssh_change_password_account while a password change is due, crush_ssh_otp_pending while
 * an OTP is asked for.
 */
public class SSHAuthCore {
	static final String CHANGE_ACCOUNT = "crush_ssh_change_password_account";
	static final String OTP_PENDING = "crush_ssh_otp_pending";

	public static class Prompt {
		public String text;
		public boolean echo;

		public Prompt(String text, boolean echo) {
			this.text = text;
			this.echo = echo;
		}
	}

	/**
	 * Whether the password (and OTP when one is needed) is right. An expired password throws
	 * SSHPasswordChangeRequired; a right password of a user who needs an OTP and gave none sends
	 * the OTP and throws a CHALLENGE_OTP failure.
	 */
	public static boolean verifyPassword(SshConn conn, String username, String password) throws SSHPasswordChangeRequired {
		SessionCrush thisSession = SSHCrushAuthentication8.getSession(conn);
		String otp = null;
		if(password != null && password.indexOf("|||OTP|||") >= 0) {
			otp = password.substring(password.indexOf("|||OTP|||") + "|||OTP|||".length());
			password = password.substring(0, password.indexOf("|||OTP|||"));
		}
		thisSession.uiPUT("user_name", username);
		thisSession.uiPUT("current_password", password == null ? "" : password);
		boolean ok = false;
		try {
			ok = thisSession.login_user_pass();
		} catch(Exception e) {
			Log.log("SSH_SERVER", 1, e);
		}
		if(!ok) {
			thisSession.logLogin(false, "");
			return false;
		}
		if(thisSession.uiBG("password_expired")) {
			thisSession.uiPUT("user_logged_in", "false");
			conn.setProperty(CHANGE_ACCOUNT, thisSession.uiSG("user_name"));
			thisSession.logLogin(false, "Password expired.");
			throw new SSHPasswordChangeRequired("Password expired for " + thisSession.uiSG("user_name") + ".");
		}
		if(thisSession.is_otp_required()) {
			if(otp == null) {
				thisSession.uiPUT("user_logged_in", "false");
				conn.setProperty(OTP_PENDING, thisSession.uiSG("user_name"));
				thisSession.send_otp_challenge_token(thisSession.uiSG("user_name"));
				throw new RuntimeException("CHALLENGE_OTP: one-time password sent for " + thisSession.uiSG("user_name") + ".");
			}
			if(!thisSession.check_otp_token(otp)) {
				thisSession.uiPUT("user_logged_in", "false");
				thisSession.logLogin(false, "Wrong OTP.");
				return false;
			}
		}
		thisSession.logLogin(true, "");
		return true;
	}

	/** Changes the password after the old one is checked; the login stands when the change was made. */
	public static boolean changePassword(SshConn conn, String username, String oldpassword, String newpassword) {
		SessionCrush thisSession = SSHCrushAuthentication8.getSession(conn);
		Object account = conn.getProperty(CHANGE_ACCOUNT);
		String user_name = account != null ? account.toString() : username;
		try {
			if(!thisSession.login_user_pass(false, false, user_name, oldpassword)) {
				thisSession.logLogin(false, "Password change refused.");
				return false;
			}
		} catch(Exception e) {
			Log.log("SSH_SERVER", 1, e);
			return false;
		}
		String result = thisSession.do_ChangePass(thisSession.uiSG("user_name"), newpassword);
		if(result == null || !result.equals("")) {
			thisSession.uiPUT("user_logged_in", "false");
			thisSession.logLogin(false, "Password change failed: " + result);
			return false;
		}
		clearChange(conn);
		thisSession.logLogin(true, "Password changed.");
		return true;
	}

	public static void clearChange(SshConn conn) {
		conn.setProperty(CHANGE_ACCOUNT, null);
	}

	/** The user's settings in the server group of the connection's port. */
	public static Properties findUserForSSH(String username, SshConn conn) {
		return UserTools.ut.getUser(SSHCrushAuthentication8.getSession(conn).uiSG("listen_ip_port"), username, true);
	}

	/** Whether the user must give an OTP (never while the enterprise level is 0). */
	public static boolean otpRequiredForUser(Properties user, SshConn conn) {
		if(user == null || ServerStatus.siIG("enterprise_level") <= 0) {
			return false;
		}
		return user.getProperty("otp_auth", ServerStatus.SG("otp_auth")).equalsIgnoreCase("true");
	}

	/** The OTP prompt when a right password left one pending on the connection, else null. */
	public static Prompt[] otpInit(SshConn conn) {
		if(conn.getProperty(OTP_PENDING) == null) {
			return null;
		}
		return new Prompt[] { new Prompt("Enter OTP/MFA challenge:", true) };
	}

	/** Checks the OTP answer of the pending round; a right one completes the login. */
	public static boolean otpCheck(SshConn conn, SessionCrush thisSession, String[] answers) {
		Object user_name = conn.getProperty(OTP_PENDING);
		conn.setProperty(OTP_PENDING, null);
		if(user_name == null || thisSession == null || answers == null || answers.length == 0 || !thisSession.check_otp_token(answers[0])) {
			if(thisSession != null) {
				thisSession.logLogin(false, "Wrong OTP.");
			}
			return false;
		}
		thisSession.uiPUT("user_logged_in", "true");
		thisSession.logLogin(true, "");
		return true;
	}

	/** The public key signature's verdict stands as it is; a refused one is logged. */
	public static boolean afterSignature(boolean ok) {
		if(!ok) {
			Log.log("SSH_SERVER", 2, "Public key signature refused.");
		}
		return ok;
	}
}
