package com.branevik.utils.activation;

import com.branevik.utils.mail.Message;
import com.branevik.utils.mail.MessagingException;
import com.branevik.utils.mail.Multipart;
import com.branevik.utils.mail.Session;
import com.branevik.utils.mail.internet.ContentType;
import com.branevik.utils.mail.internet.MimeMessage;
import com.branevik.utils.mail.internet.MimeMultipart;
import com.branevik.utils.mail.internet.MimeUtility;
import com.branevik.utils.mail.internet.ParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Properties;

public class DataHandler {
	private final DataSource dataSource;

	private final Object object;

	private final String objectMimeType;

	private DataSource objectSource;

	/**
	 * DataHandler from a DataSource
	 */
	public DataHandler(DataSource ds) {
		dataSource = ds;
		object = null;
		objectMimeType = null;
	}

	/**
	 * DataHandler from an Object and MIME type
	 */
	public DataHandler(Object obj, String mimeType) {
		dataSource = null;
		object = obj;
		objectMimeType = mimeType;
	}

	/**
	 * DataHandler from a URL
	 */
	public DataHandler(URL url) {
		this(new URLDataSource(url));
	}

	/** Get DataSource */
	public DataSource getDataSource() {
		if (dataSource != null)
			return dataSource;

		if (objectSource == null)
			objectSource = new ObjectSource();

		return objectSource;
	}

	/** Get name from DataSource */
	public String getName() {
		return (dataSource != null) ? dataSource.getName() : null;
	}

	/**
	 * Get MIME type from DataSource or original
	 */
	public String getContentType() {
		return (dataSource != null) ? dataSource.getContentType()
				: objectMimeType;
	}

	/** Get InputStream from DataSource or object, or throw. */
	public InputStream getInputStream() throws IOException {
		if (dataSource != null)
			return dataSource.getInputStream();

		// else convert the object to byte[]; writeObject also writes a byte[] or String of any type
		if (handler(objectMimeType) == NONE && !(object instanceof byte[]) && !(object instanceof String))
			throw new UnsupportedDataTypeException("no object DCH for MIME type "
					+ baseType(objectMimeType));

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		writeObject(bos);
		return new ByteArrayInputStream(bos.toByteArray());
	}

	/**
	 * Write DataHandler object to OutputStream.
	 */
	public void writeTo(OutputStream os) throws IOException {
		// write the object if there is no DataSource, else copy the DataSource
		if (dataSource == null) {
			writeObject(os);
		} else {
			// dataSource
			InputStream is = dataSource.getInputStream();
			try {
				byte[] data = new byte[8192];
				int n;

				while ((n = is.read(data)) > 0)
					os.write(data, 0, n);
			} finally {
				is.close();
			}
		}
	}

	/** Get OutputStream from DataSource or null. */
	public OutputStream getOutputStream() throws IOException {
		return (dataSource != null) ? dataSource.getOutputStream() : null;
	}

	/**
	 * Get Object from DataSource or object.
	 * <p>
	 * Without a DataSource the original object is returned. Otherwise, for
	 * "text/plain", "text/html" and "text/xml" the text is read and returned
	 * as a String, for "multipart/*" a MimeMultipart is returned, for
	 * "message/rfc822" a MimeMessage is created, and for anything else the
	 * DataSource's InputStream is returned.
	 */
	public Object getContent() throws IOException {
		if (dataSource == null)
			return object;

		String type = dataSource.getContentType();
		int kind = handler(type);

		if (kind == TEXT) {
			String charset = textCharset(type);
			InputStream is = dataSource.getInputStream();

			try {
				Reader r = new InputStreamReader(is, charset);
				StringBuilder sb = new StringBuilder();
				char[] c = new char[8192];
				int n;

				while ((n = r.read(c)) > 0)
					sb.append(c, 0, n);

				return sb.toString();
			} finally {
				is.close();
			}
		}

		if (kind == MULTIPART) {
			try {
				return new MimeMultipart(dataSource);
			} catch (MessagingException e) {
				IOException io = new IOException(
						"Exception while constructing MimeMultipart");
				io.initCause(e);
				throw io;
			}
		}

		if (kind == MESSAGE) {
			try {
				return createMessage(dataSource.getInputStream());
			} catch (MessagingException e) {
				IOException io = new IOException(
						"Exception creating MimeMessage in message/rfc822 DataContentHandler: "
								+ e.toString());
				io.initCause(e);
				throw io;
			}
		}

		// else
		return dataSource.getInputStream();
	}

	/** Create a MimeMessage from InputStream. */
	protected Message createMessage(InputStream is) throws MessagingException {
		return new MimeMessage(Session.getDefaultInstance(new Properties(),
				null), is);
	}

	// Return baseType, but fallback to full type if baseType is null
	private static String baseType(String type) {
		String base = mimeBaseType(type);
		return (base != null) ? base : type;
	}

	// Return null if error
	// assume normal content-type syntax, return lower-case base MIME type
	private static String mimeBaseType(String s) {
		int slash = s.indexOf('/');
		int semi = s.indexOf(';');

		// must have type and subtype
		if (slash < 0 || (semi >= 0 && semi < slash))
			return null;

		String primary = s.substring(0, slash).trim().toLowerCase(Locale.ROOT);
		String sub = ((semi < 0) ? s.substring(slash + 1) : s.substring(
				slash + 1, semi)).trim().toLowerCase(Locale.ROOT);

		if (!(token(primary) && token(sub)))
			return null;

		if (semi >= 0 && !parameters(s, semi))
			return null;

		return primary + '/' + sub;
	}

	// MIME tspecials, which may not appear in a token
	static private final String TSPECIALS = "()<>@,;:/[]?=\\\"";

	// return true if printable and not separator char
	static private boolean tokenChar(char c) {
		return (c > 32 && c < 127 && TSPECIALS.indexOf(c) < 0);
	}

	// return true if MIME token
	static private boolean token(String s) {
		if (s.length() == 0)
			return false;

		for (int x = 0; x < s.length(); x++) {
			if (!tokenChar(s.charAt(x)))
				return false;
		}

		return true;
	}

	// return position of next char not whitespace
	static private int skipWhite(String s, int i) {
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;

		return i;
	}

	// We merely verify that there are 0+ *(;att="value")
	// return true if the parameters are well formed
	static private boolean parameters(String s, int i) {
		int n = s.length();

		while (true) {
			i = skipWhite(s, i);
			if (i >= n)
				break;
			if (s.charAt(i) != ';')
				return false;

			i = skipWhite(s, i + 1);
			if (i >= n)
				break;

			// skip the attribute name
			while (i < n && tokenChar(s.charAt(i)))
				i++;

			// must have '='
			i = skipWhite(s, i);
			if (i >= n || s.charAt(i) != '=')
				return false;

			// must have value
			i = skipWhite(s, i + 1);
			if (i >= n)
				return false;

			if (s.charAt(i) == '"') {
				// value is quoted
				i++;

				for (; i < n && (s.charAt(i) != '"'); i++) {
					if (s.charAt(i) == '\\')
						i++;
				}

				if (i >= n)
					return false;

				i++;
			} else {
				// value is not quoted
				int start = i;

				while (i < n && tokenChar(s.charAt(i)))
					i++;

				if (i == start)
					return false; // zero-length
			}
		}

		return true;
	}

	private static final int NONE = 0;

	private static final int TEXT = 1;

	private static final int MULTIPART = 2;

	private static final int MESSAGE = 3;

	private static int handler(String type) {
		if (type == null)
			return NONE;

		String base = mimeBaseType(type);
		if (base == null) {
			// treat as MULTIPART if and only if the primary type is "multipart"
			int slash = type.indexOf('/');
			return (slash >= 0)
					&& type.substring(0, slash).toLowerCase(Locale.ROOT)
							.equals("multipart") ? MULTIPART : NONE;
		}
		if (base.equals("text/plain") || base.equals("text/html")
				|| base.equals("text/xml")) {
			return TEXT;
		}
		if (base.startsWith("multipart/")) { // assume a multibody subtype
			return MULTIPART;
		}
		if (base.equals("message/rfc822")) {
			return MESSAGE;
		}
		return NONE;
	}

	private static String textCharset(String type) {
		try {
			String charset = new ContentType(type).getParameter("charset");
			return MimeUtility.javaCharset(charset == null ? "us-ascii"
					: charset);
		} catch (ParseException e) {
			return MimeUtility.javaCharset("us-ascii");
		}
	}

	private static String charset(String type) {
		String charset = null;

		try {
			charset = new ContentType(type).getParameter("charset");
		} catch (ParseException e) {
			/* throw it away */
		}

		if (charset == null)
			charset = "us-ascii";

		return MimeUtility.javaCharset(charset);
	}

	private void writeObject(OutputStream os) throws IOException {
		int kind = handler(objectMimeType);

		if (kind == TEXT) {
			if (!(object instanceof String))
				throw new IOException(
						"\""
								+ baseType(objectMimeType)
								+ "\" DataContentHandler requires String object, "
								+ "was given object of type "
								+ ((object == null) ? "null" : object.getClass()
										.toString()));

			String charset = charset(objectMimeType);
			Writer w;

			try {
				w = new OutputStreamWriter(new NoClose(os), Charset
						.forName(charset));
			} catch (IllegalArgumentException e) {
				throw new UnsupportedEncodingException(charset);
			}

			w.write((String) object);
			w.close();
			return;
		}

		// MimeMultipart, MimeMessage cases...
		if (kind == MULTIPART && object instanceof Multipart) {
			try {
				((Multipart) object).writeTo(os);
			} catch (MessagingException e) {
				IOException io = new IOException("Exception writing Multipart");
				io.initCause(e);
				throw io;
			}
			return;
		}

		if (kind == MESSAGE) {
			if (!(object instanceof Message))
				throw new IOException(
						"\"message/rfc822\" DataContentHandler "
								+ "requires Message object, was given object of type "
								+ ((object == null) ? "null" : object.getClass()
										.toString()));

			try {
				((Message) object).writeTo(os);
			} catch (MessagingException e) {
				IOException io = new IOException("Exception writing message");
				io.initCause(e);
				throw io;
			}
			return;
		}

		if (object instanceof byte[]) {
			os.write((byte[]) object);
		} else if (object instanceof String) {
			Writer w = new OutputStreamWriter(new NoClose(os), Charset
					.defaultCharset());
			w.write((String) object);
			w.flush(); // flush but don't close
		} else {
			throw new UnsupportedDataTypeException(
					"no object DCH for MIME type " + objectMimeType);
		}
	}

	private final static class NoClose extends FilterOutputStream {
		NoClose(OutputStream out) {
			super(out);
		}

		// write the whole array at once instead of byte by byte
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
		}

		// flush but don't close the underlying stream
		@Override
		public void close() throws IOException {
			flush();
		}
	}

	private final class ObjectSource implements DataSource {
		@Override
		public InputStream getInputStream() throws IOException {
			return DataHandler.this.getInputStream();
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			return null;
		}

		@Override
		public String getContentType() {
			return objectMimeType;
		}

		@Override
		public String getName() {
			return null;
		}
	}
}
