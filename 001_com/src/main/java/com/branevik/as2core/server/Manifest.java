/*
 * Stores a received message's description as a Java Properties file and rebuilds it later. write
 * flattens the record into keys: plain fields, "mic.<alg>" and "meta.<key>" entries, and
 * "payload.<i>.<field>" groups. read reverses this after checking the version and the size cap,
 * and resolves each payload file name inside the verified subdirectory. Payload files must
 * therefore already sit directly in that subdirectory before read is called, or read refuses the
 * whole manifest.
 */
package com.branevik.as2core.server;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.Limits;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.inbound.ReceivedPayload;
import com.branevik.as2core.mime.HeaderParser;
import com.branevik.as2core.mime.MimeHeaders;
import com.branevik.as2core.msg.Layer;
import com.branevik.as2core.util.Hex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/** The stored description of a received message and its payloads, written atomically
 *  by {@link #write}. {@link #read} checks that every named payload file exists as a
 *  regular file, and reports malformed content as an {@link As2Exception}. */
record Manifest(
        String uuid,
        String messageId,
        List<Layer> layers,
        DigestAlg signerDigest,
        long bodyBytes,
        Map<DigestAlg, byte[]> micDigests,
        Instant received,
        String remoteAddress,
        Map<String, String> metadata,
        List<ReceivedPayload> payloads) {

    /**
     * The manifest sits directly in the message directory under this name, beside the verified
     * subdirectory.
     */
    static final String FILE = "manifest.properties";
    static final String VERIFIED = "verified";
    /**
     * read refuses a manifest whose version key differs from this value, so any change to the key
     * layout needs a new value here.
     */
    private static final String VERSION = "1";

    /** Upper bound on the manifest size when it is read back. */
    static final int MAX_BYTES = 16 * 1024 * 1024;

    /**
     * A null optional field is left out through put, so read gets null back from getProperty. Only
     * each payload's file name is stored, never its full path.
     */
    static void write(Path dir, Manifest m, SecureRandom random) throws IOException {
        Properties p = new Properties();
        p.setProperty("version", VERSION);
        p.setProperty("uuid", m.uuid());
        put(p, "message_id", m.messageId());
        StringBuilder layers = new StringBuilder();
        // Layers are joined by commas: two layers named X and Y give "X,Y", and an empty list
        // gives "". read splits on commas and skips blank pieces, so the empty list reads back as
        // empty.
        for (Layer l : m.layers()) layers.append(layers.length() == 0 ? "" : ",").append(l.name());
        p.setProperty("layers", layers.toString());
        put(p, "signer_digest", m.signerDigest() == null ? null : m.signerDigest().name());
        p.setProperty("body_bytes", Long.toString(m.bodyBytes()));
        // Each digest is stored under "mic." plus the enum name, with a Base64 value, so read can
        // recover the algorithm from the key alone.
        for (var e : m.micDigests().entrySet())
            p.setProperty("mic." + e.getKey().name(),
                    Base64.getEncoder().encodeToString(e.getValue()));
        p.setProperty("received", m.received().toString());
        put(p, "remote_ip", m.remoteAddress());
        // Metadata keys are prefixed with "meta.". read strips the prefix and collects them in a
        // TreeMap, so they come back sorted by key rather than in insertion order.
        for (var e : m.metadata().entrySet()) p.setProperty("meta." + e.getKey(), e.getValue());
        p.setProperty("payload.count", Integer.toString(m.payloads().size()));
        // The key prefix uses the payload's position in the list; the payload's own index is
        // stored separately under "index".
        for (int i = 0; i < m.payloads().size(); i++) {
            ReceivedPayload r = m.payloads().get(i);
            String k = "payload." + i + ".";
            p.setProperty(k + "index", Integer.toString(r.index()));
            p.setProperty(k + "file", r.file().getFileName().toString());
            put(p, k + "filename", r.filename());
            put(p, k + "raw_filename", r.rawFilename());
            put(p, k + "content_type", r.contentType());
            p.setProperty(k + "size", Long.toString(r.size()));
            put(p, k + "sha256", r.sha256() == null ? null : Hex.encode(r.sha256()));
            // The payload's header block, re-parsed on read.
            if (r.headers() != null) {
                // The header block captured on receipt is preferred, so read re-parses the exact
                // received bytes. Re-serialised headers are used only when no raw block is
                // present.
                byte[] block = r.headers().rawBlock() != null
                        ? r.headers().rawBlock() : r.headers().toBytes();
                p.setProperty(k + "headers",
                        Base64.getEncoder().encodeToString(block));
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        p.store(bos, "as2-core inbound message manifest");
        SpoolFiles.writeAtomically(dir.resolve(FILE), bos.toByteArray(), random);
    }

    private static void put(Properties p, String k, String v) {
        if (v != null) p.setProperty(k, v);
    }

    /**
     * Any malformed enum name, Base64 text, number or timestamp ends up as an As2Exception rather
     * than escaping as a runtime exception.
     */
    static Manifest read(Path dir, Limits limits) throws IOException {
        // readCapped bounds the read at MAX_BYTES; a null result is treated as a missing manifest.
        byte[] raw = SpoolFiles.readCapped(dir.resolve(FILE), MAX_BYTES, "manifestBytes");
        if (raw == null) throw broken("the message has no manifest");
        Properties p = new Properties();
        try {
            p.load(new ByteArrayInputStream(raw));
            if (!VERSION.equals(p.getProperty("version")))
                throw broken("unknown manifest version");
            List<Layer> layers = new ArrayList<>();
            for (String l : p.getProperty("layers", "").split(","))
                if (!l.isBlank()) layers.add(Layer.valueOf(l.trim()));
            String sd = p.getProperty("signer_digest");
            Map<DigestAlg, byte[]> mics = new EnumMap<>(DigestAlg.class);
            Map<String, String> meta = new TreeMap<>();
            // A single pass over every key picks out the prefixed MIC and metadata entries; all
            // other keys are read by name further down.
            for (String key : p.stringPropertyNames()) {
                if (key.startsWith("mic."))
                    mics.put(DigestAlg.valueOf(key.substring(4)),
                            Base64.getDecoder().decode(p.getProperty(key)));
                else if (key.startsWith("meta."))
                    meta.put(key.substring(5), p.getProperty(key));
            }
            int count = Integer.parseInt(p.getProperty("payload.count", "0"));
            // The declared count is bounded before the loop. The list's initial capacity is
            // further capped at 1024, so a large declared count does not preallocate space.
            if (count < 0 || count > 100_000) throw broken("bad payload count");
            Path verified = dir.resolve(VERIFIED);
            List<ReceivedPayload> payloads = new ArrayList<>(Math.min(count, 1024));
            for (int i = 0; i < count; i++) {
                String k = "payload." + i + ".";
                String file = p.getProperty(k + "file");
                // Checked as a path component: without this, ".." could reach outside the
                // verified directory.
                if (file == null || !isPlainName(file)) throw broken("bad payload file name");
                Path f = verified.resolve(file);
                // With NOFOLLOW_LINKS a symbolic link does not count as a regular file, so a link
                // placed in verified is rejected.
                if (!Files.isRegularFile(f, LinkOption.NOFOLLOW_LINKS))
                    throw broken("payload file " + file + " is missing");
                String sha = p.getProperty(k + "sha256");
                MimeHeaders headers = null;
                String h = p.getProperty(k + "headers");
                if (h != null) {
                    byte[] block = Base64.getDecoder().decode(h);
                    headers = HeaderParser.read(
                            new ByteArrayInputStream(block), limits);
                }
                // A payload with no stored index falls back to its list position.
                int index = Integer.parseInt(p.getProperty(k + "index", Integer.toString(i)));
                payloads.add(new ReceivedPayload(index, f,
                        p.getProperty(k + "filename"), p.getProperty(k + "raw_filename"),
                        p.getProperty(k + "content_type"),
                        Long.parseLong(p.getProperty(k + "size", "0")),
                        sha == null ? null : Hex.decode(sha), headers));
            }
            // A missing "received" key makes Instant.parse throw, and that exception is reported
            // as an unreadable manifest. A missing uuid or message_id is simply passed on as null.
            return new Manifest(p.getProperty("uuid"), p.getProperty("message_id"), List.copyOf(layers),
                    sd == null ? null : DigestAlg.valueOf(sd),
                    Long.parseLong(p.getProperty("body_bytes", "0")), Collections.unmodifiableMap(mics),
                    Instant.parse(p.getProperty("received")), p.getProperty("remote_ip"),
                    Collections.unmodifiableMap(new LinkedHashMap<>(meta)), List.copyOf(payloads));
        } catch (IllegalArgumentException | NullPointerException | DateTimeParseException e) {
            // Malformed enum, base64, number or timestamp values are reported as a processing error.
            throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR,
                    "the message manifest is unreadable", e);
        }
    }

    /** One plain file name: letters, digits, '.', '-' and '_' only, at most 255
     *  characters, and not starting with a dot. */
    private static boolean isPlainName(String s) {
        // For example, ".." fails on its leading dot, and "a/b" fails because '/' is not an
        // allowed character.
        if (s.isEmpty() || s.length() > 255 || s.charAt(0) == '.') return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '_';
            if (!ok) return false;
        }
        return true;
    }

    /**
     * Only builds the exception; each caller throws it.
     */
    private static As2Exception broken(String what) {
        return new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR, what);
    }
}
