package com.branevik.as2core.outbound;

import java.io.IOException;
import java.io.InputStream;

/**
 * A source of payload content that can be opened more than once.
 */
@FunctionalInterface
public interface PayloadSource {
    /**
     * Opens a fresh stream over the payload content; the caller closes it.
     *
     * @return a fresh stream, positioned at the beginning
     * @throws IOException when the content cannot be opened
     */
    InputStream open() throws IOException;
}
