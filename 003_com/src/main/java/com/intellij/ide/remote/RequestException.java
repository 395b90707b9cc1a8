package com.intellij.ide.remote;

/** The request for a ticket was malformed or refused. */
public class RequestException extends ServiceException {
  /**
   * A ServiceException subtype, like LicenseException and OfflineSession, so one catch takes all
   * three.
   */
  public RequestException(String message) {
    super(message);
  }
}
