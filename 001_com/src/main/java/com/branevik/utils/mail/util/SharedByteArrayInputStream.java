package com.branevik.utils.mail.util;

import com.branevik.utils.mail.internet.SharedInputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** a byte array stream whose ranges can be read again as new streams over the same array. */
public class SharedByteArrayInputStream extends ByteArrayInputStream implements SharedInputStream {
    /** Where this stream starts in buf. */
    protected int start;

    public SharedByteArrayInputStream(byte[] buf) {
        super(buf);
        start = 0;
    }

    public SharedByteArrayInputStream(byte[] buf, int offset, int length) {
        super(buf, offset, length);
        start = offset;
    }

    @Override
    public long getPosition() {
        return pos - start;
    }

    @Override
    public InputStream newStream(long from, long end) {
        if (from < 0)
            throw new IllegalArgumentException("start < 0");
        if (end == -1)
            end = count - start;
        return new SharedByteArrayInputStream(buf, start + (int) from, (int) (end - from));
    }
}
