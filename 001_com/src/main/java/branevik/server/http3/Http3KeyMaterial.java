/*
 * Builds the certificate chain and private key an HTTP/3 listener presents. It uses the port's
 * custom keystore when one is set and the global one otherwise. load reads the keystore from the
 * bundled asset, an in-memory entry, a client download or a local file, and falls back to the
 * bundled keystore on failure unless DMZ mode forbids it. It then initialises a KeyManagerFactory,
 * takes its first X509KeyManager and picks an EC alias on P-256, else an RSA alias. It returns the
 * chain, the key and a description of their origin.
 */
package branevik.server.http3;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import branevik.handlers.SSLKeyManager;
import branevik.server.ServerStatus;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * The X.509 certificate chain and private key an HTTP/3 port
 * presents, loaded from the port's or the global keystore.
 */
final class Http3KeyMaterial {
    /**
     * Chain for the chosen alias as the key manager returns it; load never builds an instance with
     * a null or empty chain or a null key.
     */
    final X509Certificate[] chain;
    final PrivateKey key;
    /** Where the material came from. */
    final String source;

    private Http3KeyMaterial(X509Certificate[] chain, PrivateKey key, String source) {
        this.chain = chain;
        this.key = key;
        this.source = source;
    }

    /**
     * Resolves the keystore (the builtin one, an in-memory
     * branevik.keystores entry, a remote VRL or a local file) and
     * picks the server key entry to use.
     */
    static Http3KeyMaterial load(Properties server_item) throws Exception {
        // The resolved name is matched below against "builtin", "PKCS11", the in-memory keystore
        // map, a URL or a local path.
        String keystore = branevik.handlers.SSLKeyManager.loadKeyStoreToMemory(ServerStatus.SG("cert_path"));
        String certPass = ServerStatus.SG("globalKeystoreCertPass");
        String keystorePass = ServerStatus.SG("globalKeystorePass");
        // A non-empty customKeystore replaces all three values together, so a custom keystore
        // never uses the global passwords.
        if (!server_item.getProperty("customKeystore", "").equals("")) {
            keystore = branevik.handlers.SSLKeyManager.loadKeyStoreToMemory(server_item.getProperty("customKeystore"));
            certPass = server_item.getProperty("customKeystoreCertPass", "");
            keystorePass = server_item.getProperty("customKeystorePass", "");
        }
        // In DMZ mode a keystore that fails to load is an error,
        // unless it is the builtin one; elsewhere it falls back to
        // the builtin certificate.
        boolean allowBuiltin = !Common.dmz_mode || keystore.equalsIgnoreCase("builtin");
        // A PKCS11 keystore has no exportable key.
        if (keystore.equalsIgnoreCase("PKCS11"))
            throw new Exception("the key in a PKCS11 keystore cannot be exported to the HTTP/3 proxy");
        branevik.handlers.Common common_code = ServerStatus.thisObj.common_code;
        // The format is guessed from the name alone: any name containing PKCS12, PFX or P12 in any
        // case, e.g. "cert.p12", loads as pkcs12; every other name, the builtin included, loads as
        // JKS.
        String keystoreFormat = "JKS";
        if (keystore.toUpperCase().indexOf("PKCS12") >= 0 || keystore.toUpperCase().indexOf("PFX") >= 0 || keystore.toUpperCase().indexOf("P12") >= 0)
            keystoreFormat = "pkcs12";
        KeyStore ks = KeyStore.getInstance(keystoreFormat);
        if (keystore.equals("builtin")) {
            loadBuiltin(ks);
        } else if (Common.System2.containsKey("branevik.keystores." + keystore.toUpperCase().replace('\\', '/'))) {
            // In-memory keystores are keyed by the upper-cased name with backslashes turned into
            // slashes, so "C:\certs\a.jks" and "c:/certs/a.jks" find the same entry.
            Properties p = (Properties)Common.System2.get("branevik.keystores." + keystore.toUpperCase().replace('\\', '/'));
            ks.load(new ByteArrayInputStream((byte[])p.get("bytes")), common_code.decode_pass(keystorePass).toCharArray());
        } else if (!keystore.equals("") && (keystore.toUpperCase().startsWith("FILE://") || !new com.branevik.client.VRL(keystore).getProtocol().equalsIgnoreCase("FILE"))) {
            InputStream in = null;
            com.branevik.client.VRL vrl = new com.branevik.client.VRL(keystore);
            com.branevik.client.GenericClient c = null;
            try {
                // Opens a client on the URL's base, applies any VRL config and logs in with the
                // VRL's credentials before downloading the path.
                c = branevik.handlers.Common.getClient(branevik.handlers.Common.getBaseUrl(vrl.toString()), "SSL Key store load", new Vector<>());
                if (vrl.getConfig() != null && vrl.getConfig().size() > 0)
                    c.setConfigObj(vrl.getConfig());
                c.login(vrl.getUsername(), vrl.getPassword(), (String)null);
                in = c.download(vrl.getPath(), 0L, -1L, true, true);
                ks.load(in, common_code.decode_pass(keystorePass).toCharArray());
            } catch (Exception e) {
                // The failure propagates only in DMZ mode with a non-builtin keystore; otherwise
                // the builtin is loaded and keystore is renamed, so the password choice below uses
                // the builtin password.
                if (!allowBuiltin)
                    throw e;
                Http3Ports.log(0, "HTTP/3 couldn't load keystore " + vrl.getPath() + " and uses the builtin certificate instead, as the port's TCP side does: " + e);
                loadBuiltin(ks);
                keystore = "builtin";
            } finally {
                // The stream closes before logout, and the nested finally still runs logout when
                // close throws.
                try {
                    if (in != null)
                        in.close();
                } finally {
                    // a failed logout must not undo a load or the builtin fallback
                    try {
                        if (c != null)
                            c.logout();
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            InputStream in = null;
            try {
                in = new FileInputStream(new File_S(keystore));
                ks.load(in, common_code.decode_pass(keystorePass).toCharArray());
            } catch (Exception e) {
                if (!allowBuiltin)
                    throw e;
                Http3Ports.log(0, "HTTP/3 couldn't load keystore " + keystore + " and uses the builtin certificate instead, as the port's TCP side does: " + e);
                loadBuiltin(ks);
                keystore = "builtin";
            } finally {
                if (in != null)
                    in.close();
            }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // Builtin entries use its fixed password; for other keystores the cert password is tried
        // first and the keystore password second, which covers stores whose key password equals
        // the store password.
        if (keystore.equals("builtin")) {
            kmf.init(ks, "branevik".toCharArray());
        } else {
            try {
                kmf.init(ks, common_code.decode_pass(certPass).toCharArray());
            } catch (Exception e) {
                kmf.init(ks, common_code.decode_pass(keystorePass).toCharArray());
            }
        }
        X509KeyManager km = null;
        KeyManager[] kms = kmf.getKeyManagers();
        // Stops at the first X509KeyManager the factory returns.
        for (int x = 0; x < kms.length && km == null; x++) {
            if (kms[x] instanceof X509KeyManager)
                km = (X509KeyManager)kms[x];
        }
        if (km == null)
            throw new Exception("keystore " + safe(keystore) + " gave no X.509 key manager");
        // Prefer the EC entry when its key is on P-256; an EC key on
        // another curve gives way to an RSA entry if there is one.
        String alias = km.chooseServerAlias("EC", null, null);
        // Example: with an EC entry on P-384 and an RSA entry present, the RSA alias is used; with
        // no RSA entry, the P-384 alias is kept.
        if (alias != null && !isP256(km.getCertificateChain(alias))) {
            String skipped = alias;
            alias = km.chooseServerAlias("RSA", null, null);
            if (alias != null)
                Http3Ports.log(0, "HTTP/3 cannot sign with the EC key in " + safe(keystore) + " entry \"" + skipped + "\" (not P-256), which TCP clients are shown; it uses the RSA entry \"" + alias + "\" instead.");
            else
                alias = skipped;
        }
        // Reached when there is no EC alias at all.
        if (alias == null)
            alias = km.chooseServerAlias("RSA", null, null);
        if (alias == null)
            throw new Exception("keystore " + safe(keystore) + " holds no RSA or EC server key");
        X509Certificate[] chain = km.getCertificateChain(alias);
        PrivateKey key = km.getPrivateKey(alias);
        if (chain == null || chain.length == 0 || key == null)
            throw new Exception("keystore " + safe(keystore) + " entry \"" + alias + "\" has no usable certificate chain and private key");
        // The description comes from safe() rather than the raw keystore string, which as a VRL
        // can carry a username and password.
        return new Http3KeyMaterial(chain, key, safe(keystore) + " entry \"" + alias + "\"");
    }

    /** Whether the leaf certificate's key is on the NIST P-256 curve. */
    private static boolean isP256(X509Certificate[] chain) {
        try {
            // Only the leaf certificate's key is checked; an empty chain or a non-EC key counts as
            // not P-256.
            if (chain == null || chain.length == 0 || !(chain[0].getPublicKey() instanceof java.security.interfaces.ECPublicKey))
                return false;
            java.security.spec.ECParameterSpec params = ((java.security.interfaces.ECPublicKey)chain[0].getPublicKey()).getParams();
            // Compares the prime-field modulus and the group order only; the curve coefficients
            // and generator are not compared.
            return params.getCurve().getField() instanceof java.security.spec.ECFieldFp
                    && ((java.security.spec.ECFieldFp)params.getCurve().getField()).getP().equals(P256_PRIME)
                    && params.getOrder().equals(P256_ORDER);
        } catch (Throwable t) {
            // Any failure reading the key parameters counts as not P-256, so load prefers an RSA
            // entry when one exists.
            return false;
        }
    }

    /**
     * Compared by isP256 against the leaf key's field prime and group order.
     */
    private static final java.math.BigInteger P256_PRIME = new java.math.BigInteger("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16);
    private static final java.math.BigInteger P256_ORDER = new java.math.BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16);

    /** Loads the keystore bundled at /assets/builtin. */
    private static void loadBuiltin(KeyStore ks) throws Exception {
        InputStream in = branevik.handlers.Common.class.getResource("/assets/builtin").openStream();
        try {
            ks.load(in, "branevik".toCharArray());
        } finally {
            in.close();
        }
    }

    /**
     * Describes a keystore for log and error text: the builtin gets a fixed phrase, other names go
     * through VRL.safe(), and a name that fails to parse gets a generic phrase.
     */
    private static String safe(String keystore) {
        if (keystore.equals("builtin"))
            return "the builtin keystore";
        try {
            return new com.branevik.client.VRL(keystore).safe();
        } catch (Throwable t) {
            return "the configured keystore";
        }
    }
}
