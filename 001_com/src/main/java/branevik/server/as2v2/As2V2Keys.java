package branevik.server.as2v2;

import com.branevik.client.File_S;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import branevik.server.ServerStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * The station keys: one private key with its certificate out of a keystore
 * (keystore_path, keystore_format, keystore_pass, alias, key_pass; the
 * passwords are encode_pass blobs). The path is a local file or a VFS URL.
 * Keystores are read once and kept by path until the file changes on disk.
 */
public class As2V2Keys {

	/** One key out of a keystore. */
	public static class Entry {
		public PrivateKey key = null;
		public X509Certificate certificate = null;
	}

	/** path -> {mtime, length, bytes} of the keystores read so far. */
	private final Properties files = new Properties();

	public As2V2Keys() {
	}

	/** Loads the private key and its certificate that the key record names. */
	public Entry load(Properties k) throws Exception {
		String path = k.getProperty("keystore_path", "").trim();
		if (path.equals(""))
			throw new Exception("keystore_path is empty");
		String format = k.getProperty("keystore_format", "").trim();
		if (format.equals(""))
			format = (path.toLowerCase().endsWith(".jks")) ? "JKS" : "PKCS12";
		String store_pass = decode(k.getProperty("keystore_pass", ""));
		String key_pass = decode(k.getProperty("key_pass", ""));
		if (key_pass.equals(""))
			key_pass = store_pass;
		KeyStore ks = KeyStore.getInstance(format.equalsIgnoreCase("PFX") || format.equalsIgnoreCase("P12") ? "PKCS12" : format.toUpperCase());
		ks.load(new ByteArrayInputStream(bytes(path)), store_pass.toCharArray());
		String alias = k.getProperty("alias", "").trim();
		if (alias.equals("")) {
			// the one key of the keystore
			for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
				String a = e.nextElement().toString();
				if (ks.isKeyEntry(a)) {
					if (!alias.equals(""))
						throw new Exception("the keystore holds more than one key: name the alias");
					alias = a;
				}
			}
			if (alias.equals(""))
				throw new Exception("the keystore holds no private key");
		}
		Key key = ks.getKey(alias, key_pass.toCharArray());
		if (!(key instanceof PrivateKey))
			throw new Exception("alias " + As2V2Log.clean(alias) + " is not a private key in the keystore");
		Certificate c = ks.getCertificate(alias);
		if (!(c instanceof X509Certificate))
			throw new Exception("alias " + As2V2Log.clean(alias) + " has no X.509 certificate");
		Entry e = new Entry();
		e.key = (PrivateKey) key;
		e.certificate = (X509Certificate) c;
		return e;
	}

	/** Whether a keystore read so far changed on disk since. */
	public boolean filesChanged() {
		synchronized (files) {
			for (Enumeration e = files.keys(); e.hasMoreElements();) {
				String path = e.nextElement().toString();
				if (!localFile(path))
					continue;
				Object[] f = (Object[]) files.get(path);
				File_S file = new File_S(localPath(path));
				if (file.lastModified() != ((Long) f[0]).longValue() || file.length() != ((Long) f[1]).longValue())
					return true;
			}
		}
		return false;
	}

	/** Forgets the keystores read so far: the next load reads them again. */
	public void forgetFiles() {
		synchronized (files) {
			files.clear();
		}
	}

	/** The certificates of a vector of PEM texts (each may hold several). */
	public static List parsePems(Vector pems) throws Exception {
		List out = new ArrayList();
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		for (int x = 0; pems != null && x < pems.size(); x++) {
			String pem = String.valueOf(pems.elementAt(x)).trim();
			if (pem.equals(""))
				continue;
			if (pem.indexOf("-----BEGIN CERTIFICATE-----") < 0)
				throw new Exception("entry " + (x + 1) + " is not a PEM certificate");
			try {
				out.addAll(cf.generateCertificates(new ByteArrayInputStream(pem.getBytes("UTF8"))));
			} catch (Exception e) {
				throw new Exception("entry " + (x + 1) + " is not a readable PEM certificate (" + e.getClass().getSimpleName() + ")");
			}
		}
		return out;
	}

	/** Lower-case hex SHA-256 of the bytes. */
	public static String sha256Hex(byte[] b) throws Exception {
		return java.util.HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
	}

	/** The keystore bytes: kept while the file is unchanged. */
	private byte[] bytes(String path) throws Exception {
		if (localFile(path)) {
			File_S f = new File_S(localPath(path));
			if (!f.exists())
				throw new Exception("keystore " + As2V2Log.clean(As2V2Log.stripUserInfo(path)) + " does not exist");
			Long mtime = Long.valueOf(f.lastModified());
			Long len = Long.valueOf(f.length());
			synchronized (files) {
				Object[] cached = (Object[]) files.get(path);
				if (cached != null && cached[0].equals(mtime) && cached[1].equals(len))
					return (byte[]) cached[2];
			}
			byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
			synchronized (files) {
				files.put(path, new Object[] { mtime, len, b });
			}
			return b;
		}
		synchronized (files) {
			Object[] cached = (Object[]) files.get(path);
			if (cached != null)
				return (byte[]) cached[2];
		}
		// a VFS URL: read through its client
		VRL vrl = new VRL(path);
		GenericClient c = branevik.handlers.Common.getClient(path, "AS2V2", new Vector());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream in = c.download(vrl.getPath(), 0, -1, true);
		try {
			in.transferTo(baos);
		} finally {
			in.close();
			try {
				c.logout();
			} catch (Exception ignore) {
			}
		}
		byte[] b = baos.toByteArray();
		synchronized (files) {
			files.put(path, new Object[] { Long.valueOf(0), Long.valueOf(b.length), b });
		}
		return b;
	}

	private static boolean localFile(String path) {
		return path.indexOf("://") < 0 || path.toLowerCase().startsWith("file:");
	}

	private static String localPath(String path) {
		if (path.toLowerCase().startsWith("file:"))
			return new VRL(path).getPath();
		return path;
	}

	/** The plain password of an encode_pass blob. */
	private static String decode(String blob) {
		if (blob == null || blob.equals(""))
			return "";
		if (ServerStatus.thisObj != null && ServerStatus.thisObj.common_code != null)
			return ServerStatus.thisObj.common_code.decode_pass(blob);
		return new branevik.handlers.Common().decode_pass(blob);
	}
}
