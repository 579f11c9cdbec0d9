package com.branevik.as2core.outbound;

import com.branevik.as2core.LimitExceededException;
import com.branevik.as2core.as2.As2Version;
import com.branevik.as2core.as2.MessageIds;
import com.branevik.as2core.http.HttpHeaders;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.UUID;

/**
 * Packages complete AS2 messages: one streaming pass writes the body file exactly as it is sent
 * and returns the {@linkplain PackagedMessage descriptor} of what was written.
 */
public final class OutboundPackager {

    private final SecureRandom random;

    public OutboundPackager(SecureRandom random) {
        this.random = random != null ? random : new SecureRandom();
    }

    /**
     * Packages the payloads into {@code bodyFile}. Several payloads take the multipart/related
     * form and need AS2-Version 1.2 or later and the multiple-attachments feature.
     *
     * @param bodyFile target for the body; deleted again if packaging fails.
     * @param uuid     the left part of the Message-ID; a random UUID when {@code null}.
     * @param now      the message date; the current time when {@code null}.
     */
    public PackagedMessage packageTo(Path bodyFile, List<Payload> payloads, OutboundSettings settings,
            String uuid, Instant now) throws IOException {
        if (bodyFile == null || settings == null)
            throw new IllegalArgumentException("body file and settings are required");
        if (payloads == null || payloads.isEmpty())
            throw new IllegalArgumentException("at least one payload is required");
        for (Payload p : payloads) if (p == null) throw new IllegalArgumentException("null payload");
        if (payloads.size() > settings.limits().maxMultipartParts())
            throw new LimitExceededException("maxMultipartParts", settings.limits().maxMultipartParts());
        if (payloads.size() > 1) {
            if (!settings.version().atLeast(As2Version.V1_2))
                throw new IllegalArgumentException("several payloads (RFC 6362) need AS2-Version 1.2"
                        + " or later, not " + settings.version().headerValue());
            if (settings.features().stream()
                    .noneMatch(f -> "multiple-attachments".equalsIgnoreCase(f)))
                throw new IllegalArgumentException("several payloads need the "
                        + "multiple-attachments" + " feature in the settings");
        }

        String id = uuid == null ? UUID.randomUUID().toString() : checkUuid(uuid);
        String messageId = "<" + id + "@" + settings.messageIdDomain() + ">";
        if (!MessageIds.isValid(messageId))
            throw new IllegalArgumentException("uuid and domain do not form a valid Message-ID");
        Instant when = (now != null ? now : Instant.now()).truncatedTo(ChronoUnit.SECONDS);

        MessageWriter w = new MessageWriter(settings, List.copyOf(payloads), id, random);
        w.checkHeaderBlocks();
        HttpHeaders http = w.httpHeaders(messageId, when);
        boolean complete = false;
        try {
            long length = w.writeTo(bodyFile);
            PackagedMessage m = new PackagedMessage(bodyFile, length, messageId, id, http, w.layers,
                    w.expectedMics(), settings.mdn(), when);
            complete = true;
            return m;
        } finally {
            if (!complete) {
                try {
                    Files.deleteIfExists(bodyFile); // no partial body is left behind
                } catch (IOException | RuntimeException ignore) {
                    // the original failure is the answer
                }
            }
        }
    }

    /**
     * Letters, digits, '.', '_' and '-' only, 1..128 characters: the uuid lands raw in the
     * Message-ID and the Content-IDs.
     */
    static String checkUuid(String uuid) {
        if (uuid.isEmpty() || uuid.length() > 128)
            throw new IllegalArgumentException("uuid must be 1..128 characters");
        for (int i = 0; i < uuid.length(); i++) {
            char c = uuid.charAt(i);
            boolean ok = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                    || c == '.' || c == '_' || c == '-';
            if (!ok) throw new IllegalArgumentException("uuid may only hold letters, digits, '.', '_' and '-'");
        }
        return uuid;
    }

}
