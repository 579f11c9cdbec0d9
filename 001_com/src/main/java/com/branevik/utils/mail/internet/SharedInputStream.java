package com.branevik.utils.mail.internet;

import java.io.InputStream;

/** a stream whose data can be read again through independent views. */
public interface SharedInputStream {
    /** The position in this stream of the next byte to read. */
    long getPosition();

    /** A new stream over bytes start to end of this one; end -1 means to the end. */
    InputStream newStream(long start, long end);
}
