package net.sydavik.tls;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * Loading credentials and certificate material from JDK keystores.
 *
 * <p>The handshake works on X.509 certificates and a {@link PrivateKey}, so a keystore
 * reduces to two things:</p>
 * <ul>
 *   <li>the certificate chain and private key of one entry — {@link #load};</li>
 *   <li>the set of trusted certificates — {@link #loadTrustStore}.</li>
 * </ul>
 *
 * <p>Everything here is a JDK keystore ({@code JKS}, {@code JCEKS} or {@code PKCS12}):
 * loading and decryption happen inside {@code java.security}, never in this code.</p>
 */
public final class Keystores {

    /** Keystore formats, tried in order when the file type is not declared. */
    private static final String[] TYPES = {"PKCS12", "JKS", "JCEKS"};

    private Keystores() {
    }

    /** A keystore entry as the handshake consumes it. */
    public record Credentials(List<X509Certificate> chain, PrivateKey privateKey, String alias) {
    }

    /**
     * Loads a private-key entry: its certificate chain and its key.
     *
     * <p>When {@code alias} is absent the keystore must contain exactly one private-key
     * entry; anything else is ambiguous and rejected rather than guessed at.</p>
     *
     * @param storePassword the keystore password
     * @param keyPassword   the key's password, or {@code null} if it equals the store's
     * @param explicitType  {@code JKS}, {@code JCEKS} or {@code PKCS12}; {@code null} guesses
     */
    public static Credentials load(final Path file, final char[] storePassword,
            final char[] keyPassword, final String alias, final String explicitType)
            throws IOException, GeneralSecurityException {
        final byte[] bytes = Files.readAllBytes(file);
        final char[] entryPassword = keyPassword == null ? storePassword : keyPassword;

        GeneralSecurityException lastFailure = null;
        for (final String candidate : explicitType == null ? TYPES
                : new String[] {explicitType.toUpperCase(Locale.ROOT)}) {
            final KeyStore store;
            try {
                store = KeyStore.getInstance(candidate);
                try (InputStream in = new ByteArrayInputStream(bytes)) {
                    store.load(in, storePassword);
                }
            } catch (IOException | GeneralSecurityException e) {
                lastFailure = e instanceof GeneralSecurityException g
                        ? g : new GeneralSecurityException(e.getMessage(), e);
                continue;
            }
            return extract(store, candidate, entryPassword, alias, file);
        }
        throw new GeneralSecurityException("cannot open " + file + " as any of "
                + String.join(", ", explicitType == null ? List.of(TYPES)
                        : List.of(explicitType.toUpperCase(Locale.ROOT)))
                + "; the file may not be a keystore, or the password may be wrong",
                lastFailure);
    }

    private static Credentials extract(final KeyStore store, final String type, final char[] password,
            final String wantedAlias, final Path file) throws GeneralSecurityException {
        String chosen = wantedAlias;
        if (chosen == null) {
            final List<String> keyEntries = aliasesWithPrivateKeys(store);
            if (keyEntries.isEmpty()) {
                throw new GeneralSecurityException(file + " opened as " + type
                        + " but contains no private key entry");
            }
            if (keyEntries.size() > 1) {
                throw new GeneralSecurityException(file + " contains several private keys ("
                        + String.join(", ", keyEntries) + "); name the one to use");
            }
            chosen = keyEntries.get(0);
        } else if (!store.containsAlias(chosen)) {
            throw new GeneralSecurityException(file + " has no entry named " + chosen
                    + "; it contains " + String.join(", ", aliasesWithPrivateKeys(store)));
        }

        final Key key = store.getKey(chosen, password);
        if (!(key instanceof PrivateKey privateKey)) {
            throw new GeneralSecurityException("entry " + chosen + " in " + file
                    + " is not a private key entry");
        }
        final Certificate[] rawChain = store.getCertificateChain(chosen);
        if (rawChain == null || rawChain.length == 0) {
            throw new GeneralSecurityException("entry " + chosen + " in " + file
                    + " has a private key but no certificate chain");
        }
        final List<X509Certificate> chain = new ArrayList<>(rawChain.length);
        for (final Certificate certificate : rawChain) {
            if (!(certificate instanceof X509Certificate x509)) {
                throw new GeneralSecurityException("entry " + chosen
                        + " contains a non-X.509 certificate");
            }
            chain.add(x509);
        }
        return new Credentials(chain, privateKey, chosen);
    }

    private static List<String> aliasesWithPrivateKeys(final KeyStore store) throws GeneralSecurityException {
        final List<String> keyEntries = new ArrayList<>();
        for (final Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
            final String alias = aliases.nextElement();
            if (store.isKeyEntry(alias)) {
                keyEntries.add(alias);
            }
        }
        return keyEntries;
    }

    /** Loads a trust store ({@code cacerts} or anything else holding trusted certificates). */
    public static KeyStore loadTrustStore(final Path file, final char[] password, final String explicitType)
            throws IOException, GeneralSecurityException {
        final byte[] bytes = Files.readAllBytes(file);
        for (final String candidate : explicitType == null ? TYPES
                : new String[] {explicitType.toUpperCase(Locale.ROOT)}) {
            try {
                final KeyStore store = KeyStore.getInstance(candidate);
                try (InputStream in = new ByteArrayInputStream(bytes)) {
                    store.load(in, password);
                }
                return store;
            } catch (IOException | GeneralSecurityException e) {
                // Try the next format.
            }
        }
        throw new GeneralSecurityException("cannot open " + file + " as a trust store");
    }
}
