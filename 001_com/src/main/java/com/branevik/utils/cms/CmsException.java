package com.branevik.utils.cms;

import java.io.IOException;

/** A CMS message that cannot be read or written. */
public class CmsException extends IOException {
	private static final long serialVersionUID = 1L;

	public CmsException(String message) {
		super(message);
	}

	public CmsException(String message, Throwable cause) {
		super(message, cause);
	}
}
