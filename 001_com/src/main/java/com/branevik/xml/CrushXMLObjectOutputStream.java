/*
 * Writes objects either as standard Java serialization or as length-prefixed XML frames, chosen
 * when the instance is created from a system property. In XML mode each object is rendered to
 * memory by XmlStreamHandler. It is then written as a four-byte big-endian length plus the XML
 * bytes, which is the frame CrushXMLObjectInputStream reads back. Primitive writes, flush, reset
 * and close go either to an inner ObjectOutputStream or straight to the buffered target.
 */
package com.branevik.xml;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class CrushXMLObjectOutputStream extends ObjectOutputStream {
    private final OutputStream out;
    /**
     * Read when the instance is created, so changing the property affects only streams made
     * afterwards. Any value other than exactly "true" keeps Java serialization.
     */
    private final boolean useXml = System.getProperty("branevik.jobs_object_stream_xml_serialization", "false")
			.equals("true");
    private final ObjectOutputStream obj_stream;
    private static final String DEFAULT_ROOT = "object";

    /**
     * The implicit no-argument super constructor makes writeObject call writeObjectOverride, which
     * is how this class intercepts object writes.
     */
    public CrushXMLObjectOutputStream(OutputStream out) throws IOException, SecurityException {
		if (useXml) {
			this.out = (out instanceof BufferedOutputStream) ? out : new BufferedOutputStream(out);
			this.obj_stream = null;
		} else {
			this.out = out;
			// In native mode the inner stream writes its serialization header into a 64 KB buffer
			// at construction. The out field is kept but not written to by later calls.
			this.obj_stream = new ObjectOutputStream(new BufferedOutputStream(out, 65536));
		}
    }

    @Override
    protected void writeObjectOverride(Object obj) throws IOException {
		if (!useXml) {
			obj_stream.writeObject(obj);
			return;
		}
        // Callers may use either writeObject or writeUnshared,
		// so both are intercepted.
		writeFramed(obj, DEFAULT_ROOT);
    }

    @Override
    public void writeUnshared(Object obj) throws IOException {
         if (!useXml) {
			obj_stream.writeUnshared(obj);
			return;
		 }
		 writeFramed(obj, DEFAULT_ROOT);
    }

    /**
     * The root tag is used only in XML mode; in native mode it is ignored and the object is
     * serialized normally.
     */
    public void writeObject(Object obj, String xmlRootTag) throws Exception {
		if (!useXml) {
			obj_stream.writeObject(obj);
			return;
		}
        writeFramed(obj, xmlRootTag);
    }

    private void writeFramed(Object obj, String root) throws IOException {
		try {
			// The XML is built in memory first because its byte length must be known before the
			// four-byte prefix is written.
			final java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream(512);
			XmlStreamHandler.writeXMLObject(baos, obj, root);
			final int len = baos.size();
			// Writes the length most significant byte first, the same order
			// DataInputStream.readInt expects on the reading side.
			out.write((len >>> 24) & 0xFF);
			out.write((len >>> 16) & 0xFF);
			out.write((len >>> 8) & 0xFF);
			out.write((len) & 0xFF);
			baos.writeTo(out);
			// Flushing after each frame pushes it through the buffer so the reader can parse it
			// without waiting for later writes.
			out.flush();
		} catch (final IOException e) {
			throw e;
		} catch (final Exception e) {
			throw new IOException("XML Serialization error: " + e.getMessage(), e);
		}
    }

    // --- Primitive Stream Delegation Methods ---

    @Override public void reset() throws IOException {
		// In XML mode reset does nothing; only the native stream has a reference table to clear.
		if (!useXml) {
			obj_stream.reset();
			return;
		}
		// NOOP
    }
    @Override public void write(int b) throws IOException {
		if (!useXml) {
			obj_stream.write(b);
			return;
		}
        out.write(b);
    }
    @Override public void write(byte[] b) throws IOException {
		if (!useXml) {
			obj_stream.write(b);
			return;
		}
        out.write(b);
    }
    @Override public void write(byte[] b, int off, int len) throws IOException {
		if (!useXml) {
			obj_stream.write(b, off, len);
			return;
		}
        out.write(b, off, len);
    }
    @Override public void flush() throws IOException {
		if (!useXml) {
			obj_stream.flush();
			return;
		}
        out.flush();
    }

    @Override
    public void close() throws IOException {
		// Closing the inner ObjectOutputStream also closes the buffer and the target stream it
		// wraps.
		if (!useXml) {
			obj_stream.close();
			return;
		}
        if (out != null) out.close();
    }
}
