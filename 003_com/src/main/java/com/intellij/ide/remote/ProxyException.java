package com.intellij.ide.remote;

/** A licence server proxy call that failed before it reached the server. */
public class ProxyException extends RuntimeException {
  /**
   * Unchecked, unlike ServiceException, so callers need not declare or catch it.
   */
  public ProxyException(String message) {
    super(message);
  }
}
