/*
 * A SocketException subtype carrying only a message, so SocketException handlers catch it.
 */
package com.branevik.client;

import java.net.SocketException;

public class CertPinException extends SocketException {
   private static final long serialVersionUID = 1L;

   public CertPinException(String msg) {
      super(msg);
   }
}
