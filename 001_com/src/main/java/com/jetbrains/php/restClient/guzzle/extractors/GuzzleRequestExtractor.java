package com.jetbrains.php.restClient.guzzle.extractors;

import com.intellij.httpClient.execution.RestClientRequest;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.restClient.guzzle.GuzzleRequestObligatoryParameters;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the HTTP request a kind of Guzzle call makes from its arguments, the request and the client it is made with.
 */
public interface GuzzleRequestExtractor {
  /** The request's method and URL, or null where the call's text does not tell them. */
  @Nullable GuzzleRequestObligatoryParameters extractObligatoryParameters(@NotNull MethodReference methodReference);

  /**
   * The request to run for the call, or null when it cannot be made from what the call's text
   * shows.
   */
  @Nullable RestClientRequest extractRequest(@NotNull MethodReference methodReference);
}
