package com.intellij.transport.core.keys;

/** A key or signature operation of the transport that failed. */
public class CryptoException extends RuntimeException {
  /**
   * Unchecked, so key and signature failures need no throws clause.
   */
  public CryptoException(String message) {
    super(message);
  }
}
