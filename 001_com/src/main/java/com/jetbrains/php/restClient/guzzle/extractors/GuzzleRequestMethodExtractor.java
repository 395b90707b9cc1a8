/*
 * Handles request($method, $uri, $options), reading the HTTP method from argument 0, the URI from
 * argument 1 and the options from argument 2. These are the method-named helpers' positions
 * shifted by one.
 */
package com.jetbrains.php.restClient.guzzle.extractors;

import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.restClient.guzzle.GuzzleRequestObligatoryParameters;
import com.jetbrains.php.restClient.guzzle.GuzzleRequestOptions;

import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@code $client->request($method, $uri, $options)} and its async form.
 */
public final class GuzzleRequestMethodExtractor extends GuzzleBaseRequestExtractor {
  @Override
  public @Nullable GuzzleRequestObligatoryParameters extractObligatoryParameters(@NotNull MethodReference methodReference) {
    String httpMethod = extractHttpMethod(methodReference.getParameter(0));
    // Without a readable HTTP method there is no result, and the URL is never read.
    if (httpMethod == null) return null;
    URL url = extractUrl(methodReference.getParameter(1), methodReference.getClassReference(), methodReference.getParameter(2));
    return url == null ? null : new GuzzleRequestObligatoryParameters(httpMethod, url);
  }

  @Override
  @Nullable GuzzleRequestOptions getRequestOptions(@NotNull MethodReference methodReference) {
    // The options come from argument 2 here, one place later than for the method-named helpers.
    return extractRequestOptions(methodReference.getParameter(2));
  }
}
