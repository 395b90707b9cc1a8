// Stand-in for the platform's CredentialsLanguageContribution: a language's support for SDKs on a kind of remote connection (registered
// as com.intellij.remote.credentialsLanguageContribution).
package com.intellij.remote.ext;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.remote.CredentialsType;

import org.jetbrains.annotations.NotNull;

public abstract class CredentialsLanguageContribution<T> {
  public static final ExtensionPointName<CredentialsLanguageContribution> EP_NAME =
    ExtensionPointName.create("com.intellij.remote.credentialsLanguageContribution");

  @NotNull
  public abstract CredentialsType<T> getType();
}
