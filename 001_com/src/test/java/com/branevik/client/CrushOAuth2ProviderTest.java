package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.security.Security;
import java.util.Properties;

import javax.security.auth.callback.NameCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;

import org.junit.jupiter.api.Test;

class CrushOAuth2ProviderTest {

	@Test
	void registeredXoauth2ClientSendsUserAndBearerToken() throws Exception {
		Security.addProvider(new CrushOAuth2Provider());
		try {
			Properties props = new Properties();
			props.put("mail.sasl.mechanisms.oauth2.oauthToken", "tok");
			SaslClient sc = Sasl.createSaslClient(new String[] { "XOAUTH2" }, null, "imap", "127.0.0.1", (java.util.Map) props, callbacks -> ((NameCallback) callbacks[0]).setName("me@example.com"));
			assertTrue(sc.hasInitialResponse());
			assertEquals("user=me@example.com\001auth=Bearer tok\001\001", new String(sc.evaluateChallenge(new byte[0]), "UTF8"));
			assertTrue(sc.isComplete());
			assertEquals(0, sc.evaluateChallenge("{\"status\":\"401\"}".getBytes()).length, "an error challenge gets an empty answer");
		} finally {
			Security.removeProvider(new CrushOAuth2Provider().getName());
		}
	}
}
