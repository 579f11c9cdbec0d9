/*
 * Runs the Bouncy Castle FIPS provider and its JSSE provider as a FIPS module, and does all key
 * derivation, key wrapping, ECDH and key store work with them. install must run first, because it
 * registers both providers and fills the shared provider and random fields that the crypto methods
 * and getters read. Every public call passes failures through wrap, so callers only see
 * FipsException. status reports the module's state without the caller needing to catch anything.
 */
package com.branevik.utils.fips.bc;

import com.branevik.utils.fips.FipsException;
import com.branevik.utils.fips.FipsModule;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.crypto.KDFCalculator;
import org.bouncycastle.crypto.fips.FipsKDF;
import org.bouncycastle.crypto.fips.FipsStatus;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.bouncycastle.jcajce.spec.UserKeyingMaterialSpec;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;

/**
 * The FIPS module backed by the Bouncy Castle FIPS provider and its JSSE
 * provider. Every operation here is done by those providers.
 */
public final class BcFipsModule implements FipsModule {

    // The BC FIPS provider's config string.
    static final String PROVIDER_CONFIG = "C:HYBRID;ENABLE{ALL};";

    // The TLS provider's config: FIPS mode over the BCFIPS provider.
    static final String TLS_CONFIG = "fips:BCFIPS";

    /**
     * Null until install has created it; the key wrap, unwrap, ECDH and key store methods pass it
     * straight to getInstance, so they fail until then. Volatile so other threads see what install
     * sets.
     */
    private volatile BouncyCastleFipsProvider bcfips;
    private volatile BouncyCastleJsseProvider bcjsse;
    /**
     * Set by the last step of install, so it stays null unless every check in install passed.
     */
    private volatile SecureRandom random;

    /**
     * A BC FIPS provider for the module's general mode. Refused when the JVM
     * is set to approved-only mode.
     */
    public static Provider generalModeProvider() {
        // The general mode only exists in a JVM that is not in FIPS mode.
        if ("true".equalsIgnoreCase(System.getProperty("org.bouncycastle.fips.approved_only"))) {
            throw new FipsException("the module's general mode is for -FIPS_PREPARE, in a JVM that is not in FIPS mode");
        }
        // Each call builds a new provider that is not added to the Security list; the caller
        // decides where it goes.
        try {
            return new BouncyCastleFipsProvider(PROVIDER_CONFIG);
        } catch (Throwable t) {
            throw wrap("generalModeProvider", t);
        }
    }

    @Override
    public String name() { return "BC-FJA"; }

    @Override
    public String version() {
        // Take what follows the last " v" in the provider info; "" when there is none.
        String info = BouncyCastleFipsProvider.getInfoString();
        // lastIndexOf finds the final " v", and x + 2 skips those two characters, so an info
        // string "A v B" yields "B".
        int x = (info == null) ? -1 : info.lastIndexOf(" v");
        return (x < 0) ? "" : info.substring(x + 2).trim();
    }

    @Override
    public void install(Properties cfg) throws Exception {
        // The approved-only check below is case-sensitive, unlike the one in generalModeProvider.
        // Its FipsException comes back out of wrap unchanged.
        try {
            // Refuse to install unless the JVM is set to approved-only mode.
            if (!"true".equals(System.getProperty("org.bouncycastle.fips.approved_only"))) {
                throw new FipsException("the module's approved-only property is not set");
            }

            // Positions in the security provider list, from the config.
            int position = Integer.parseInt(cfg.getProperty("provider_position", "1"));
            // A value that is not a number throws NumberFormatException, which wrap turns into a
            // FipsException. By default the FIPS provider goes first and the TLS provider second.
            int tls_position = Integer.parseInt(cfg.getProperty("tls_position", "2"));

            bcfips = new BouncyCastleFipsProvider(PROVIDER_CONFIG);
            // insertProviderAt returns -1 when a provider of that name is already installed, so a
            // second install in the same JVM fails here. The field is set before this test, so it
            // keeps the new instance either way.
            if (Security.insertProviderAt(bcfips, position) < 0) {
                throw new FipsException("the module's provider could not be put into the provider list");
            }

            bcjsse = new BouncyCastleJsseProvider(TLS_CONFIG);
            if (Security.insertProviderAt(bcjsse, tls_position) < 0) {
                throw new FipsException("the module's TLS provider could not be put into the provider list");
            }

            // These checks run only after both providers have been created and listed, and they
            // cover the approved-only mode, the self-tests and the TLS provider's FIPS mode.
            if (!CryptoServicesRegistrar.isInApprovedOnlyMode()) {
                throw new FipsException("the module did not come up in approved-only mode");
            }
            if (!FipsStatus.isReady()) {
                throw new FipsException("the module's self-tests did not pass: " + FipsStatus.getStatusMessage());
            }
            if (!bcjsse.isFipsMode()) {
                throw new FipsException("the module's TLS provider is not in FIPS mode");
            }

            // The module's own DRBG.
            random = SecureRandom.getInstance("DEFAULT", bcfips);
        } catch (Throwable t) {
            // Anything thrown above, including the FipsExceptions from the checks, leaves install
            // through wrap.
            throw wrap("install", t);
        }
    }

    @Override
    public boolean approvedOnly() {
        try {
            return CryptoServicesRegistrar.isInApprovedOnlyMode();
        } catch (Throwable t) {
            throw wrap("approvedOnly", t);
        }
    }

    @Override
    public boolean ready() {
        try {
            // Needs both a ready module and no error status; failing either gives false.
            return FipsStatus.isReady() && !FipsStatus.isErrorStatus();
        } catch (Throwable t) {
            throw wrap("ready", t);
        }
    }

    /**
     * Returns null before a successful install.
     */
    @Override
    public Provider provider() { return bcfips; }

    @Override
    public Provider tlsProvider() { return bcjsse; }

    @Override
    public SecureRandom random() { return random; }

    /**
     * Counter-mode KDF with an HMAC PRF (NIST SP 800-108). The fixed input is
     * the label, a zero byte, the context, then the output length in bits as
     * four big-endian bytes.
     */
    @Override
    public byte[] kdfCounterHmac(String hash, byte[] root, byte[] label, byte[] context, int length) throws Exception {
        try {
            // Case and hyphens are dropped, so "sha-256" and "SHA256" both match; a null hash
            // becomes "" and is refused below.
            String h = (hash == null) ? "" : hash.toUpperCase().replace("-", "");
            FipsKDF.PRF prf;
            if (h.equals("SHA256")) prf = FipsKDF.PRF.SHA256_HMAC;
            else if (h.equals("SHA384")) prf = FipsKDF.PRF.SHA384_HMAC;
            else if (h.equals("SHA512")) prf = FipsKDF.PRF.SHA512_HMAC;
            else throw new FipsException("kdfCounterHmac: " + hash + " is not one of SHA-256, SHA-384, SHA-512");
            java.io.ByteArrayOutputStream fixed = new java.io.ByteArrayOutputStream();
            if (label != null) fixed.write(label);
            fixed.write(0); // the NUL separator between label and context
            if (context != null) fixed.write(context);
            // The output length goes in as bits in the last four bytes of the fixed input, for
            // example length 32 gives 256 bits, written as 00 00 01 00.
            long bits = (long) length * 8L;
            fixed.write((int) (bits >>> 24));
            fixed.write((int) (bits >>> 16));
            fixed.write((int) (bits >>> 8));
            fixed.write((int) bits);
            FipsKDF.CounterModeFactory factory = new FipsKDF.CounterModeFactory();
            // Uses the chosen HMAC PRF and a counter width of 32. The root key and the fixed input
            // built above are passed with an empty array between them.
            KDFCalculator<FipsKDF.CounterModeParameters> calc = factory.createKDFCalculator(
                FipsKDF.COUNTER_MODE.withPRFAndR(prf, 32)
                    .using(root, new byte[0], fixed.toByteArray()));
            // The result has exactly length bytes. A negative length throws when the array is
            // made, and that error goes through wrap.
            byte[] out = new byte[length];
            calc.generateBytes(out);
            return out;
        } catch (Throwable t) {
            throw wrap("kdfCounterHmac", t);
        }
    }

    /**
     * AES Key Wrap with Padding (RFC 5649) in the module's provider.
     */
    @Override
    public byte[] keyWrapPad(byte[] kek, byte[] key) throws Exception {
        try {
            // A new Cipher per call, so calls share no cipher state. With no provider yet,
            // getInstance throws IllegalArgumentException, which is wrapped.
            Cipher c = Cipher.getInstance("AESWRAPPAD", bcfips);
            c.init(Cipher.WRAP_MODE, new SecretKeySpec(kek, "AES"));
            return c.wrap(new SecretKeySpec(key, "AES"));
        } catch (Throwable t) {
            throw wrap("keyWrapPad", t);
        }
    }

    @Override
    public byte[] keyUnwrapPad(byte[] kek, byte[] wrapped) throws Exception {
        try {
            Cipher c = Cipher.getInstance("AESWRAPPAD", bcfips);
            c.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek, "AES"));
            // Unwrap checks the wrapped data's integrity, and a mismatch throws and is wrapped.
            // getEncoded returns the raw key bytes.
            return c.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded();
        } catch (Throwable t) {
            throw wrap("keyUnwrapPad", t);
        }
    }

    @Override
    public java.security.KeyStore newKeyStore() throws Exception {
        try {
            // The key store comes back unloaded; the caller must call load before using it.
            return java.security.KeyStore.getInstance("BCFKS", bcfips);
        } catch (Throwable t) {
            throw wrap("newKeyStore", t);
        }
    }

    /**
     * ECDH with the single-step concatenation KDF (ECCDHwith<digest>CKDF) in
     * the module's provider; the other info goes in as UserKeyingMaterialSpec.
     */
    @Override
    public byte[] ecdhConcatKdf(java.security.PrivateKey ours, java.security.PublicKey theirs,
            String digest, byte[] partyUInfo, int keyBytes) throws Exception {
        try {
            String h = (digest == null) ? "" : digest.toUpperCase().replace("-", "");
            // Digest names are normalized the same way as in kdfCounterHmac.
            if (!(h.equals("SHA256") || h.equals("SHA384") || h.equals("SHA512")))
                throw new FipsException("ecdhConcatKdf: " + digest + " is not one of SHA-256, SHA-384, SHA-512");
            // Only AES-128, AES-192 and AES-256 key sizes are allowed.
            if (keyBytes != 16 && keyBytes != 24 && keyBytes != 32)
                throw new FipsException("ecdhConcatKdf: a key of " + keyBytes + " bytes is not an AES key");
            // For example digest "sha-384" selects "ECCDHwithSHA384CKDF". A null partyUInfo is
            // sent as an empty array.
            javax.crypto.KeyAgreement ka = javax.crypto.KeyAgreement.getInstance("ECCDHwith" + h + "CKDF", bcfips);
            ka.init(ours, new org.bouncycastle.jcajce.spec.UserKeyingMaterialSpec(
                (partyUInfo == null) ? new byte[0] : partyUInfo));
            ka.doPhase(theirs, true);
            // The size goes in as bits inside the algorithm name, so keyBytes 32 asks for
            // "AES[256]".
            byte[] k = ka.generateSecret("AES[" + (keyBytes * 8) + "]").getEncoded();
            // Refuse a key of any other length than the one asked for.
            if (k.length != keyBytes)
                throw new FipsException("ecdhConcatKdf: the module gave " + k.length + " bytes, not " + keyBytes);
            return k;
        } catch (Throwable t) {
            throw wrap("ecdhConcatKdf", t);
        }
    }

    /**
     * SNMPv3 USM key localization (RFC 3414) in the module. Always 20 bytes.
     */
    @Override
    public byte[] snmpKey(byte[] passwordBytes, byte[] engineId) throws Exception {
        try {
            // A null or empty password is refused; a null engineId becomes an empty array.
            if (passwordBytes == null || passwordBytes.length == 0)
                throw new FipsException("snmpKey: an empty USM password");
            FipsKDF.SNMPParameters p = FipsKDF.SNMP.withPassword(passwordBytes)
                .using((engineId == null) ? new byte[0] : engineId);
            KDFCalculator<FipsKDF.SNMPParameters> calc = new FipsKDF.SNMPOperatorFactory().createKDFCalculator(p);
            // The output is always 20 bytes, whatever the password or engine ID.
            byte[] out = new byte[20];
            calc.generateBytes(out);
            return out;
        } catch (Throwable t) {
            throw wrap("snmpKey", t);
        }
    }

    /** Module and provider state — never a key, never material. */
    @Override
    public java.util.Map status() {
        // LinkedHashMap keeps the entries in the order they are put, so the report always lists
        // them in the same order.
        java.util.Map<String, String> m = new java.util.LinkedHashMap<String, String>();
        // One catch covers every entry, so a failure keeps the entries already added and adds an
        // "error" entry instead of throwing.
        try {
            m.put("name", name());
            m.put("version", version());
            m.put("status", FipsStatus.getStatusMessage());
            m.put("ready", String.valueOf(ready()));
            m.put("approved_only", String.valueOf(approvedOnly()));
            // The module HMAC is shown as lowercase hex, or "" when it is null.
            m.put("module_hmac", hex(FipsStatus.getModuleHMAC()));
            m.put("native", String.valueOf(CryptoServicesRegistrar.isNativeEnabled()));
            m.put("provider", (bcfips == null) ? "" : bcfips.getName() + ", " + bcfips.getInfo());
            m.put("tls_provider", (bcjsse == null) ? ""
                              : bcjsse.getName() + ", " + bcjsse.getInfo()
                                + (bcjsse.isFipsMode() ? ", FIPS mode" : ""));
        } catch (Throwable t) {
            m.put("error", String.valueOf(t));
        }
        return m;
    }

    /**
     * A FipsException passes through unchanged, so messages from the checks are not wrapped twice.
     * Any other throwable gets the call name and is kept as the cause.
     */
    static FipsException wrap(String call, Throwable t) {
        return (t instanceof FipsException)
                ? (FipsException) t
                : new FipsException("the FIPS module refused or failed " + call + ": " + t, t);
    }

    static String hex(byte[] b) {
        if (b == null) return "";
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            // High nibble first, then low; for example byte -85 (0xAB) gives 'a' then 'b'. The &
            // 0xf keeps the sign bits of a negative byte out of the result.
            sb.append(Character.forDigit((x >> 4) & 0xf, 16));
            sb.append(Character.forDigit(x & 0xf, 16));
        }
        return sb.toString();
    }
}
