package com.intellij.ide.remote;

/** The licence server could not be reached. */
public class OfflineSession extends ServiceException {
  /**
   * A ServiceException subtype, so it is checked and must be declared or caught.
   */
  public OfflineSession(String message) {
    super(message);
  }
}
