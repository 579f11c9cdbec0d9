package com.branevik.as2core.server;

import com.branevik.as2core.Failure;
import com.branevik.as2core.mdn.ParsedMdn;

import java.io.IOException;

/** Host callback for received asynchronous MDNs and their correlation decision. */
@FunctionalInterface
public interface InboundMdnHandler {
    void mdnReceived(ParsedMdn mdn, Resolution resolution, String remoteAddress) throws IOException;

    /** Variant that also receives the outer content type and the body; the default
     *  delegates to the three-argument form. */
    default void mdnReceived(ParsedMdn mdn, Resolution resolution, String remoteAddress,
                              String contentType, byte[] body) throws IOException {
        mdnReceived(mdn, resolution, remoteAddress);
    }

    /** Called for a rejected MDN; the default does nothing. */
    default void mdnRejected(Resolution resolution, Failure failure, String originalMessageId, String detail,
            String remoteAddress) throws IOException {
    }
}
