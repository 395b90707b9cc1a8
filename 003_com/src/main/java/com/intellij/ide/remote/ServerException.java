package com.intellij.ide.remote;

/** A licence server that answered with an error. */
public class ServerException extends Exception {
  /**
   * Extends Exception directly, not ServiceException, so a ServiceException catch misses it.
   */
  public ServerException(String message) {
    super(message);
  }
}
