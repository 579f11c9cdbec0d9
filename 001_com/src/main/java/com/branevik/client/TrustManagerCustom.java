package com.branevik.client;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/* Accepts any server or client certificate chain; the caller checks the peer itself afterwards
   (CertPinStore pins), or has chosen to accept any certificate. */
public class TrustManagerCustom implements X509TrustManager {

	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
