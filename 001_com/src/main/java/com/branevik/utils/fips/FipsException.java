package com.branevik.utils.fips;

/** a refusal of FIPS mode, or a failure of the FIPS module. */
public class FipsException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public FipsException(String message) {
    super(message);
  }

  public FipsException(String message, Throwable cause) {
    super(message, cause);
  }
}
