// Stand-in for the platform's asset crypto failure: an asset that could not be decrypted or checked.
package com.intellij.assets.util.errors;

public class CryptoException extends RuntimeException {
  public CryptoException(String message) {
    super(message);
  }
}
