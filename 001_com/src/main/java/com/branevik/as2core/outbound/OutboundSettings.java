package com.branevik.as2core.outbound;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Limits;
import com.branevik.as2core.as2.As2Headers;
import com.branevik.as2core.as2.As2Ids;
import com.branevik.as2core.as2.As2Version;
import com.branevik.as2core.as2.DispositionOptions;
import com.branevik.as2core.as2.DispositionOptions.Importance;
import com.branevik.as2core.as2.MessageIds;
import com.branevik.as2core.cms.enveloped.EnvelopeOptions;
import com.branevik.as2core.cms.enveloped.Recipient;
import com.branevik.as2core.cms.signed.SignOptions;
import com.branevik.as2core.cms.signed.SignedDataBuilder;
import com.branevik.as2core.crypto.ContentCipher;
import com.branevik.as2core.crypto.CryptoPolicy;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.crypto.DigestAlg.MicalgStyle;
import com.branevik.as2core.crypto.FipsProfile;
import com.branevik.as2core.crypto.SignatureAlg;
import com.branevik.as2core.http.HttpHeaders;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The complete outbound configuration for one partner: its AS2 name pair, signing key, recipient
 * certificates, compression, MDN request and payload framing.
 *
 * <p>Construction is always through {@link Builder#build()}, which runs the whole configuration
 * check: a combination that is refused is an {@link IllegalArgumentException} naming the problem,
 * thrown when the settings are built rather than at first send. Once built the settings are
 * immutable.
 */
public final class OutboundSettings {

    private final String as2From;
    private final String as2To;
    private final String subject;
    private final String subjectHeader;
    private final String messageIdDomain;
    private final String fromHeader;
    private final String userAgent;
    private final As2Version version;
    private final String product;
    private final List<String> features;

    private final PrivateKey signKey;
    private final X509Certificate signCertificate;
    /** Null when the messages are not signed. */
    private final SignOptions signOptions;

    private final List<Recipient> recipients;
    /** Null when the messages are not encrypted. */
    private final EnvelopeOptions envelopeOptions;
    private final Compression compression;
    private final int compressionLevel;

    private final MdnMode mdn;
    private final String asyncMdnUrl;
    private final String dispositionNotificationTo;
    private final boolean signedReceipt;
    private final Importance signedReceiptImportance;
    private final Importance signedReceiptProtocolImportance;
    private final List<DigestAlg> signedReceiptMicalgs;
    private final MicalgStyle micalgStyle;

    private final String defaultContentType;
    private final String transferEncoding;
    private final boolean preserveFilename;
    private final boolean micIncludeHeadersForBareBody;
    private final List<Map.Entry<String, String>> extraHttpHeaders;

    private final CryptoPolicy policy;
    private final Limits limits;

    /** A builder seeded with partner identities. */
    public static Builder builder(String as2From, String as2To) {
        return new Builder(as2From, as2To);
    }

    private OutboundSettings(final Builder b, final String subjectHeader, final String messageIdDomain, final String asyncMdnUrl, final String dispositionNotificationTo, final List<DigestAlg> micalgs) {
        this.as2From = b.as2From;
        this.as2To = b.as2To;
        this.subject = b.subject;
        this.subjectHeader = subjectHeader;
        this.messageIdDomain = messageIdDomain;
        this.fromHeader = b.fromHeader;
        this.userAgent = b.userAgent;
        this.version = b.version;
        this.product = b.product;
        this.features = List.copyOf(b.features);
        this.signKey = b.signKey;
        this.signCertificate = b.signCertificate;
        this.signOptions = b.signOptions;
        this.recipients = b.recipients == null ? List.of() : List.copyOf(b.recipients);
        this.envelopeOptions = b.envelopeOptions;
        this.compression = b.compression;
        this.compressionLevel = b.compressionLevel;
        this.mdn = b.mdn;
        this.asyncMdnUrl = asyncMdnUrl;
        this.dispositionNotificationTo = dispositionNotificationTo;
        this.signedReceipt = b.signedReceipt;
        this.signedReceiptImportance = b.signedReceiptImportance;
        this.signedReceiptProtocolImportance = b.signedReceiptProtocolImportance != null
                ? b.signedReceiptProtocolImportance : b.signedReceiptImportance;
        this.signedReceiptMicalgs = List.copyOf(micalgs);
        this.micalgStyle = b.micalgStyle;
        this.defaultContentType = b.defaultContentType;
        this.transferEncoding = b.transferEncoding;
        this.preserveFilename = b.preserveFilename;
        this.micIncludeHeadersForBareBody = b.micIncludeHeadersForBareBody;
        this.extraHttpHeaders = List.copyOf(b.extraHttpHeaders);
        this.policy = b.policy;
        this.limits = b.limits;
    }

    // ---- identity ----

    /** The AS2-From identity, the partner's view of the sender. */
    public String as2From() {
        return as2From;
    }

    /** The AS2-To identity, the partner's view of itself. */
    public String as2To() {
        return as2To;
    }

    /** The plain Subject value. */
    public String subject() {
        return subject;
    }

    /** The encoded Subject header value, computed once at build. */
    public String subjectHeader() {
        return subjectHeader;
    }

    /** The Message-ID domain ({@code <UUID@domain>}). */
    public String messageIdDomain() {
        return messageIdDomain;
    }

    /** The From header value, or null. */
    public String fromHeader() {
        return fromHeader;
    }

    /** The User-Agent header value, or null. */
    public String userAgent() {
        return userAgent;
    }

    // ---- AS2 1.3 profile ----

    /** The AS2-Version. */
    public As2Version version() {
        return version;
    }

    /** The AS2-Product, or null when not set; required when {@link #version()} is 1.3. */
    public String product() {
        return product;
    }

    /** The AS2-Features tokens, in order. */
    public List<String> features() {
        return features;
    }

    // ---- signing ----

    /** True when the messages are signed. */
    public boolean signed() {
        return signKey != null;
    }

    /** The signing private key, or null when unsigned. */
    public PrivateKey signKey() {
        return signKey;
    }

    /** The signing certificate, or null when unsigned. */
    public X509Certificate signCertificate() {
        return signCertificate;
    }

    /** The signing options, or null when unsigned. */
    public SignOptions signOptions() {
        return signOptions;
    }

    /**
     * The signature scheme messages are signed with - the key type's default when the options name
     * none - or null when unsigned.
     */
    public SignatureAlg signatureScheme() {
        if (signOptions == null) {
            return null;
        }
        return signOptions.scheme() != null ? signOptions.scheme() : SignatureAlg.defaultFor(signKey);
    }

    // ---- encryption ----

    /** True when the messages are encrypted. */
    public boolean encrypted() {
        return !recipients.isEmpty();
    }

    /** The content-encryption recipients, copied at build; empty when unencrypted. */
    public List<Recipient> recipients() {
        return recipients;
    }

    /** The envelope options, or null when unencrypted. */
    public EnvelopeOptions envelopeOptions() {
        return envelopeOptions;
    }

    // ---- compression ----

    /** The compression algorithm ({@link Compression#NONE none} by default). */
    public Compression compression() {
        return compression;
    }

    /** The deflate level. */
    public int compressionLevel() {
        return compressionLevel;
    }

    // ---- MDN ----

    /** The MDN mode (sync by default). */
    public MdnMode mdn() {
        return mdn;
    }

    /** The async MDN return URL, or null when none was given. */
    public String asyncMdnUrl() {
        return asyncMdnUrl;
    }

    /**
     * The Disposition-Notification-To value - explicitly set, the async MDN return URL, or the
     * AS2-From.
     */
    public String dispositionNotificationTo() {
        return dispositionNotificationTo;
    }

    /** True when a signed receipt is requested (the default). */
    public boolean signedReceipt() {
        return signedReceipt;
    }

    /** The importance of the requested signed receipt. */
    public Importance signedReceiptImportance() {
        return signedReceiptImportance;
    }

    /** The importance of the signed receipt protocol parameter. */
    public Importance signedReceiptProtocolImportance() {
        return signedReceiptProtocolImportance;
    }

    /**
     * The micalgs the partner is asked to return - the policy default or an explicit list, checked
     * against what this policy receives.
     */
    public List<DigestAlg> signedReceiptMicalgs() {
        return signedReceiptMicalgs;
    }

    /** The Disposition-Notification-Options block, or null when no signed receipt is requested. */
    public DispositionOptions dispositionOptions() {
        if (mdn != MdnMode.NONE && signedReceipt) {
            return DispositionOptions.signed(signedReceiptProtocolImportance, signedReceiptImportance, signedReceiptMicalgs, micalgStyle);
        }
        return null;
    }

    /** The micalg style. */
    public MicalgStyle micalgStyle() {
        return micalgStyle;
    }

    // ---- payload framing ----

    /** The default Content-Type for payloads given without one. */
    public String defaultContentType() {
        return defaultContentType;
    }

    /** The content-transfer-encoding, {@code binary} or {@code base64}. */
    public String transferEncoding() {
        return transferEncoding;
    }

    /** True when the payload filename is kept. */
    public boolean preserveFilename() {
        return preserveFilename;
    }

    /** True when a single bare body computes its MIC over the header lines too. */
    public boolean micIncludeHeadersForBareBody() {
        return micIncludeHeadersForBareBody;
    }

    /** The extra HTTP headers sent with every message, in order. */
    public List<Map.Entry<String, String>> extraHttpHeaders() {
        return extraHttpHeaders;
    }

    // ---- policy and limits ----

    /** The crypto policy: what algorithms are sent and received. */
    public CryptoPolicy policy() {
        return policy;
    }

    /** The resource limits. */
    public Limits limits() {
        return limits;
    }

    /** A one-line summary - the partner names and the effective profile. */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("OutboundSettings[");
        s.append(as2From).append(" -> ").append(as2To).append(", AS2 ").append(version.headerValue());
        if (signed()) {
            s.append(", signed ").append(signatureScheme()).append('/').append(signOptions.digest());
        }
        if (encrypted()) {
            s.append(", encrypted ").append(envelopeOptions.cipher())
                    .append(" to ").append(recipients.size()).append(" recipient(s)");
        }
        if (compression != Compression.NONE) {
            s.append(", compressed ").append(compression);
        }
        s.append(", MDN ").append(mdn).append(", ").append(policy).append(']');
        return s.toString();
    }

    /** Collects and validates the outbound configuration for one partner. */
    public static final class Builder {

        private final String as2From;
        private final String as2To;

        private String subject = "AS2 Message";
        private String messageIdDomain = "as2.local";
        private String fromHeader;
        private String userAgent;

        private As2Version version = As2Version.V1_2;
        private String product;
        private List<String> features = List.of("multiple-attachments");

        private PrivateKey signKey;
        private X509Certificate signCertificate;
        private SignOptions signOptions;

        private List<Recipient> recipients;
        private EnvelopeOptions envelopeOptions;

        private Compression compression = Compression.NONE;
        private int compressionLevel = 6;

        private MdnMode mdn = MdnMode.SYNC;
        private String asyncMdnUrl;
        private String dispositionNotificationTo;
        private boolean signedReceipt = true;
        private Importance signedReceiptImportance = Importance.OPTIONAL;
        private Importance signedReceiptProtocolImportance;
        private List<DigestAlg> signedReceiptMicalgs;
        private MicalgStyle micalgStyle = MicalgStyle.AS2;

        private String defaultContentType = "application/octet-stream";
        private String transferEncoding = "binary";
        private boolean preserveFilename = true;
        private boolean micIncludeHeadersForBareBody;
        private final List<Map.Entry<String, String>> extraHttpHeaders = new ArrayList<>();

        private CryptoPolicy policy = CryptoPolicy.COMPAT;
        private Limits limits = Limits.defaults();

        private Builder(final String as2From, final String as2To) {
            this.as2From = as2From;
            this.as2To = as2To;
        }

        // ---- identity ----

        public Builder subject(final String s) {
            this.subject = s == null ? "AS2 Message" : s;
            return this;
        }

        /** The Message-ID domain. */
        public Builder messageIdDomain(final String d) {
            this.messageIdDomain = d == null ? "as2.local" : d;
            return this;
        }

        public Builder fromHeader(final String from) {
            this.fromHeader = from;
            return this;
        }

        public Builder userAgent(final String ua) {
            this.userAgent = ua;
            return this;
        }

        // ---- AS2 1.3 profile ----

        /**
         * The AS2-Version. {@link As2Version#V1_3} additionally requires {@link #product} and the
         * {@link CryptoPolicy#MODERN} policy, checked at {@link #build()}.
         */
        public Builder version(final As2Version v) {
            if (v == null) {
                throw new IllegalArgumentException("version is null");
            }
            this.version = v;
            return this;
        }

        /** The AS2-Product parts. */
        public Builder product(final String pen, final String name, final String version) {
            this.product = As2Headers.product(pen, name, version);
            return this;
        }

        /** The AS2-Features tokens; case-insensitive repeats are dropped. */
        public Builder features(final Collection<String> tokens) {
            As2Headers.features(tokens);
            final Set<String> seen = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            final List<String> list = new ArrayList<>();
            for (final String t : tokens) {
                if (seen.add(t)) {
                    list.add(t);
                }
            }
            this.features = list;
            return this;
        }

        // ---- signing ----

        /**
         * Signs the messages with {@code key} and {@code cert}. With no {@code options} the digest
         * defaults by key type - {@link DigestAlg#SHA512} for Ed25519/EdDSA keys, otherwise
         * {@link DigestAlg#SHA256}.
         */
        public Builder sign(final PrivateKey key, final X509Certificate cert, final SignOptions options) {
            if (key == null || cert == null) {
                throw new IllegalArgumentException("signing key and certificate are required");
            }
            this.signKey = key;
            this.signCertificate = cert;
            if (options != null) {
                this.signOptions = options;
            } else {
                final boolean ed = "Ed25519".equalsIgnoreCase(key.getAlgorithm()) || "EdDSA".equalsIgnoreCase(key.getAlgorithm());
                this.signOptions = SignOptions.defaults(ed ? DigestAlg.SHA512 : DigestAlg.SHA256);
            }
            return this;
        }

        /** Sends the messages unsigned. */
        public Builder unsigned() {
            this.signKey = null;
            this.signCertificate = null;
            this.signOptions = null;
            return this;
        }

        // ---- encryption ----

        /** Encrypts the messages for {@code recipients} with {@code options} (null = AES-256-CBC). */
        public Builder encrypt(final List<Recipient> recipients, final EnvelopeOptions options) {
            if (recipients == null || recipients.isEmpty()) {
                throw new IllegalArgumentException("encryption needs at least one recipient");
            }
            for (final Recipient r : recipients) {
                if (r == null) {
                    throw new IllegalArgumentException("null recipient");
                }
            }
            this.recipients = List.copyOf(recipients);
            this.envelopeOptions = options == null ? EnvelopeOptions.of(ContentCipher.AES256_CBC) : options;
            return this;
        }

        /** Sends the messages in plaintext. */
        public Builder unencrypted() {
            this.recipients = null;
            this.envelopeOptions = null;
            return this;
        }

        // ---- compression ----

        /** The compression algorithm and deflate level -1..9. */
        public Builder compression(final Compression c, final int level) {
            if (c == null) {
                throw new IllegalArgumentException("compression is null");
            }
            if (level < -1 || level > 9) {
                throw new IllegalArgumentException("deflate level must be -1..9, got " + level);
            }
            this.compression = c;
            this.compressionLevel = level;
            return this;
        }

        // ---- MDN ----

        /** The MDN mode. */
        public Builder mdn(final MdnMode mode) {
            if (mode == null) {
                throw new IllegalArgumentException("MDN mode is null");
            }
            this.mdn = mode;
            return this;
        }

        /** The async MDN return URL; blank counts as none. */
        public Builder asyncMdnUrl(final String url) {
            this.asyncMdnUrl = url == null || url.isBlank() ? null : url.trim();
            return this;
        }

        /** The Disposition-Notification-To value; defaults to the async MDN URL or the AS2-From. */
        public Builder dispositionNotificationTo(final String value) {
            this.dispositionNotificationTo = value;
            return this;
        }

        /**
         * Whether a signed receipt is requested (the default), naming {@code micalgs} as the MICs the
         * partner may return. {@code null} micalgs use the policy default - {@link DigestAlg#SHA256},
         * with {@link DigestAlg#SHA1} appended unless the policy is {@link CryptoPolicy#MODERN} or FIPS
         * is on. The list is checked against the policy at build and repeats are dropped.
         * {@code importance} defaults to optional.
         */
        public Builder signedReceipt(final boolean signed, final Importance importance, final List<DigestAlg> micalgs) {
            if (micalgs != null) {
                for (final DigestAlg d : micalgs) {
                    if (d == null) {
                        throw new IllegalArgumentException("micalg list holds null");
                    }
                }
            }
            this.signedReceipt = signed;
            this.signedReceiptImportance = importance == null ? Importance.OPTIONAL : importance;
            this.signedReceiptMicalgs = micalgs == null ? null : List.copyOf(micalgs);
            return this;
        }

        /** The importance of the signed receipt protocol parameter; defaults to the receipt importance. */
        public Builder signedReceiptProtocolImportance(final Importance importance) {
            this.signedReceiptProtocolImportance = importance;
            return this;
        }

        /** The micalg style, AS2 by default. */
        public Builder micalgStyle(final MicalgStyle style) {
            if (style == null) {
                throw new IllegalArgumentException("micalg style is null");
            }
            this.micalgStyle = style;
            return this;
        }

        // ---- payload framing ----

        /** The default Content-Type for payloads given without one. */
        public Builder defaultContentType(final String type) {
            this.defaultContentType = type == null
                    ? "application/octet-stream"
                    : Payload.canonicalContentType(type, "default Content-Type");
            return this;
        }

        /** The content-transfer-encoding, {@code binary} (the default) or {@code base64}. */
        public Builder transferEncoding(final String cte) {
            final String c = cte == null ? "" : cte.trim().toLowerCase(Locale.ROOT);
            if (!c.equals("binary") && !c.equals("base64")) {
                throw new IllegalArgumentException("transfer encoding must be binary or base64");
            }
            this.transferEncoding = c;
            return this;
        }

        /** Keeps the payload filename (on by default). */
        public Builder preserveFilename(final boolean on) {
            this.preserveFilename = on;
            return this;
        }

        /** Computes the MIC over a single bare body's header lines too (off by default). */
        public Builder micIncludeHeadersForBareBody(final boolean on) {
            this.micIncludeHeadersForBareBody = on;
            return this;
        }

        /**
         * An extra HTTP header sent with every message - an existing header again is a second value.
         * Packager-written and transport-owned headers are refused.
         */
        public Builder extraHttpHeader(final String name, final String value) {
            if (name == null || value == null) {
                throw new IllegalArgumentException("extra header name and value are required");
            }
            if (HeaderRules.PACKAGER_HEADERS.contains(name)) {
                throw new IllegalArgumentException("header " + name + " is written by the packager");
            }
            if (HeaderRules.TRANSPORT_HEADERS.contains(name)) {
                throw new IllegalArgumentException("header " + name + " belongs to the HTTP sender");
            }
            // Borrow HttpHeaders for its name and value rules, then keep the raw line.
            new HttpHeaders().add(name, value);
            this.extraHttpHeaders.add(new AbstractMap.SimpleImmutableEntry<>(name, value));
            return this;
        }

        // ---- policy and limits ----

        public Builder policy(final CryptoPolicy p) {
            if (p == null) {
                throw new IllegalArgumentException("policy is null");
            }
            this.policy = p;
            return this;
        }

        public Builder limits(final Limits l) {
            if (l == null) {
                throw new IllegalArgumentException("limits is null");
            }
            this.limits = l;
            return this;
        }

        /** Validates the configuration and returns the settings, or throws naming the problem. */
        public OutboundSettings build() {
            // Identity.
            if (!As2Ids.isValid(as2From)) {
                throw new IllegalArgumentException("AS2-From is not a valid AS2 name (1..128 printable US-ASCII characters)");
            }
            if (!As2Ids.isValid(as2To)) {
                throw new IllegalArgumentException("AS2-To is not a valid AS2 name (1..128 printable US-ASCII characters)");
            }
            final String subjectHeader = HeaderRules.encodeSubject(subject);
            if (fromHeader != null) {
                HeaderRules.requirePrintable(fromHeader, "From header");
            }
            if (userAgent != null) {
                HeaderRules.requirePrintable(userAgent, "User-Agent");
            }

            // Security.
            checkSigning();
            checkEncryption();

            // AS2 1.3: requires the product header and the MODERN policy.
            if (version == As2Version.V1_3) {
                if (product == null) {
                    throw new IllegalArgumentException("AS2 1.3 requires an AS2-Product (product(...))");
                }
                if (policy != CryptoPolicy.MODERN) {
                    throw new IllegalArgumentException("AS2 1.3 requires the MODERN crypto policy, not " + policy);
                }
            }
            if (compression != Compression.NONE && !version.supportsCompression()) {
                throw new IllegalArgumentException("compression needs AS2-Version 1.1 or later (RFC 5402), not " + version.headerValue());
            }

            // MDN.
            String url = asyncMdnUrl;
            if (mdn == MdnMode.ASYNC) {
                url = HeaderRules.requireHttpUrl(asyncMdnUrl);
            }
            // Default request: SHA-256 alone under MODERN or FIPS, otherwise SHA-256 then SHA-1.
            List<DigestAlg> micalgs = signedReceiptMicalgs != null
                    ? signedReceiptMicalgs
                    : (policy == CryptoPolicy.MODERN || FipsProfile.on() ? List.of(DigestAlg.SHA256) : List.of(DigestAlg.SHA256, DigestAlg.SHA1));
            if (signedReceipt) {
                // Under FIPS the request is narrowed to the approved subset when that subset is non-empty.
                final List<DigestAlg> fipsKept = FipsProfile.micalgsToAsk(micalgs);
                if (fipsKept != null && !fipsKept.isEmpty()) {
                    micalgs = fipsKept;
                }
                if (micalgs.isEmpty()) {
                    throw new IllegalArgumentException("a signed receipt request needs at least one micalg");
                }
                for (final DigestAlg d : micalgs) {
                    // FIPS first, then the policy's receive strength.
                    final String fips = FipsProfile.digestAllowed(d) ? null : FipsProfile.refusalText(
                            "as2.mic", d.jcaName() + ", partner " + as2To);
                    if (fips != null) {
                        throw new IllegalArgumentException(fips);
                    }
                    if (!policy.receives(d.strength())) {
                        throw new IllegalArgumentException("requested micalg " + d + " (" + d.strength() + ") is not received under the " + policy + " policy");
                    }
                }
                // Repeated micalgs are dropped, keeping first-seen order.
                micalgs = distinct(micalgs);
            }
            final String dnt = dispositionNotificationTo != null ? dispositionNotificationTo
                    : (mdn == MdnMode.ASYNC ? url : as2From);
            HeaderRules.requirePrintable(dnt, "Disposition-Notification-To");

            // Generate a sample Message-ID to obtain the domain in its normalized form.
            final String messageIdDomain = MessageIds.generate(this.messageIdDomain);
            final String domain = messageIdDomain.substring(messageIdDomain.lastIndexOf('@') + 1, messageIdDomain.length() - 1);

            return new OutboundSettings(this, subjectHeader, domain, url, dnt, micalgs);
        }

        /** Drops repeated entries, keeping first-seen order. */
        private static List<DigestAlg> distinct(final List<DigestAlg> in) {
            final Set<DigestAlg> seen = EnumSet.noneOf(DigestAlg.class);
            final List<DigestAlg> out = new ArrayList<>(in.size());
            for (final DigestAlg d : in) {
                if (seen.add(d)) {
                    out.add(d);
                }
            }
            return Collections.unmodifiableList(out);
        }

        private void checkSigning() {
            if (signKey == null) {
                return;
            }
            final DigestAlg digest = signOptions.digest();
            final String fips = FipsProfile.digestAllowed(digest) ? null : FipsProfile.refusalText(
                    "as2.sign", digest.jcaName() + " to sign, partner " + as2To);
            if (fips != null) {
                throw new IllegalArgumentException(fips);
            }
            if (!policy.sends(digest.strength())) {
                throw new IllegalArgumentException("signing digest " + digest + " (" + digest.strength() + ") is not sent under the " + policy + " policy");
            }
            final SignatureAlg scheme;
            try {
                scheme = signOptions.scheme() != null ? signOptions.scheme() : SignatureAlg.defaultFor(signKey);
            } catch (final IllegalArgumentException e) {
                throw new IllegalArgumentException("signing key: " + e.getMessage());
            }
            if (!policy.sends(scheme.strength(digest))) {
                throw new IllegalArgumentException("signature " + scheme + " with " + digest + " is not sent under the " + policy + " policy");
            }
            // Fail fast on the configurations that will fail at the first signed send anyway.
            if (signOptions.bySubjectKeyId() && signCertificate.getExtensionValue("2.5.29.14") == null) {
                throw new IllegalArgumentException("signing by subject key identifier needs a signing certificate with the SubjectKeyIdentifier extension; "
                        + signCertificate.getSubjectX500Principal() + " has none");
            }
            // The key, certificate and options must work together before the first send.
            try {
                SignedDataBuilder.validate(signKey, signCertificate, signOptions);
            } catch (final As2Exception e) {
                throw new IllegalArgumentException("signing configuration does not work: " + e.getMessage());
            }
        }

        private void checkEncryption() {
            if (recipients == null) {
                return;
            }
            final ContentCipher cipher = envelopeOptions.cipher();
            final String fips = FipsProfile.cipherAllowed(cipher) ? null : FipsProfile.refusalText(
                    "as2.encrypt", cipher + " to send, partner " + as2To);
            if (fips != null) {
                throw new IllegalArgumentException(fips);
            }
            if (cipher == ContentCipher.RC2_CBC || cipher == ContentCipher.RC4 || cipher == ContentCipher.DES_CBC) {
                throw new IllegalArgumentException(cipher + " is receive-only and never sent");
            }
            if (!policy.sends(cipher.strength())) {
                throw new IllegalArgumentException("cipher " + cipher + " (" + cipher.strength() + ") is not sent under the " + policy + " policy");
            }
            // Key transport is RSA-only; non-RSA recipients are rejected at build, not at send.
            for (final Recipient r : recipients) {
                final X509Certificate c = r.certificate();
                if (!"RSA".equalsIgnoreCase(c.getPublicKey().getAlgorithm())) {
                    throw new IllegalArgumentException("recipient " + c.getSubjectX500Principal() + " has a "
                            + c.getPublicKey().getAlgorithm() + " key; key transport needs an RSA key");
                }
                if (r.bySubjectKeyId() && c.getExtensionValue("2.5.29.14") == null) {
                    throw new IllegalArgumentException("recipient " + c.getSubjectX500Principal()
                            + " is to be identified by subject key identifier but its certificate has no SubjectKeyIdentifier extension");
                }
            }
        }
    }
}
