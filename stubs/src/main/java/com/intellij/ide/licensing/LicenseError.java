// Stand-in for the platform's LicenseError: a licence check that failed, with its message.
package com.intellij.ide.licensing;

public class LicenseError {
  private final String message;

  public LicenseError(String message, String details, long key) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
