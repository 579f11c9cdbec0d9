package com.branevik.utils.compress.archivers.sevenz;

import java.io.IOException;

/** Thrown when an encrypted 7z entry is read without a password. */
public class PasswordRequiredException extends IOException {
  private static final long serialVersionUID = 1;

  public PasswordRequiredException() {
    super("the 7z archive is encrypted; a password is required");
  }
}
