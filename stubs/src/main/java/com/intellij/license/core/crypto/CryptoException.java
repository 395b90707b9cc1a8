// Stand-in for the platform's licence crypto failure: a ticket that could not be decrypted or checked.
package com.intellij.license.core.crypto;

public class CryptoException extends RuntimeException {
  public CryptoException(String message) {
    super(message);
  }
}
