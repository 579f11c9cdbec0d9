package com.branevik.utils.xml.transform;

import org.jdom2.JDOMException;

/**
 * Signals exceptions that can occur during transformation. The underlying
 * {@link javax.xml.transform.TransformerException} is kept as the cause.
 **/

public class XSLTransformException extends JDOMException {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an exception with the specified message and cause.
	 * 
	 * @param message reason of failure
	 * @param cause underlying cause of failure
	 */
	public XSLTransformException(String message, Throwable cause) {
		super(message, cause);
	}

}
