package com.branevik.as2core.outbound;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.as2.Mic;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.http.HttpHeaders;
import com.branevik.as2core.msg.Layer;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A packaged outbound AS2 message: the file holding the MIME body, the header set to send,
 * the layers applied and the MICs expected back in the MDN.
 *
 * <p>{@link #toAttributes()} writes the record as a flat map of strings under the
 * {@linkplain #ATTRIBUTE_PREFIX "pm." prefix}, and {@link #fromAttributes(Map)} reads such a
 * map back.
 *
 * @param body file holding the packaged MIME message, or null
 * @param length the body length
 * @param messageId the Message-ID, or null
 * @param uuid the message UUID, or null
 * @param headers the header set, in order
 * @param layers the layers of the message
 * @param expectedMics the MICs the MDN may report
 * @param mdnMode the MDN mode, or null
 * @param date the message date, or null
 */
public record PackagedMessage(Path body,
                              long length,
                              String messageId,
                              String uuid,
                              HttpHeaders headers,
                              List<Layer> layers,
                              List<Mic> expectedMics,
                              MdnMode mdnMode,
                              Instant date) {

    /**
     * The prefix of every key written by {@link #toAttributes()} — {@code pm.body},
     * {@code pm.length}, {@code pm.header.3} …
     */
    public static final String ATTRIBUTE_PREFIX = "pm.";

    private static final String A_BODY = ATTRIBUTE_PREFIX + "body";
    private static final String A_LENGTH = ATTRIBUTE_PREFIX + "length";
    private static final String A_MESSAGE_ID = ATTRIBUTE_PREFIX + "message_id";
    private static final String A_UUID = ATTRIBUTE_PREFIX + "uuid";
    private static final String A_HEADER_COUNT = ATTRIBUTE_PREFIX + "header_count";
    private static final String A_HEADER = ATTRIBUTE_PREFIX + "header.";
    private static final String A_LAYERS = ATTRIBUTE_PREFIX + "layers";
    private static final String A_MIC_COUNT = ATTRIBUTE_PREFIX + "expected_mic_count";
    private static final String A_MIC = ATTRIBUTE_PREFIX + "expected_mic.";
    private static final String A_MDN_MODE = ATTRIBUTE_PREFIX + "mdn_mode";
    private static final String A_DATE = ATTRIBUTE_PREFIX + "date";

    /**
     * Copies the header set, and turns null layer and MIC lists into empty ones; the lists are
     * stored as unmodifiable copies.
     */
    public PackagedMessage {
        headers = copy(headers);
        layers = layers == null ? List.of() : List.copyOf(layers);
        expectedMics = expectedMics == null ? List.of() : List.copyOf(expectedMics);
    }

    /**
     * @return a fresh copy of the header set
     */
    @Override
    public HttpHeaders headers() {
        return copy(headers);
    }

    /** @return the expected MIC whose algorithm is {@code alg}, or null if there is none */
    public Mic expectedMic(DigestAlg alg) {
        for (Mic m : expectedMics) {
            if (m.algorithm() == alg) {
                return m;
            }
        }
        return null;
    }

    /**
     * @return true when the reported MIC matches one of the expected MICs
     */
    public boolean micMatches(Mic reported) {
        boolean any = false;
        for (Mic m : expectedMics) {
            // Every expected MIC is compared; the loop does not stop at the first match.
            any |= m.matches(reported);
        }
        return any;
    }

    /**
     * @return true when the reported MIC matches the expected MIC of the same algorithm;
     * false for a null MIC or an algorithm that was not expected
     */
    public boolean micMatchesPrimary(Mic reported) {
        if (reported == null) {
            return false;
        }
        Mic primary = expectedMic(reported.algorithm());
        return primary != null && primary.matches(reported);
    }

    /**
     * Writes this record as a map of strings. Headers are written one per key as
     * {@code name: value} under {@code pm.header.N} with their count in
     * {@code pm.header_count}; layers as a comma separated list of names; expected MICs one per
     * key under {@code pm.expected_mic.N} with their count in {@code pm.expected_mic_count}.
     * Null values are written as the empty string.
     *
     * @return a fresh, insertion-ordered map
     */
    public Map<String, String> toAttributes() {
        Map<String, String> a = new LinkedHashMap<>();
        a.put(A_BODY, body == null ? "" : body.toString());
        a.put(A_LENGTH, Long.toString(length));
        a.put(A_MESSAGE_ID, messageId == null ? "" : messageId);
        a.put(A_UUID, uuid == null ? "" : uuid);
        List<Map.Entry<String, String>> h = headers.entries();
        a.put(A_HEADER_COUNT, Integer.toString(h.size()));
        for (int i = 0; i < h.size(); i++) {
            a.put(A_HEADER + i, h.get(i).getKey() + ": " + h.get(i).getValue());
        }
        StringBuilder l = new StringBuilder();
        for (Layer layer : layers) {
            l.append(l.isEmpty() ? "" : ",").append(layer.name());
        }
        a.put(A_LAYERS, l.toString());
        a.put(A_MIC_COUNT, Integer.toString(expectedMics.size()));
        for (int i = 0; i < expectedMics.size(); i++) {
            a.put(A_MIC + i, expectedMics.get(i).format(DigestAlg.MicalgStyle.RFC5751));
        }
        a.put(A_MDN_MODE, mdnMode == null ? "" : mdnMode.name());
        a.put(A_DATE, date == null ? "" : date.toString());
        return a;
    }

    /**
     * Reads a map written by {@link #toAttributes()} back into a record. A missing key or a
     * value {@code toAttributes()} would not write — a negative count, a malformed MIC, a
     * header line without the {@code ": "} separator — throws, naming the attribute.
     *
     * @param attributes the map to read
     * @return the packaged message
     * @throws IllegalArgumentException when {@code attributes} is null or does not hold such a map
     */
    public static PackagedMessage fromAttributes(Map<String, String> attributes) {
        if (attributes == null) {
            throw new IllegalArgumentException("attributes are required");
        }
        // An empty body value stands for a null body.
        Path body = optional(attributes, A_BODY) == null ? null : path(attributes);
        long length;
        try {
            length = Long.parseLong(required(attributes, A_LENGTH));
        } catch (NumberFormatException e) {
            throw bad(A_LENGTH);
        }
        // Counts beyond the int range are clamped; the loop then fails on the first missing key.
        int headerCount = (int) Math.min(Integer.MAX_VALUE, number(attributes, A_HEADER_COUNT));
        HttpHeaders headers = new HttpHeaders();
        for (int i = 0; i < headerCount; i++) {
            String key = A_HEADER + i;
            String line = required(attributes, key);
            int colon = line.indexOf(':');
            // The name must be non-empty and followed by ": ".
            if (colon <= 0 || !line.startsWith(": ", colon)) {
                throw bad(key);
            }
            try {
                headers.add(line.substring(0, colon), line.substring(colon + 2));
            } catch (IllegalArgumentException e) {
                throw bad(key);
            }
        }
        List<Layer> layers = new ArrayList<>();
        String l = required(attributes, A_LAYERS);
        if (!l.isEmpty()) {
            for (String name : l.split(",", -1)) {
                try {
                    layers.add(Layer.valueOf(name));
                } catch (IllegalArgumentException e) {
                    throw bad(A_LAYERS);
                }
            }
        }
        int micCount = (int) Math.min(Integer.MAX_VALUE, number(attributes, A_MIC_COUNT));
        List<Mic> mics = new ArrayList<>();
        for (int i = 0; i < micCount; i++) {
            String key = A_MIC + i;
            try {
                mics.add(Mic.parse(required(attributes, key)));
            } catch (As2Exception e) {
                throw bad(key);
            }
        }
        String m = optional(attributes, A_MDN_MODE);
        MdnMode mode;
        try {
            mode = m == null ? null : MdnMode.valueOf(m);
        } catch (IllegalArgumentException e) {
            throw bad(A_MDN_MODE);
        }
        String d = optional(attributes, A_DATE);
        Instant date;
        try {
            date = d == null ? null : Instant.parse(d);
        } catch (DateTimeException e) {
            throw bad(A_DATE);
        }
        return new PackagedMessage(body, length, optional(attributes, A_MESSAGE_ID),
                optional(attributes, A_UUID), headers, layers, mics, mode, date);
    }

    // A key must be present; optional() maps an empty value to null.
    private static String required(Map<String, String> a, String key) {
        String v = a.get(key);
        if (v == null) {
            throw new IllegalArgumentException("attribute " + key + " is missing");
        }
        return v;
    }

    private static String optional(Map<String, String> a, String key) {
        String v = required(a, key);
        return v.isEmpty() ? null : v;
    }

    private static long number(Map<String, String> a, String key) {
        String v = required(a, key);
        long n;
        try {
            n = Long.parseLong(v);
        } catch (NumberFormatException e) {
            throw bad(key);
        }
        if (n < 0) {
            throw bad(key);
        }
        return n;
    }

    private static Path path(Map<String, String> a) {
        try {
            return Path.of(a.get(A_BODY));
        } catch (InvalidPathException e) {
            throw bad(A_BODY);
        }
    }

    private static IllegalArgumentException bad(String key) {
        return new IllegalArgumentException(
                "attribute " + key + " does not hold a value toAttributes() writes");
    }

    private static HttpHeaders copy(HttpHeaders h) {
        HttpHeaders c = new HttpHeaders();
        if (h != null) {
            for (Map.Entry<String, String> e : h.entries()) {
                c.add(e.getKey(), e.getValue());
            }
        }
        return c;
    }
}
