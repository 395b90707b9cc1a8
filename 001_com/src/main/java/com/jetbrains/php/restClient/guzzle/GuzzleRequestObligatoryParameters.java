package com.jetbrains.php.restClient.guzzle;

import java.net.URL;

import org.jetbrains.annotations.NotNull;

/**
 * What an HTTP request cannot be made without: its method and its absolute URL.
 */
public final class GuzzleRequestObligatoryParameters {
  private final String myHttpMethod;
  private final URL myUrl;

  /**
   * Both parts are required. The extractors return null rather than build this with either one
   * missing.
   */
  public GuzzleRequestObligatoryParameters(@NotNull String httpMethod, @NotNull URL url) {
    myHttpMethod = httpMethod;
    myUrl = url;
  }

  public @NotNull String getHttpMethod() {
    return myHttpMethod;
  }

  public @NotNull URL getUrl() {
    return myUrl;
  }
}
