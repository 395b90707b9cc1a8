package com.intellij.ide.remote;

/** The user is not signed in to the account that holds the licence. */
public class AuthSession extends ServiceException {
  public AuthSession(String message) {
    super(message);
  }
}
