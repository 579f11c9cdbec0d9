/*
 * Stand-in for the SSH server library (no registry serves it): keyboard-interactive login by
 * password. init asks for the password; setResponse checks it with each password provider in
 * turn, and when one says the password must change, asks for a new one twice and hands it to
 * that provider's changePassword.
 */
package com.maverick.sshd;

import com.maverick.ssh2.KBIPrompt;
import com.maverick.sshd.platform.PasswordChangeException;

public class PasswordKeyboardInteractiveProvider {
	final PasswordAuthenticationProvider[] providers;
	final Connection con;
	boolean authenticated = false;
	String password = null;
	PasswordAuthenticationProvider changing = null;

	public PasswordKeyboardInteractiveProvider(PasswordAuthenticationProvider[] providers, Connection con) {
		this.providers = providers;
		this.con = con;
	}

	public KBIPrompt[] init(Connection con, KeyboardInteractiveAuthentication method) {
		return new KBIPrompt[] { new KBIPrompt("Password:", false) };
	}

	public KBIPrompt[] setResponse(String[] responses) {
		if(responses == null || responses.length == 0) return null;
		try {
			if(changing != null) {
				if(responses.length < 2 || !responses[0].equals(responses[1])) return null;
				authenticated = changing.changePassword(con, con.getUsername(), password, responses[0]);
				return null;
			}
			password = responses[0];
			for(int x = 0; x < providers.length && !authenticated; x++) {
				try {
					authenticated = providers[x].verifyPassword(con, con.getUsername(), password);
				} catch(PasswordChangeException e) {
					changing = providers[x];
					return new KBIPrompt[] { new KBIPrompt((e.getMessage() == null ? "" : e.getMessage() + "\r\n") + "New Password:", false), new KBIPrompt("Confirm Password:", false) };
				}
			}
		} catch(PasswordChangeException e) {
			authenticated = false;
		}
		return null;
	}

	public boolean hasAuthenticated() {
		return authenticated;
	}
}
