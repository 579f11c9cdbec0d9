package com.branevik.utils.aws;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * AWS Signature Version 4 for one service in one region: adds X-Amz-Date, X-Amz-Security-Token
 * (with temporary credentials) and Authorization to a request's headers. The host header is
 * signed from the URI; the path is encoded once more, as every service but S3 expects.
 */
public final class SigV4 {

    private static final DateTimeFormatter AMZ_DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

    private final String accessKey;
    private final String secretKey;
    private final String sessionToken;
    private final String region;
    private final String service;

    public SigV4(String accessKey, String secretKey, String sessionToken, String region, String service) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.sessionToken = sessionToken;
        this.region = region;
        this.service = service;
    }

    public void sign(String method, URI uri, Map<String, String> headers, String payloadHashHex, Instant when) {
        String amzDate = AMZ_DATE.format(when);
        String date = amzDate.substring(0, 8);
        headers.put("X-Amz-Date", amzDate);
        if (sessionToken != null && !sessionToken.isEmpty())
            headers.put("X-Amz-Security-Token", sessionToken);

        TreeMap<String, String> canon = new TreeMap<>();
        canon.put("host", uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort());
        for (Map.Entry<String, String> h : headers.entrySet())
            canon.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().trim().replaceAll(" +", " "));
        StringBuilder canonHeaders = new StringBuilder();
        for (Map.Entry<String, String> h : canon.entrySet())
            canonHeaders.append(h.getKey()).append(':').append(h.getValue()).append('\n');
        String signedHeaders = String.join(";", canon.keySet());

        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        String request = method + "\n" + uriEncode(path, false) + "\n" + canonicalQuery(uri.getRawQuery()) + "\n"
                + canonHeaders + "\n" + signedHeaders + "\n" + payloadHashHex;
        String scope = date + "/" + region + "/" + service + "/aws4_request";
        byte[] req = request.getBytes(StandardCharsets.UTF_8);
        String toSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n" + hex(sha256(req, 0, req.length));

        byte[] key = hmac(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), date);
        key = hmac(key, region);
        key = hmac(key, service);
        key = hmac(key, "aws4_request");
        headers.put("Authorization", "AWS4-HMAC-SHA256 Credential=" + accessKey + "/" + scope + ", SignedHeaders="
                + signedHeaders + ", Signature=" + hex(hmac(key, toSign)));
    }

    /** Query parameters encoded the AWS way and sorted by name, then value. */
    private static String canonicalQuery(String rawQuery) {
        if (rawQuery == null || rawQuery.isEmpty())
            return "";
        List<String> pairs = new ArrayList<>();
        for (String p : rawQuery.split("&")) {
            int eq = p.indexOf('=');
            String k = eq < 0 ? p : p.substring(0, eq);
            String v = eq < 0 ? "" : p.substring(eq + 1);
            pairs.add(uriEncode(URLDecoder.decode(k, StandardCharsets.UTF_8), true) + "="
                    + uriEncode(URLDecoder.decode(v, StandardCharsets.UTF_8), true));
        }
        pairs.sort(null);
        return String.join("&", pairs);
    }

    /** Percent-encodes all but A-Z a-z 0-9 - _ . ~ (and '/' unless encodeSlash), in upper-case hex. */
    public static String uriEncode(String s, boolean encodeSlash) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_'
                    || c == '.' || c == '~' || (c == '/' && !encodeSlash))
                sb.append(c);
            else
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
        }
        return sb.toString();
    }

    public static byte[] sha256(byte[] b, int off, int len) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            d.update(b, off, len);
            return d.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lower-case hex. */
    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b)
            sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        return sb.toString();
    }

    public static byte[] unhex(String s) {
        if (s.length() % 2 != 0)
            throw new IllegalArgumentException("odd length hex");
        byte[] b = new byte[s.length() / 2];
        for (int x = 0; x < b.length; x++) {
            int hi = Character.digit(s.charAt(2 * x), 16);
            int lo = Character.digit(s.charAt(2 * x + 1), 16);
            if (hi < 0 || lo < 0)
                throw new IllegalArgumentException("not hex: " + s);
            b[x] = (byte) (hi << 4 | lo);
        }
        return b;
    }
}
