package com.intellij.ide.remote;

/** A remote service call that failed. */
public class ServiceRemoteException extends Exception {
  /**
   * Checked and unrelated to ServiceException, so a catch of one misses the other.
   */
  public ServiceRemoteException(String message) {
    super(message);
  }
}
