/*
 * Reads objects from a stream that carries either standard Java serialization or length-prefixed
 * XML frames. The format is chosen lazily from the first two bytes, the first time any read method
 * runs. Java serialization goes to an inner ObjectInputStream guarded by a class filter. Otherwise
 * a DataInputStream reads a four-byte length and that many bytes, which XmlStreamHandler turns
 * into an object. The isNative and initialized flags fix that choice for the life of the instance,
 * and every primitive read is passed to whichever inner stream was chosen.
 */
package com.branevik.xml;

import com.branevik.client.Common;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

public class CrushXMLObjectInputStream extends ObjectInputStream {
    // Shared resources
    private BufferedInputStream bin = null;
    
    // Strategy resources
    private DataInputStream din = null;
    /**
     * Set only when the magic header is seen; din is set only otherwise, so exactly one of the two
     * is non-null after detection.
     */
    private ObjectInputStream nativeOis = null;
    
    // State flags
    private boolean isNative = false;
    /**
     * Once true, detectProtocol returns at once, so the first two bytes are inspected only one
     * time per instance.
     */
    private boolean initialized = false;

    public CrushXMLObjectInputStream(InputStream in) throws IOException, SecurityException {
    	// The protected no-argument ObjectInputStream constructor makes readObject call
    	// readObjectOverride instead of parsing the stream itself, which is what routes reads
    	// through doRead.
    	super();
    	bin = new BufferedInputStream(in);
    }

    /**
     * Inspects the byte stream to determine if we are using Java Native
     * or CrushXML binary protocol.
     */
    private void detectProtocol() throws IOException {
        if (initialized) return;
        try {
            // mark followed by reset puts the two peeked bytes back into the buffer, so the chosen
            // inner stream still sees them. The native ObjectInputStream needs them as its header.
            bin.mark(4);
            int b1 = bin.read();
            int b2 = bin.read();
            bin.reset();

			// A stream that ends inside the first two bytes cannot be classified, so it fails as
			// end-of-stream and initialized stays false.
			if (b1 == -1 || b2 == -1) {
				throw new EOFException("Socket closed before protocol detection could complete.");
			}

			// 0xAC 0xED is the standard Java Object Stream Magic Header.
			if (b1 == 0xAC && b2 == 0xED) {
                isNative = true;
                // Building the ObjectInputStream reads and checks the stream header at this point,
                // so a bad header fails inside detection.
                nativeOis = new ObjectInputStream(bin);
				// Allow-list in ObjectInputFilter pattern syntax: a graph depth limit of 25, the
				// listed packages, and byte arrays. The final !* rejects every class not matched
				// earlier.
				final ObjectInputFilter base = ObjectInputFilter.Config
						.createFilter(
								"maxdepth=25;java.lang.*;java.util.*;java.text.*;sun.util.calendar.*;java.math.*;com.branevik.**;"
										+ "crushftp.**;com.visuality.**;javax.net.**;java.io.*;java.net.*;byte;!*");
				// The filter runs for each class, array and depth check during deserialization.
				// Whatever the base patterns decide is returned, and rejections of a known class
				// are also logged.
				nativeOis.setObjectInputFilter(info -> {
					final Class<?> c = info.serialClass();
					if (c != null && Throwable.class.isAssignableFrom(c)
							&& base.checkInput(info) == ObjectInputFilter.Status.ALLOWED) {
						return ObjectInputFilter.Status.ALLOWED;
					}
					final ObjectInputFilter.Status status = base.checkInput(info);
					if (status == ObjectInputFilter.Status.REJECTED && c != null) {
						// log it to see
						System.out.println("REJECTED: Class not part of the allowed classes: " + c.getName());
						Common.log("SERVER", 0, "REJECTED: Class not part of the allowed classes: " + c.getName());
					}
					return status;
				});
            } else {
                isNative = false;
                // The XML path has no magic header; any other first two bytes are taken as the
                // start of a four-byte frame length.
                din = new DataInputStream(bin);
            }
            initialized = true;
        } catch (EOFException e) {
            throw e;
        } catch (Exception e) {
            // EOFException is rethrown as is so callers can still tell a closed stream from a
            // failure. Any other problem, including a rejected header, is wrapped as an
            // IOException.
            throw new IOException("Failed to detect stream protocol: " + e.getMessage(), e);
        }
    }

    @Override
    protected Object readObjectOverride() throws IOException, ClassNotFoundException {
    	return doRead();
    }

    @Override
    public Object readUnshared() throws IOException, ClassNotFoundException {
    	// ObjectInputStream.readUnshared does not go through readObjectOverride, so it is
    	// overridden separately to take the same path as readObject.
    	return doRead();
    }

    /**
     * Unified reading logic for both readObject() and readUnshared().
     */
    private Object doRead() throws IOException, ClassNotFoundException {
        detectProtocol();
        if (isNative) {
            // Every object in the native format is read unshared, whether the caller used
            // readObject or readUnshared.
            return nativeOis.readUnshared(); // always read unshared
        } else {
			try {
				// The length is big-endian, matching the four bytes written before each frame by
				// CrushXMLObjectOutputStream.writeFramed. For example, bytes 00 00 01 2C mean a
				// 300-byte payload.
				final int len = din.readInt();
				final byte[] payload = readFrame(len);
				return XmlStreamHandler.readXMLStAX(new ByteArrayInputStream(payload));
			} catch (final EOFException | ClassNotFoundException e) {
				// End-of-stream and missing classes keep their own types, and other IOExceptions
				// pass through unchanged. Only non-IO failures from XML parsing are wrapped.
				throw e;
			} catch (final Exception e) {
				if (e instanceof IOException) {
					throw (IOException) e;
				}
                throw new IOException("XML Deserialization error: " + e.getMessage(), e);
			}
        }
    }

    /**
     * Reads a frame of the given length, growing the buffer only as the bytes
     * actually arrive on the stream.
     */
    private byte[] readFrame(int len) throws IOException {
        // A negative length cannot come from a four-byte size the writer produced and would leave
        // the loop with nothing to read, so it is rejected.
        if (len < 0) {
            throw new IOException("XML Deserialization error: invalid frame length " + len);
        }
        // Memory grows only as bytes arrive, so a large declared length alone does not allocate it
        // up front. For len 150000 the loop reads 65536, 65536, then 18928 bytes. For len 0 both
        // buffers are empty and an empty payload is returned.
        final int chunkSize = 64 * 1024;
        final ByteArrayOutputStream frame = new ByteArrayOutputStream(Math.min(len, chunkSize));
        final byte[] chunk = new byte[Math.min(len, chunkSize)];
        int remaining = len;
        while (remaining > 0) {
            final int n = Math.min(remaining, chunk.length);
            // readFully either fills n bytes or throws EOFException, so a frame cut short by a
            // closed stream never yields a partial payload.
            din.readFully(chunk, 0, n);
            frame.write(chunk, 0, n);
            remaining -= n;
        }
        return frame.toByteArray();
    }

    // --- Primitive Stream Delegation Methods ---

    @Override
    public int read() throws IOException {
        // Primitive reads also trigger detection, so calling one before any object read still
        // picks the format from the first two bytes.
        detectProtocol();
        return isNative ? nativeOis.read() : din.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        detectProtocol();
        return isNative ? nativeOis.read(b) : din.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        detectProtocol();
        return isNative ? nativeOis.read(b, off, len) : din.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        detectProtocol();
        return isNative ? nativeOis.skip(n) : din.skip(n);
    }

    @Override
    public int available() throws IOException {
        detectProtocol();
        return isNative ? nativeOis.available() : din.available();
    }

    @Override
    public void readFully(byte[] b) throws IOException {
        detectProtocol();
        if (isNative) nativeOis.readFully(b); else din.readFully(b);
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        detectProtocol();
        if (isNative) nativeOis.readFully(b, off, len); else din.readFully(b, off, len);
    }

    @Override
    public int skipBytes(int n) throws IOException {
        detectProtocol();
        return isNative ? nativeOis.skipBytes(n) : din.skipBytes(n);
    }

    @Override
    public boolean readBoolean() throws IOException {
        detectProtocol();
        return isNative ? nativeOis.readBoolean() : din.readBoolean();
    }

    @Override
    public byte readByte() throws IOException {
        detectProtocol();
        return isNative ? nativeOis.readByte() : din.readByte();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        detectProtocol();
        return isNative ? nativeOis.readUnsignedByte() : din.readUnsignedByte();
    }

    @Override
    public short readShort() throws IOException {
        detectProtocol();
        return isNative ? nativeOis.readShort() : din.readShort();
    }

    @Override
    public int readUnsignedShort() throws IOException {
        detectProtocol();
        return isNative ? nativeOis.readUnsignedShort() : din.readUnsignedShort();
    }

    @Override
    public char readChar() throws IOException {
        detectProtocol();
        return isNative ? nativeOis.readChar() : din.readChar();
    }

    @Override
    public int readInt() throws IOException {
        detectProtocol();
        return isNative ? nativeOis.readInt() : din.readInt();
    }

    @Override
    public long readLong() throws IOException {
        detectProtocol();
        return isNative ? nativeOis.readLong() : din.readLong();
    }

    @Override
    public float readFloat() throws IOException {
        detectProtocol();
        return isNative ? nativeOis.readFloat() : din.readFloat();
    }

    @Override
    public double readDouble() throws IOException {
        detectProtocol();
        return isNative ? nativeOis.readDouble() : din.readDouble();
    }

    @Override
    public String readLine() throws IOException {
        detectProtocol();
        return isNative ? nativeOis.readLine() : din.readLine();
    }

    @Override
    public String readUTF() throws IOException {
        detectProtocol();
        return isNative ? nativeOis.readUTF() : din.readUTF();
    }

    @Override
    public void close() throws IOException {
        try {
            // Nested finally blocks make each close attempt run even when an earlier close throws,
            // ending with the shared buffered stream.
            if (nativeOis != null) nativeOis.close();
        } finally {
            try {
                if (din != null) din.close();
            } finally {
                if(bin != null ) bin.close();
            }
        }
    }
}
