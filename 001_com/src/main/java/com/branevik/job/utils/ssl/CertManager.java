/*
 * Loads key stores from a classpath resource, a process-wide cache or any URL that Common can get
 * a client for, and reads certificates and private keys out of them. getCertificate and
 * getPrivateKey both load the store through loadKeyStore, then pick an alias through
 * resolveKeyAlias. Each password passes through Common.encryptDecrypt, and if that throws the
 * value is used as given.
 */
package com.branevik.job.utils.ssl;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class CertManager {

	/**
	 * Reads the whole file at the URL into memory through a client logged in with the URL's own
	 * username and password, applying the URL's config first when it has any.
	 */
	public static byte[] loadKeyStoreBytes(String url) throws Exception{
		VRL vrl = new VRL(url);
		GenericClient c = Common.getClient(Common.getBaseUrl(vrl.toString()), "SSL Key store load", new Vector());
		try {
			if(vrl.getConfig() != null && vrl.getConfig().size() > 0) {
				c.setConfigObj(vrl.getConfig());			
			}
			c.login(vrl.getUsername(), vrl.getPassword(), null);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Common.streamCopier(null, null, c.download(vrl.getPath(), 0L, -1L, true, true), baos, false, true, true);
			return baos.toByteArray();
		} finally {
			// the session is logged out on success and failure alike
			try {
				c.logout();
			} catch (Exception e) {}
		}
	}

	public static KeyStore loadKeyStore(String keystore_url, String keystorePass) throws Exception {
		if (keystore_url.equals("")) {
			keystore_url = "builtin";
		}
		String decodedPass = keystorePass;
		try {
			decodedPass = Common.encryptDecrypt(keystorePass, false);
		} catch (Exception e) {}
		// The format comes from the URL text alone: "C:\keys\a.PFX" gives PKCS12, while
		// "/certs/server.p12" holds neither marker and is read as JKS.
		String keystoreFormat = ((keystore_url.toUpperCase().indexOf("PFX") >= 0 || keystore_url.toUpperCase().indexOf("PKCS12") >= 0) ? "PKCS12" : "JKS");
		KeyStore keystore = null;
		keystore = KeyStore.getInstance(keystoreFormat);
		// Try the local system keystore cache
		String cacheKey = "branevik.keystores." + keystore_url.toUpperCase().replace('\\', '/');
		// Cache entries are keyed by the upper-cased URL with backslashes turned into slashes, so
		// "c:\k\a.jks" and "C:/K/A.JKS" share one entry; a password stored with the entry
		// overrides the one passed in. Nothing in this method adds entries to the cache.
		if (Common.System2.containsKey(cacheKey)) {
			Properties p = (Properties)Common.System2.get(cacheKey);
			keystore.load(new ByteArrayInputStream((byte[])p.get("bytes")), p.getProperty("keystorepass", decodedPass).toCharArray());
			return keystore;
		}


		// Not in the cache
		if (keystore_url.equals("builtin")) {
			try (InputStream in = Common.class.getResource("/assets/builtin").openStream()) {
				keystore.load(in, "branevik".toCharArray());
			}

		} else {
			byte[] bytes = loadKeyStoreBytes(keystore_url);
			keystore.load(new ByteArrayInputStream(bytes), decodedPass.toCharArray());
		}
		return keystore;
	}

	/**
	 * An empty alias selects the first key entry in the store's enumeration order, skipping
	 * trusted certificate entries; if the store has no key entry, the empty alias is returned
	 * unchanged.
	 */
	public static String resolveKeyAlias(KeyStore keystore, String alias) throws Exception {
		String targetAlias = alias;
		if(!alias.equals("")) {
			// use the given alias
		}else {
			// extract a key entry alias (instead of trust entry)
			Enumeration en = keystore.aliases();
			while(en.hasMoreElements()) {
				String a = "" + en.nextElement();
				if(keystore.isKeyEntry(a)) {
					targetAlias = a;
					break;
				}
			}
		}
		return targetAlias;
	}
	
	public static X509Certificate getCertificate(String keystorePath, String keystorePass, String alias) throws Exception {
		KeyStore keystore = loadKeyStore(keystorePath, keystorePass);
		String targetAlias = resolveKeyAlias(keystore, alias);
		return (X509Certificate)keystore.getCertificate(targetAlias);
	}

	public static PrivateKey getPrivateKey(String keystorePath, String keystorePass, String keyPass, String alias) throws Exception {
        KeyStore keystore = loadKeyStore(keystorePath, keystorePass);
        String targetAlias = resolveKeyAlias(keystore, alias);
        String effectiveKeyPass = keyPass;
		try {
			effectiveKeyPass = Common.encryptDecrypt(keyPass, false);
		} catch (Exception e) {}

		// An empty key password falls back to the key store password, decoded the same way.
		if (effectiveKeyPass.equals("")) {
			effectiveKeyPass = keystorePass;
			try {
				effectiveKeyPass = Common.encryptDecrypt(keystorePass, false);
			} catch (Exception e) {}
		}
		// The builtin store, named directly or by an empty path, always uses its fixed password,
		// overriding both values chosen above.
		if (keystorePath.equals("") || keystorePath.equals("builtin")) {
			effectiveKeyPass = "branevik";
		}
        return (PrivateKey) keystore.getKey(targetAlias, effectiveKeyPass.toCharArray());
	}

}
