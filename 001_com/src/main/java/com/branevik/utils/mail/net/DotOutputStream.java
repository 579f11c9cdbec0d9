package com.branevik.utils.mail.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * writes an SMTP DATA payload: every line ends in CRLF, a
 * line that starts with '.' gets a second one, and {@link #finish()} writes
 * the closing CRLF.CRLF.
 */
public class DotOutputStream extends FilterOutputStream {
    private int last = '\n'; // the previous byte; a new line is starting

    public DotOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        if (b == '\n' && last != '\r')
            out.write('\r');
        else if (b == '.' && last == '\n')
            out.write('.');
        else if (last == '\r' && b != '\n')
            out.write('\n');
        out.write(b);
        last = b;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = off; i < off + len; i++)
            write(b[i]);
    }

    /** Ends the payload: CRLF when the last line is open, then ".CRLF". */
    public void finish() throws IOException {
        if (last == '\r')
            out.write('\n');
        else if (last != '\n')
            out.write("\r\n".getBytes());
        out.write(".\r\n".getBytes());
        out.flush();
        last = '\n';
    }
}
