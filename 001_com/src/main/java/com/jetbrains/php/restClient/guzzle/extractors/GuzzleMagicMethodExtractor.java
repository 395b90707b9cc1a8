/*
 * Handles the helpers named after an HTTP method. Their method is fixed when the extractor is
 * made, not read from the call. Argument 0 gives the URI and argument 1 the options, and both are
 * passed to the helpers of the base class.
 */
package com.jetbrains.php.restClient.guzzle.extractors;

import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.restClient.guzzle.GuzzleRequestObligatoryParameters;
import com.jetbrains.php.restClient.guzzle.GuzzleRequestOptions;

import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@code $client->get($uri, $options)} and the other helpers named after their HTTP method, sync and async.
 */
public final class GuzzleMagicMethodExtractor extends GuzzleBaseRequestExtractor {
  /**
   * This is the HTTP method every matched call gets, whatever its arguments.
   */
  private final String myHttpMethod;

  public GuzzleMagicMethodExtractor(@NotNull String httpMethod) {
    myHttpMethod = httpMethod;
  }

  @Override
  public @Nullable GuzzleRequestObligatoryParameters extractObligatoryParameters(@NotNull MethodReference methodReference) {
    // The client reference and the options argument go along with the URI argument for the base
    // helper to build the URL from. A null URL means no result.
    URL url = extractUrl(methodReference.getParameter(0), methodReference.getClassReference(), methodReference.getParameter(1));
    return url == null ? null : new GuzzleRequestObligatoryParameters(myHttpMethod, url);
  }

  @Override
  @Nullable GuzzleRequestOptions getRequestOptions(@NotNull MethodReference methodReference) {
    return extractRequestOptions(methodReference.getParameter(1));
  }
}
