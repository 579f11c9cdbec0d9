package com.branevik.utils.pki;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** One PEM block: its type (for example {@code "PRIVATE KEY"}), headers and raw content bytes. */
public final class PemObject {

    private final String type;

    private final Map<String, String> headers;

    private final byte[] content;

    public PemObject(String type, Map<String, String> headers, byte[] content) {
        this.type = type;
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<String, String>(headers));
        this.content = content;
    }

    public PemObject(String type, byte[] content) {
        this(type, new LinkedHashMap<String, String>(), content);
    }

    /** The type label, e.g. {@code "CERTIFICATE"} or {@code "ENCRYPTED PRIVATE KEY"}. */
    public String getType() {
        return type;
    }

    /** The headers, in the order they appeared. */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /** A header by case-insensitive name, or {@code null} when absent. */
    public String getHeader(String name) {
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** True for a traditionally encrypted block ({@code Proc-Type: 4,ENCRYPTED}). */
    public boolean isEncrypted() {
        String p = getHeader("Proc-Type");
        return p != null && p.toUpperCase(Locale.ROOT).indexOf("ENCRYPTED") >= 0;
    }

    /** A copy of the decoded content bytes. */
    public byte[] getContent() {
        return content.clone();
    }
}
