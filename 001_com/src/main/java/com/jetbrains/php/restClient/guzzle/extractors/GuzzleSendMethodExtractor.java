package com.jetbrains.php.restClient.guzzle.extractors;

import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.restClient.guzzle.GuzzleRequestObligatoryParameters;
import com.jetbrains.php.restClient.guzzle.GuzzleRequestOptions;
import com.jetbrains.php.restClient.guzzle.RestClientRequestBuilder;

import java.net.URL;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@code $client->send($request, $options)} and its async form, where the request is a
 * {@code new Request($method, $uri, $headers, $body)} of Guzzle's PSR-7 implementation.
 */
public final class GuzzleSendMethodExtractor extends GuzzleBaseRequestExtractor {
  /**
   * The constructor of Guzzle's PSR-7 Request, as a class FQN with the member after a dot.
   */
  private static final String GUZZLE_REQUEST_CONSTRUCTOR_FQN = "\\GuzzleHttp\\Psr7\\Request.__construct";

  @Override
  public @Nullable GuzzleRequestObligatoryParameters extractObligatoryParameters(@NotNull MethodReference methodReference) {
    // Argument 0 of send must trace back to a new Request(...); a request from anywhere else gives
    // null.
    NewExpression request = findInitialisationExpression(methodReference.getParameter(0), GUZZLE_REQUEST_CONSTRUCTOR_FQN);
    if (request == null) return null;
    String httpMethod = extractHttpMethod(request.getParameter(0));
    if (httpMethod == null) return null;
    // The URI comes from the Request. The client and the send options, argument 1, come from the
    // send call.
    URL url = extractUrl(request.getParameter(1), methodReference.getClassReference(), methodReference.getParameter(1));
    return url == null ? null : new GuzzleRequestObligatoryParameters(httpMethod, url);
  }

  /**
   * The send options, over the request's own headers and body: a header of the options replaces the request's of
   * that name, and the options' body the request's.
   */
  @Override
  @Nullable GuzzleRequestOptions getRequestOptions(@NotNull MethodReference methodReference) {
    GuzzleRequestOptions options = extractRequestOptions(methodReference.getParameter(1));
    NewExpression request = findInitialisationExpression(methodReference.getParameter(0), GUZZLE_REQUEST_CONSTRUCTOR_FQN);
    // With no traceable Request, only the send options count.
    if (request == null) return options;
    GuzzleRequestOptions requestOptions =
      new GuzzleRequestOptions(null, extractHeaders(request.getParameter(2)), Collections.emptyList(), getContent(request.getParameter(3)), null);
    // Without send options, the Request's own headers and body are the whole result.
    if (options == null) return requestOptions;
    GuzzleRequestOptions.HeadersOptions headers =
      new GuzzleRequestOptions.HeadersOptions(RestClientRequestBuilder.mergeHeaders(options, requestOptions), false);
    String body = options.getBody() != null ? options.getBody() : requestOptions.getBody();
    // Auth, query and json come only from the send options.
    return new GuzzleRequestOptions(options.getAuthOptions(), headers, options.getQuery(), body, options.getJsonBody());
  }
}
