package com.intellij.ide.remote;

/** Why a licence ticket could not be obtained. */
public class ServiceException extends Exception {
  /**
   * Checked base of LicenseException, OfflineSession and RequestException; it carries only a
   * message.
   */
  public ServiceException(String message) {
    super(message);
  }
}
