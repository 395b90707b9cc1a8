// Stand-in for the licensing client's failure: a licence server call that did not succeed.
package com.intellij.licensing.client.core;

public class ClientException extends RuntimeException {
  public ClientException(String message) {
    super(message);
  }
}
