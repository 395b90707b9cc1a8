// Stand-in for the platform's crypto failure: a key or signature operation that did not succeed.
package com.intellij.security.crypto.errors;

public class CryptoException extends RuntimeException {
  public CryptoException(String message) {
    super(message);
  }
}
