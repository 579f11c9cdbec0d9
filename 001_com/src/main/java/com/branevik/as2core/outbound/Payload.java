package com.branevik.as2core.outbound;

import com.branevik.as2core.http.HttpHeaders;
import com.branevik.as2core.mime.ContentType;
import com.branevik.as2core.mime.MimeException;
import com.branevik.as2core.mime.MimeHeaders;
import com.branevik.as2core.msg.Layer;
import com.branevik.as2core.msg.SmimeTypes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * An outbound payload.
 *
 * <p>{@link #contentType()} is the payload's Content-Type in its canonical form. Types that
 * classify as an AS2 layer, and PKCS#7 signature types, are rejected; such content has to be
 * sent as {@code application/octet-stream}.
 *
 * <p>{@link #extraHeaders()} carries additional MIME header fields of the payload. Fields
 * written by the packager or the HTTP sender are rejected, as are names that are not both a
 * MIME field name and an HTTP token and values that are not printable US-ASCII of at most 998
 * characters.
 *
 * @param filename the payload name
 * @param contentType the payload's Content-Type, or null when it was not declared
 * @param length the payload size in bytes, or -1 when unknown
 * @param source the content handle
 * @param extraHeaders additional MIME header fields of the payload; empty when none were given
 */
public record Payload(String filename, String contentType, long length, PayloadSource source,
                      Map<String, String> extraHeaders) {

    /** Case-insensitive name order, ties broken by the exact name. */
    private static final Comparator<Map.Entry<String, String>> NAME_ORDER =
            Comparator.<Map.Entry<String, String>, String>comparing(Map.Entry::getKey, String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(Map.Entry::getKey);

    public Payload {
        if (source == null) {
            throw new IllegalArgumentException("payload source is null");
        }
        if (length < -1) {
            throw new IllegalArgumentException("payload length must be -1 (unknown) or >= 0: " + length);
        }
        if (contentType != null) {
            contentType = canonicalContentType(contentType, "payload Content-Type");
        }
        extraHeaders = copyExtraHeaders(extraHeaders);
    }

    /**
     * Validates the extra headers and returns an unmodifiable, ordered copy. A map that does
     * not keep an order of its own is sorted by {@link #NAME_ORDER}; an ordered one keeps its
     * order.
     */
    private static Map<String, String> copyExtraHeaders(Map<String, String> extraHeaders) {
        if (extraHeaders == null || extraHeaders.isEmpty()) {
            return Map.of();
        }
        List<Map.Entry<String, String>> entries = new ArrayList<>(extraHeaders.size());
        for (Map.Entry<String, String> e : extraHeaders.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) {
                throw new IllegalArgumentException("payload extra header with a null name or value");
            }
            entries.add(new AbstractMap.SimpleImmutableEntry<>(e.getKey(), e.getValue()));
        }

        // LinkedHashMap, SortedMap and OrderedHeaders already have a defined order.
        boolean ordered = extraHeaders instanceof LinkedHashMap
                || extraHeaders instanceof SortedMap
                || extraHeaders instanceof OrderedHeaders;
        if (!ordered) {
            entries.sort(NAME_ORDER);
        }

        LinkedHashMap<String, String> copy = new LinkedHashMap<>();
        MimeHeaders mimeProbe = new MimeHeaders();
        HttpHeaders httpProbe = new HttpHeaders();
        for (Map.Entry<String, String> e : entries) {
            String name = e.getKey();
            String value = e.getValue();
            if (HeaderRules.ENTITY_HEADERS.contains(name)
                    || HeaderRules.PACKAGER_HEADERS.contains(name)
                    || HeaderRules.TRANSPORT_HEADERS.contains(name)) {
                throw new IllegalArgumentException("payload extra header " + name
                        + " is written by the packager or the HTTP sender");
            }
            if (!HeaderRules.isHeaderText(value) || value.length() > 998) {
                throw new IllegalArgumentException("payload extra header " + name
                        + " must be printable US-ASCII of at most 998 characters");
            }
            // The name must be accepted by both the MIME and the HTTP header sets.
            try {
                mimeProbe.add(name, value);
                httpProbe.add(name, value);
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException("payload extra header name '" + name
                        + "' must be both a MIME field name and an HTTP token (RFC 9110 \u00a75.6.2): "
                        + ex.getMessage());
            }
            copy.put(name, value);
        }
        return new OrderedHeaders(copy);
    }

    /**
     * A file payload: the size is the file's (-1 when it cannot be read), and the source opens
     * the file anew for each read.
     *
     * @param file the payload file
     * @param contentType its Content-Type, or null when not declared
     */
    public static Payload of(Path file, String contentType) {
        if (file == null || file.getFileName() == null) {
            throw new IllegalArgumentException("payload file is null or has no file name");
        }
        long size;
        try {
            size = Files.size(file);
        } catch (IOException e) {
            size = -1;
        }
        return new Payload(file.getFileName().toString(), contentType, size,
                () -> Files.newInputStream(file), Map.of());
    }

    /**
     * A payload held in memory. The bytes are copied.
     *
     * @param data the payload bytes
     * @param filename the payload name
     * @param contentType its Content-Type, or null when not declared
     */
    public static Payload of(byte[] data, String filename, String contentType) {
        if (data == null) {
            throw new IllegalArgumentException("payload data is null");
        }
        byte[] copy = data.clone();
        return new Payload(filename, contentType, copy.length, () -> new ByteArrayInputStream(copy), Map.of());
    }

    /**
     * This payload with {@link #extraHeaders()} replaced; the new set is validated like any
     * other.
     */
    public Payload withExtraHeaders(Map<String, String> headers) {
        return new Payload(filename, contentType, length, source, headers);
    }

    /**
     * Parses a Content-Type and returns its canonical form, rejecting layer and signature
     * types and values that cannot be written as a header.
     */
    static String canonicalContentType(String value, String what) {
        ContentType ct;
        try {
            ct = ContentType.parse(value);
        } catch (MimeException e) {
            throw new IllegalArgumentException(what + " does not parse: " + e.getMessage());
        }
        if (SmimeTypes.classify(ct) != Layer.DATA || SmimeTypes.isPkcs7Signature(ct)) {
            throw new IllegalArgumentException(what + " " + ct.mimeType() + " would be read as an"
                    + " AS2 layer, not a payload; use application/octet-stream");
        }
        String canonical = ct.toString();
        if (!HeaderRules.isPrintableAscii(canonical) || canonical.length() > 998) {
            throw new IllegalArgumentException(what + " cannot be written as a header value");
        }
        return canonical;
    }

    /**
     * An unmodifiable view of an ordered header map.
     */
    private static final class OrderedHeaders extends AbstractMap<String, String> {
        private final Map<String, String> view;

        OrderedHeaders(LinkedHashMap<String, String> map) {
            this.view = Collections.unmodifiableMap(map);
        }

        @Override public Set<Map.Entry<String, String>> entrySet() { return view.entrySet(); }
        @Override public String get(Object key) { return view.get(key); }
        @Override public boolean containsKey(Object key) { return view.containsKey(key); }
        @Override public int size() { return view.size(); }
    }
}
