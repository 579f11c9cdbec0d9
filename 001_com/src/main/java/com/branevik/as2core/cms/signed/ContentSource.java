package com.branevik.as2core.cms.signed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Supplies the signed content as a stream.
 */
@FunctionalInterface
public interface ContentSource {
	InputStream open() throws IOException;
}
