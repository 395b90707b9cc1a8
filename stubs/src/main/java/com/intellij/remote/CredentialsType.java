// Stand-in for the platform's CredentialsType: a kind of remote connection (SSH, Docker …), known by its credentials key.
package com.intellij.remote;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.Key;

import org.jetbrains.annotations.NotNull;

public abstract class CredentialsType<T> {
  public static final ExtensionPointName<CredentialsType<?>> EP_NAME = ExtensionPointName.create("com.intellij.remote.credentialsType");

  private final Key<T> myCredentialsKey;

  protected CredentialsType(@NotNull Key<T> credentialsKey) {
    myCredentialsKey = credentialsKey;
  }

  /** The kind's name as shown to the user, e.g. "SSH Credentials". */
  public abstract @NotNull String getName();

  @NotNull
  public Key<T> getCredentialsKey() {
    return myCredentialsKey;
  }
}
