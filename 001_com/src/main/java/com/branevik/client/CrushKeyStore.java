/*
 * Extends the PGP keystore with a map from normalized fingerprints to display names that is saved
 * in the same file. A load buffers the whole stream so that the base parser and readNames each
 * parse the same bytes. A save without names writes the base format; with names it writes three
 * literal packets, encrypted when a password is given. setName normalizes keys and values, and
 * pruneNames drops names whose keys are gone.
 */
package com.branevik.client;

import com.branevik.utils.pgp.KeyPairInformation;
import com.branevik.utils.pgp.KeyStore;
import com.branevik.utils.pgp.PGPException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPBEEncryptedData;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBEDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPBEKeyEncryptionMethodGenerator;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;

/* A PGP keystore that carries friendly key names alongside the keys.
    When names exist, the keystore file holds literal packets
    pubring.gpg / secring.gpg with the keyrings plus one more packet,
    branevik.meta, holding a properties map (fingerprint -> name); with a
    password they are wrapped in a password-encrypted container. */
public class CrushKeyStore extends KeyStore {

	public static final String META_PACKET_NAME = "branevik.meta";
	private static final String PUBLIC_PACKET_NAME = "pubring.gpg";
	private static final String SECRET_PACKET_NAME = "secring.gpg";

	/**
	 * Keyed by nameKey output; load and pruneNames replace it wholesale, and getNames returns this
	 * live object, so caller edits end up in the next save.
	 */
	private Properties names = new Properties();

	public Properties getNames() {
		return names;
	}

	// keys are stored whitespace/case-insensitively so display-format
	// differences (spaces, case) can never orphan a name from its key
	public String getName(String fingerprint, String default_name) {
		return names.getProperty(nameKey(fingerprint), default_name);
	}

	/**
	 * A null or blank fingerprint normalizes to "", so the call does nothing.
	 */
	public void setName(String fingerprint, String name) {
		if (nameKey(fingerprint).equals(""))
			return; // never store a name under an empty key

		// A name that sanitizes to empty, including null, removes the entry rather than storing
		// it.
		name = sanitizeName(name);
		if (name.equals(""))
			names.remove(nameKey(fingerprint));
		else
			names.put(nameKey(fingerprint), name);
	}

	public void removeName(String fingerprint) {
		names.remove(nameKey(fingerprint));
	}

	// adopt the names carried by another keystore - only a CrushKeyStore carries any
	public void importNames(KeyStore other) {
		if (other instanceof CrushKeyStore)
			names.putAll(((CrushKeyStore)other).getNames());
	}

	// drop names for keys no longer in the keystore (deleted) so orphaned
	// entries don't linger in the file
	public void pruneNames() {
		// Builds a fresh map holding only names whose normalized fingerprint matches a key
		// currently listed.
		KeyPairInformation[] keys = listKeys();
		Properties kept = new Properties();
		for (int x = 0; x < keys.length; x++) {
			String key = nameKey(keys[x].getFingerprint());
			if (names.containsKey(key))
				kept.put(key, names.getProperty(key));
		}
		names = kept;
	}

	public static String nameKey(String fingerprint) {
		if (fingerprint == null)
			return "";
		// Only space characters are removed from the inside, so "AB CD 12" becomes "abcd12" while
		// inner tabs stay.
		return fingerprint.trim().replace(" ", "").toLowerCase();
	}

	public static String sanitizeName(String name) {
		if (name == null)
			return "";

		// newlines become spaces and $$$ is removed
		name = name.replace('\r', ' ').replace('\n', ' ').replace("$$$", "").trim();

		// strip any deleted markers - a name must never carry the marker
		while (name.toLowerCase().indexOf("(deleted)") >= 0) {
			int x = name.toLowerCase().indexOf("(deleted)");
			name = (name.substring(0, x) + name.substring(x + "(deleted)".length())).trim();
		}

		// Cut to 256 characters, then trimmed, so the result can be shorter than 256.
		if (name.length() > 256)
			name = name.substring(0, 256).trim();
		return name;
	}

	@Override
	public void loadFromStream(InputStream in, String password) throws IOException, PGPException {
		// The stream can only be read once, and both the key load and the name read need it.
		byte[] file = readFully(in);
		super.loadFromStream(new ByteArrayInputStream(file), password);
		names = readNames(file, password);
	}

	@Override
	public void saveToStream(OutputStream out, String password) throws IOException, PGPException {
		if (names.isEmpty()) {
			super.saveToStream(out, password); // no names carried - produce a standard keystore
			return;
		}
		if (password == null) {
			writePackets(out); // no password given - raw packets, no encryption
			return;
		}
		try {
			// integrity-protected, password-encrypted container (algorithm 9 = AES-256)
			// holding the raw packets, no armor
			PGPEncryptedDataGenerator encrypter = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(9).setWithIntegrityPacket(true));
			// A null password never reaches here; it is written unencrypted above.
			encrypter.addMethod(new BcPBEKeyEncryptionMethodGenerator(password.toCharArray()));
			// Opening with a buffer rather than a length lets the container be written without
			// knowing its final size.
			OutputStream encrypted = encrypter.open(out, new byte[65536]);
			writePackets(encrypted);
			encrypted.close();
			encrypter.close();
		}catch(IOException e) {
			// Rethrown as is, so callers can tell I/O errors apart from PGP failures.
			throw e;
		}catch(Exception e) {
			throw new PGPException("Failed to write PGP keystore.", e);
		}
	}

	@Override
	public void saveToStream(OutputStream out) throws IOException {
		if (names.isEmpty()) {
			super.saveToStream(out);
			return;
		}
		// readNames reads this unencrypted form through its literal-packet branch.
		writePackets(out); // raw packets, no armor
	}

	private void writePackets(OutputStream out) throws IOException {
		// A missing keyring is written as an empty packet, so all three packets are always present
		// in the same order.
		writePacket(out, PUBLIC_PACKET_NAME, getEncodedPublicKeys());
		writePacket(out, SECRET_PACKET_NAME, getEncodedSecretKeys());

		ByteArrayOutputStream meta = new ByteArrayOutputStream();
		// The comment and timestamp that store adds are skipped again by Properties.load.
		names.store(meta, "BraneVik PGP key names");
		writePacket(out, META_PACKET_NAME, meta.toByteArray());
	}

	private void writePacket(OutputStream out, String name, byte[] data) throws IOException {
		PGPLiteralDataGenerator literal = new PGPLiteralDataGenerator();
		OutputStream packet = literal.open(out, PGPLiteralData.BINARY, name, data.length, new Date());
		packet.write(data);
		packet.close();
		literal.close();
	}

	/* Names-only read - pull the branevik.meta packet's properties.
	    Failures are swallowed: names never fail a keystore load. */
	private static Properties readNames(byte[] file, String password) {
		Properties found = new Properties();
		try {
			PGPObjectFactory factory = new PGPObjectFactory(PGPUtil.getDecoderStream(new ByteArrayInputStream(file)), new BcKeyFingerprintCalculator());
			Object first = factory.nextObject();
			// Only the first entry of the encrypted list is tried, with the password from the
			// load, and the factory is then rebuilt over the decrypted packets.
			if (first instanceof PGPEncryptedDataList) {
				PGPPBEEncryptedData data = (PGPPBEEncryptedData)((PGPEncryptedDataList)first).get(0);
				InputStream clear = data.getDataStream(new BcPBEDataDecryptorFactory(password.toCharArray(), new BcPGPDigestCalculatorProvider()));
				factory = new PGPObjectFactory(clear, new BcKeyFingerprintCalculator());
			}else if (first instanceof PGPLiteralData)
				drain((PGPLiteralData)first, found);

			Object packet = null;
			while ((packet = factory.nextObject()) != null) {
				if (packet instanceof PGPLiteralData)
					drain((PGPLiteralData)packet, found);
			}
		}catch(Exception e) {
			// file may be in another format or simply nameless - nothing to carry
			Common.log("SERVER", 2, "No PGP key names in keystore:" + e);
		}
		return found;
	}

	private static void drain(PGPLiteralData packet, Properties found) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// The packet body is read before its name is checked, so it is consumed whatever the name
		// is; more than one meta packet merges, with later keys winning.
		packet.getInputStream().transferTo(data);
		if (!META_PACKET_NAME.equals(packet.getFileName()))
			return;
		found.load(new ByteArrayInputStream(data.toByteArray()));
	}

	private static byte[] readFully(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		in.transferTo(buffer);
		return buffer.toByteArray();
	}
}
