/*
 * Base for compressing output streams that adds finish, which ends the compressed data without
 * closing the stream.
 */
package com.branevik.utils.compress.compressors;

import java.io.IOException;
import java.io.OutputStream;

public abstract class CompressorOutputStream extends OutputStream {

    /**
     * Finishes (but does not close) the compressed stream.
     */
    public abstract void finish() throws IOException;
}
