/*
 * Registers a JCA provider whose only entry maps the XOAUTH2 SASL client factory to a class name,
 * with both names taken from the appname system property.
 */
package com.branevik.client;

import java.security.Provider;

public class CrushOAuth2Provider extends Provider {
	
	private static final long serialVersionUID = 9038124458540162644L;

	public CrushOAuth2Provider() {
		super(System.getProperty("appname", "BraneVik") + " OAuth2 Provider", 1.0, "XOAUTH2 SASL Mechanism");
		put("SaslClientFactory.XOAUTH2", "com.branevik.client.CrushOAuth2SaslClientFactory");
	}
	
	@Override
	public String getName() {
		return System.getProperty("appname", "BraneVik") + "_SASL_OAuth2";
	}
}
