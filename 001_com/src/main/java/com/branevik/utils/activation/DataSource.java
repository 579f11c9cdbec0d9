/*
 * Gives access to content as input and output streams, together with its MIME type and name.
 */
package com.branevik.utils.activation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface DataSource {
	public InputStream getInputStream() throws IOException;

	public OutputStream getOutputStream() throws IOException;

	public String getContentType();

	public String getName();
}
