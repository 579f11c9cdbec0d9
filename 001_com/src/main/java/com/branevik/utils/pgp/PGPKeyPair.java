package com.branevik.utils.pgp;

import com.branevik.utils.fips.Fips;
import com.branevik.utils.openpgp.EcCurves;
import com.branevik.utils.openpgp.Hashes;
import com.branevik.utils.openpgp.KeyRing;
import com.branevik.utils.openpgp.PgpFips;
import com.branevik.utils.pgp.exceptions.NoPublicKeyFoundException;
import com.branevik.utils.pgp.exceptions.WrongPrivateKeyException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * A class holding a pair of OpenPGP keys - one public and one private. The private key may be absent.
 * High-level key generation is available via the generate* methods.
 *
 */
public class PGPKeyPair extends KeyPairInformation {
	private static final long serialVersionUID = 1L;
	private static final String NOT_A_KEY = "The specified file does not contain an OpenPGP key.";

	/**
	 * A new key pair created from keyFile-parameter. Must contain public key at a minimum, the private key is loaded if it exists
	 * in the file.
	 * 
	 * Either ASCII-armored string or filename of raw OpenPGP data is required -- with armored string heuristics are applied to determine whether 
	 * it is an OpenPGP data or something else.
	 * 
	 * @param keyFile	OpenPGP key pair to load or ASCII armored string
	 * @throws NoPublicKeyFoundException
	 */
	public PGPKeyPair(String keyFile) throws NoPublicKeyFoundException {
		try (InputStream in = readFileOrAsciiString(keyFile, "keyFile")){
			if(!importKeyFile(in)) throw new NoPublicKeyFoundException(NOT_A_KEY);
		} catch (IOException e) {
			throw new NoPublicKeyFoundException(NOT_A_KEY + " : " + text(e), e);
		}
	}

	private static String text(IOException e) {
		String m = e.getMessage();
		return m != null && m.startsWith("not OpenPGP data (bad packet header") ? "invalid header encountered" : m;
	}

	/**
	 * A new key pair created from publicKeyFile- and privateKeyFile-parameters. Both must contain at least a valid OpenPGP key.
	 * 
	 * Either ASCII-armored, possibly containing multiple keys, or raw OpenPGP data, that is a filename of OpenPGP 
	 * data must be supplied, here heuristics are applied to detect plain strings. If the content is neither ASCII 
	 * or Openpgp data an exception is thrown.
	 * 
	 * @param publicKeyFile		ASCII armored string or file name of OpenPGP key or key ring
	 * @param privateKeyFile	id.
	 * @throws NoPublicKeyFoundException
	 */
	public PGPKeyPair(String publicKeyFile, String privateKeyFile) 
			throws NoPublicKeyFoundException, WrongPrivateKeyException {
		try (InputStream pub = readFileOrAsciiString(publicKeyFile, "publicKeyFile");
				InputStream priv = readFileOrAsciiString(privateKeyFile, "privateKeyFile")){
			if (!importKeyFile(pub) || !importKeyFile(priv) || publicRing == null) throw new NoPublicKeyFoundException(NOT_A_KEY);
			if (secretRing == null || secretRing.primary.getKeyId() != publicRing.primary.getKeyId())
				throw new WrongPrivateKeyException("The specified private key does not belong to the public key");
		} catch (IOException e) {
			throw new NoPublicKeyFoundException(NOT_A_KEY + " : " + text(e), e);
		}
	}

	PGPKeyPair(KeyRing secret) throws IOException {
		super(secret.publicRing(), secret);
	}

	/** Writes the public key to publicKeyFile and the private key to privateKeyFile, ASCII armored. */
	public void exportKeys(String publicKeyFile, String privateKeyFile) throws IOException {
		java.nio.file.Files.writeString(new File(publicKeyFile).toPath(), publicRing.armored(false, asciiVersionHeader), StandardCharsets.US_ASCII);
		if (secretRing != null)
			java.nio.file.Files.writeString(new File(privateKeyFile).toPath(), secretRing.armored(true, asciiVersionHeader), StandardCharsets.US_ASCII);
	}

	public String getAsciiVersionHeader() {
		return "Version: " + asciiVersionHeader;
	}

	public void setAsciiVersionHeader(String header) {
		asciiVersionHeader = header;
	}

	/**
	 * Heuristics to guess whether string contains raw data (usually a file name) or plain text.
	 * @param key			incoming data
	 * @param which			parameter name reported when key is empty
	 * @return				the file contents or the string's bytes
	 * @throws IOException	thrown if the named file does not exist or cannot be opened
	 */
	static InputStream readFileOrAsciiString(String key, String which) throws IOException {
		if(key == null || key.trim().equals("")) throw new IllegalArgumentException(which);
		if((key.indexOf("BEGIN") != -1 && key.indexOf("PGP") != -1)
				|| (key.length() >= 256 && possiblyBase64(key))) {
			return new ByteArrayInputStream(key.getBytes(StandardCharsets.US_ASCII));
		}
		if(key.indexOf('\n') != -1 || key.indexOf('\r') != -1) return new ByteArrayInputStream(key.getBytes(StandardCharsets.UTF_8));
		if (new File(key).exists()) {
			return new BufferedInputStream(new FileInputStream(key));
		} else {
			throw new FileNotFoundException("File not found at the specified location: " + key);
		}
	}

	private static boolean possiblyBase64(String s) {
		for(int q=0; q < s.length(); ++q) {
			char c = s.charAt(q);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
				continue;
			if ((c >= '0' && c <= '9') || (c == '+') || (c == '/') || (c == '='))
				continue;
			if (c == '\r' || c == '\n' || c == ' ' || c == '\t')
				continue;
			return false;
		}
		return true;
	}
	
	// True if the first 60 bytes (or all, if fewer) are base64 alphabet
	// or CR and LF, and there are at least 4 of them.
	private static boolean base64Start(byte[] data) {
		int n = Math.min(60, data.length);
		for(int q=0; q < n; ++q) {
			int c = data[q];
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
				continue;
			if ((c >= '0' && c <= '9') || (c == '+') || (c == '/'))
				continue;
			if (c == '\r' || c == '\n')
				continue;
			return false;
		}
		return n >= 4;
	}
	
	private static boolean nothingAfterBegin(String text) {
		int b = text.indexOf("-----BEGIN PGP");
		while(b > 0 && text.charAt(b-1) != '\n' && text.charAt(b-1) != '\r')
			b = text.indexOf("-----BEGIN PGP", b+1);
		if (b < 0)
			return false;
		int lf = b;
		while(lf < text.length() && text.charAt(lf) != '\n' && text.charAt(lf) != '\r')
			++lf;
		return text.substring(lf).trim().isEmpty();
	}
	
	private boolean importKeyFile(InputStream in) throws IOException {
		byte[] data = in.readAllBytes();
		if (data.length == 0)
			return true;
		if (nothingAfterBegin(new String(data, StandardCharsets.ISO_8859_1))) {
			return true;
		}
		List<KeyRing> rings = KeyRing.readKeyPairFile(new ByteArrayInputStream(data));
		if (rings.isEmpty()) {
			String s = new String(data, StandardCharsets.ISO_8859_1);
			// first byte has the high bit clear, so it is not OpenPGP binary data
			if ((data[0] & 0x80) == 0 && !s.contains("-----BEGIN PGP") && !base64Start(data))
				return true;
			return false;
		}
		for (KeyRing r : rings) {
			if(!r.secret) setPublicKeyRing(r);
			else {
				setPrivateKeyRing(r);
				if (this.publicRing == null) {
					setPublicKeyRing(r.primaryOnly());
				}
			}
		}
		return true;
	}

	/**
	 * Generates a key-pair, see {@link #generateRsaKeyPair(int, String, String)} for more details.
	 * @param keySize				key strength in bits
	 * @param userId				identity certified by the key pair
	 * @param keyAlgorithm			RSA, RSA_SIGN_ONLY or EC are currently supported
	 * @param password				key password
	 * @param compressions			method(s) of preferred compressions
	 * @param hashes				method(s) of preferred hashes
	 * @param ciphers				method(s) of preferred ciphers
	 * @param expireDays			time to expiry in days, 0 = never
	 * @return						a new pair of generated keys
	 * @throws PGPException
	 */
	public static PGPKeyPair generateKeyPair(int keySize, String userId,
			String keyAlgorithm, String password, String[] compressions, 
			String[] hashes, String[] ciphers, long expireDays) throws PGPException {
		boolean signOnly = "RSA_SIGN_ONLY".equalsIgnoreCase(keyAlgorithm);
		if (signOnly)
			keyAlgorithm = "RSA";
		int[] c = ints(CypherAlgorithm.list(String.join(",", ciphers)));
		int[] h = ints(HashAlgorithm.keyGenerationList(String.join(",", hashes)));
		int[] z = ints(CompressionAlgorithm.list(String.join(",", compressions)));
		if(!"RSA".equalsIgnoreCase(keyAlgorithm)
				&& !"EC".equalsIgnoreCase(keyAlgorithm)) {
			throw new PGPException(
					"ELGAMAL".equalsIgnoreCase(keyAlgorithm) || "DSA".equalsIgnoreCase(keyAlgorithm) ?
							"generating " + keyAlgorithm + " keys is not supported" :
								"Wrong value for parameter keyAlgorighm: " + keyAlgorithm + ". Must be one of RSA, ELGAMAL, ECC");
		}
		if ("RSA".equalsIgnoreCase(keyAlgorithm) && keySize < 12)
			throw new IllegalArgumentException("key strength too small");
		long exp = expireDays <= 0 ? 0 : expireDays * 24 * 3600 & 0xFFFFFFFFL;
		char[] pw = password.toCharArray();
		try {
			if(userId == null) throw new PGPException("exception doing certification: no user ID");
			KeyRing r;
			if(Fips.on()) {
				c = fipsCiphers(c);
				h = fipsHashes(h);
				SecureRandom rnd = Fips.random();
				if (signOnly) {
					int bits = Math.max(keySize, 3072);
					if (bits != keySize)
						Fips.inForce("pgp.generate", "an RSA key of " + keySize + " bits was asked for, " + bits + " made, to sign only");
					r = KeyRing.generateRsaSignOnly(bits, userId, pw, c, h, z, exp, rnd);
				} else {
					if (!"EC".equalsIgnoreCase(keyAlgorithm))
						Fips.inForce("pgp.generate", "an RSA key pair of " + keySize + " bits was asked for, an ECDSA and ECDH key pair on P-384 made");
					r = KeyRing.generateEc(EcCurves.P384, userId, pw, c, h, z, exp, rnd);
				}
			} else {
				if (signOnly)
					r = KeyRing.generateRsaSignOnly(keySize, userId, pw, c, h, z, exp, new SecureRandom());
				else if ("EC".equalsIgnoreCase(keyAlgorithm))
					r = KeyRing.generate25519(userId, pw, c, h, z, exp, new SecureRandom());
				else
					r = KeyRing.generateRsa(keySize, userId, pw, c, h, z, exp, new SecureRandom());
			}
			return new PGPKeyPair(r);
		} catch (IOException e) {
			throw new PGPException("key generation failed: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Generates an RSA key-pair able to sign and encrypt, without expiry. See
	 * {@link #generateKeyPair(int, String, String, String, String[], String[], String[], long)}
	 * if you want only to sign documents.
	 * @param keySize		size in bits
	 * @param userId		user
	 * @param password		the password	
	 * @return				a new RSA key pair
	 * @throws PGPException
	 */
	public static PGPKeyPair generateRsaKeyPair(int keySize, String userId, String password) throws PGPException {
		return PGPKeyPair.generateKeyPair(keySize, userId, "RSA", password,
				new String[]{"ZIP", "UNCOMPRESSED", "ZLIB", "BZIP2"}, 
				new String[]{"SHA256", "SHA384", "SHA512", "SHA1", "MD5", "SHA256"},
				new String[]{"CAST5", "TRIPLE_DES", "AES_128", "AES_192", "AES_256", "TWOFISH"}, 0);
	}
	
    static int[] fipsCiphers(int[] c) {
		List<Integer> l = new ArrayList<>();
		for(int x : c)
			if(PgpFips.isAes(x) && !l.contains(x))
				l.add(x);
		if(l.isEmpty())
			l = List.of(9, 8, 7);
		return ints(l);
	}

	static int[] fipsHashes(int[] h) {
		List<Integer> l = new ArrayList<>();
		for(int x : h)
			if(Hashes.isSha2(x) && !l.contains(x))
				l.add(x);
		if(l.isEmpty())
			l = List.of(9, 10, 8);
		return ints(l);
	}

	private static int[] ints(List<Integer> l) {
		int[] a = new int[l.size()];
		for (int q=0; q < a.length; ++q)
			a[q] = l.get(q);
		return a;
	}
}
