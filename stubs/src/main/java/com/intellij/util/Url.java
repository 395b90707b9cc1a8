// Stand-in for the platform's Url: a parsed URL (scheme, authority, path, parameters) and its external form.
package com.intellij.util;

import java.net.URI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Url {
  private final URI myUri;

  Url(@NotNull URI uri) {
    myUri = uri;
  }

  public @Nullable String getScheme() {
    return myUri.getScheme();
  }

  public @Nullable String getAuthority() {
    return myUri.getRawAuthority();
  }

  public @NotNull String getPath() {
    return myUri.getRawPath() == null ? "" : myUri.getRawPath();
  }

  public @Nullable String getParameters() {
    return myUri.getRawQuery() == null ? null : "?" + myUri.getRawQuery();
  }

  public @NotNull String toExternalForm() {
    return myUri.toString();
  }

  @Override
  public String toString() {
    return toExternalForm();
  }
}
