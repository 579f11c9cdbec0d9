package com.branevik.utils.activation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/** A DataSource over a URL: its stream, its content type as the connection reports it, and the file part as name. */
public class URLDataSource implements DataSource {
	private final URL url;
	private URLConnection connection;

	public URLDataSource(URL url) {
		this.url = url;
	}

	public URL getURL() {
		return url;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return url.openStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		URLConnection c = url.openConnection();
		c.setDoOutput(true);
		return c.getOutputStream();
	}

	@Override
	public String getContentType() {
		String type = null;
		try {
			if (connection == null)
				connection = url.openConnection();
			type = connection.getContentType();
		} catch (IOException e) {
			// no type from the connection
		}
		return type == null ? "application/octet-stream" : type;
	}

	@Override
	public String getName() {
		return url.getFile();
	}
}
