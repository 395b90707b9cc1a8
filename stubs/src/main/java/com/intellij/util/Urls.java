// Stand-in for the platform's Urls: parses URLs.
package com.intellij.util;

import java.net.URI;
import java.net.URISyntaxException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Urls {
  private Urls() {
  }

  /** The URL, already encoded; null when it is not a URL. */
  public static @Nullable Url parseEncoded(@NotNull String url) {
    try {
      URI uri = new URI(url);
      return uri.getScheme() == null ? null : new Url(uri);
    }
    catch (URISyntaxException e) {
      return null;
    }
  }
}
