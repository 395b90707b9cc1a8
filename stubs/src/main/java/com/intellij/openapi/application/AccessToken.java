// Stand-in for the platform's AccessToken: something held for a block and given back when it closes.
package com.intellij.openapi.application;

public abstract class AccessToken implements AutoCloseable {
  public static final AccessToken EMPTY_ACCESS_TOKEN = new AccessToken() {
    @Override
    public void finish() {
    }
  };

  @Override
  public final void close() {
    finish();
  }

  public abstract void finish();
}
