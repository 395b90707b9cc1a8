package com.intellij.ide.remote;

/** The licence server refused the licence. */
public class LicenseException extends ServiceException {
  /**
   * A ServiceException subtype, so a catch of ServiceException also takes this.
   */
  public LicenseException(String message) {
    super(message);
  }
}
