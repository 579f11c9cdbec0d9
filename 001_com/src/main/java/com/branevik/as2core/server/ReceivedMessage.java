package com.branevik.as2core.server;

import com.branevik.as2core.inbound.InboundResult;
import com.branevik.as2core.inbound.ReceivedPayload;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One received message: its spool id, the resolved pairing, the spooled body and the parse result.
 *
 * @param uuid          the spool-directory uuid
 * @param messageId     the wire Message-ID
 * @param resolution    the station + partner the message is for
 * @param messageDir    the spooled message directory
 * @param payloads      parsed payload descriptors
 * @param result        the parse result
 * @param received      when the message was received
 * @param remoteAddress the caller's address
 * @param metadata      metadata attached to the message
 */
public record ReceivedMessage(String uuid, String messageId, Resolution resolution, Path messageDir,
                              List<ReceivedPayload> payloads, InboundResult result, Instant received,
                              String remoteAddress, Map<String, String> metadata) {

    public ReceivedMessage {
        payloads = payloads == null ? List.of() : List.copyOf(payloads);
        metadata = metadata == null || metadata.isEmpty()
                ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(metadata));
    }
}
