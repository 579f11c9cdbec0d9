package com.branevik.client;

import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslClientFactory;
import javax.security.sasl.SaslException;

/* The XOAUTH2 SASL client that CrushOAuth2Provider registers. Its one response is
   "user=" user ^A "auth=Bearer " token ^A ^A, with the user from the mail store's name callback
   and the access token from the mail.sasl.mechanisms.oauth2.oauthToken property (else the
   password callback). A server's error challenge is answered with an empty response. */
public class CrushOAuth2SaslClientFactory implements SaslClientFactory {

	public SaslClient createSaslClient(String[] mechanisms, String authorizationId, String protocol, String serverName, Map<String, ?> props, CallbackHandler cbh) throws SaslException {
		for (int x = 0; x < mechanisms.length; x++) {
			if (mechanisms[x].equals("XOAUTH2"))
				return new XOAuth2(props, cbh);
		}
		return null;
	}

	public String[] getMechanismNames(Map<String, ?> props) {
		return new String[] { "XOAUTH2" };
	}

	static class XOAuth2 implements SaslClient {
		Map<String, ?> props;
		CallbackHandler cbh;
		boolean complete = false;

		XOAuth2(Map<String, ?> props, CallbackHandler cbh) {
			this.props = props;
			this.cbh = cbh;
		}

		public String getMechanismName() {
			return "XOAUTH2";
		}

		public boolean hasInitialResponse() {
			return true;
		}

		public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
			if (complete)
				return new byte[0];
			NameCallback name = new NameCallback("User name:");
			PasswordCallback password = new PasswordCallback("OAuth token:", false);
			Object token = props == null ? null : props.get("mail.sasl.mechanisms.oauth2.oauthToken");
			try {
				cbh.handle(token == null ? new Callback[] { name, password } : new Callback[] { name });
			} catch (Exception e) {
				throw new SaslException("XOAUTH2: " + e, e);
			}
			if (token == null && password.getPassword() != null)
				token = new String(password.getPassword());
			complete = true;
			try {
				return ("user=" + name.getName() + "\001auth=Bearer " + token + "\001\001").getBytes("UTF8");
			} catch (java.io.UnsupportedEncodingException e) {
				throw new SaslException("XOAUTH2: " + e, e);
			}
		}

		public boolean isComplete() {
			return complete;
		}

		public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException {
			throw new IllegalStateException("XOAUTH2 has no security layer");
		}

		public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException {
			throw new IllegalStateException("XOAUTH2 has no security layer");
		}

		public Object getNegotiatedProperty(String propName) {
			return null;
		}

		public void dispose() throws SaslException {
		}
	}
}
