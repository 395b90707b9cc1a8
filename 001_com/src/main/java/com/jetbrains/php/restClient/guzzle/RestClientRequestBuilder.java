/*
 * Turns the data taken from a Guzzle call into a RestClientRequest: method, URL base and path,
 * auth, query parameters, headers and body. Each piece has two optional sources, per-call request
 * options and client-level options, and the request options win. mergeOption handles single
 * values, mergeHeaders combines header maps, and mergeQuery chooses one whole query list. Every
 * member is a static helper, and the class holds no state.
 */
package com.jetbrains.php.restClient.guzzle;

import com.intellij.httpClient.execution.RestClientRequest;
import com.intellij.httpClient.execution.auth.HttpClientAuthData;
import com.intellij.httpClient.execution.auth.HttpRequestAuthCredentials;
import com.intellij.httpClient.execution.auth.HttpRequestAuthScope;
import com.intellij.openapi.util.Pair;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RestClientRequestBuilder {
  private RestClientRequestBuilder() {

  }

  public static @NotNull RestClientRequest build(@NotNull GuzzleRequestObligatoryParameters obligatoryParameters,
                                                 @Nullable GuzzleRequestOptions requestOptions,
                                                 @Nullable GuzzleRequestOptions clientOptions) {
    URL url = obligatoryParameters.getUrl();
    String urlBase = getUrlBase(url);
    String path = url.getPath();
    HttpClientAuthData authData = null;

    // Auth comes from the request options if they set it; the client options are used only when
    // the request auth is null.
    GuzzleRequestOptions.AuthOptions authOptions = mergeOption(requestOptions, clientOptions, GuzzleRequestOptions::getAuthOptions);
    if (authOptions != null) {
      HttpRequestAuthScope authScope = new HttpRequestAuthScope(authOptions.getScheme());
      HttpRequestAuthCredentials credentials = new HttpRequestAuthCredentials.UsernamePassword(authOptions.getUser(), authOptions.getPassword());
      authData = new HttpClientAuthData(authScope, credentials);
    }

    // The URL's own query and the options query are never combined. A non-empty options list
    // replaces the URL pairs entirely.
    List<Pair.NonNull<String, String>> query = parseQueryString(url.getQuery());
    List<Pair.NonNull<String, String>> optionsQuery = mergeQuery(requestOptions, clientOptions);
    // use query that comes with options if it is not empty -- because it overrides any original query string
    if (!optionsQuery.isEmpty()) {
      query = optionsQuery;
    }

    // A linked MultiMap keeps insertion order, so toRestClientHeaders emits headers in merge
    // order.
    MultiMap<String, String> headers = MultiMap.createLinked();
    headers.putAllValues(mergeHeaders(requestOptions, clientOptions));

    String body;
    String optionsJsonBody = mergeOption(requestOptions, clientOptions, GuzzleRequestOptions::getJsonBody);

    // A JSON body takes priority over a plain body, even when the JSON comes from client options
    // and the plain body from request options.
    if (optionsJsonBody != null) {
      body = optionsJsonBody;
      // if there is not current content-type we set json as content type
      if (!headers.containsKey("Content-Type")) {
        headers.put("Content-Type", Collections.singletonList("application/json"));
      }
    }
    else {
      body = mergeOption(requestOptions, clientOptions, GuzzleRequestOptions::getBody);
    }

    RestClientRequest request = new RestClientRequest();
    request.httpMethod = obligatoryParameters.getHttpMethod();
    request.urlBase = urlBase;
    request.urlPath = path;
    request.parameters = ContainerUtil.map(query, pair -> new RestClientRequest.KeyValuePair(pair.first, pair.second));
    // Parameters are enabled only when at least one pair survived parsing or merging.
    request.parametersEnabled = !query.isEmpty();
    request.authData = authData;
    request.headers = toRestClientHeaders(headers);
    request.textToSend = body;
    // An empty string still counts as a body to send; only null turns this off.
    request.haveTextToSend = body != null;

    return request;
  }

  /**
   * Returns the request value if it is non-null, otherwise the client value, and null when both
   * option objects are absent. Example: the request sets no auth and the client sets auth A, so
   * the result is A.
   */
  private static @Nullable <T> T mergeOption(@Nullable GuzzleRequestOptions requestOptions,
                                             @Nullable GuzzleRequestOptions clientOptions,
                                             @NotNull Function<GuzzleRequestOptions, T> getter) {
    if (requestOptions == null && clientOptions == null) {
      return null;
    }
    else if (requestOptions == null) {
      return getter.fun(clientOptions);
    }
    else if (clientOptions == null) {
      return getter.fun(requestOptions);
    }
    else {
      T requestOption = getter.fun(requestOptions);
      return requestOption != null? requestOption : getter.fun(clientOptions);
    }
  }

  /**
   * When both sources have headers, client headers are copied first, unless the request disables
   * the defaults. Then each request key replaces the client values for that key. Example: client
   * {Accept:[json], X:[1]} and request {X:[2]} give {Accept:[json], X:[2]}.
   */
  public static @NotNull MultiMap<String, String> mergeHeaders(@Nullable GuzzleRequestOptions requestOptions,
                                                                @Nullable GuzzleRequestOptions clientOptions) {
    if (requestOptions == null && clientOptions == null) {
      return MultiMap.empty();
    }
    else if (requestOptions == null) {
      return clientOptions.getHeaders().getHeaders();
    }
    else if (clientOptions == null) {
      return requestOptions.getHeaders().getHeaders();
    }
    else {
      GuzzleRequestOptions.HeadersOptions clientHeaders = clientOptions.getHeaders();
      GuzzleRequestOptions.HeadersOptions requestHeaders = requestOptions.getHeaders();

      // This is an identity check against the shared EMPTY instance, not a check on content, so a
      // request's own empty header set still goes to the merge branch.
      if (requestHeaders == GuzzleRequestOptions.HeadersOptions.EMPTY) {
        return clientHeaders.getHeaders();
      }
      else if (clientHeaders == GuzzleRequestOptions.HeadersOptions.EMPTY) {
        return requestHeaders.getHeaders();
      }
      else {
        MultiMap<String, String> headers = MultiMap.createLinked();
        if (!requestHeaders.isDefaultDisabled()) {
          headers.putAllValues(clientHeaders.getHeaders());
        }
        for (Map.Entry<String, Collection<String>> entry : requestHeaders.getHeaders().entrySet()) {
          headers.put(entry.getKey(), entry.getValue());
        }
        return headers;
      }
    }
  }

  /**
   * Each value becomes its own pair, so a key holding two values yields two headers with the same
   * name.
   */
  private static @NotNull List<RestClientRequest.KeyValuePair> toRestClientHeaders(@NotNull MultiMap<String, String> optionsHeaders) {
    List<RestClientRequest.KeyValuePair> headers = new ArrayList<>();
    for (Map.Entry<String, Collection<String>> entry : optionsHeaders.entrySet()) {
      for (String value : entry.getValue()) {
        headers.add(new RestClientRequest.KeyValuePair(entry.getKey(), value));
      }
    }
    return headers;
  }

  /**
   * The request query, if non-empty, replaces the client query as a whole. Keys are never merged
   * one by one.
   */
  private static @NotNull List<Pair.NonNull<String, String>> mergeQuery(@Nullable GuzzleRequestOptions requestOptions, @Nullable GuzzleRequestOptions clientOptions) {
    if (requestOptions == null && clientOptions == null) {
      return Collections.emptyList();
    }
    else if (requestOptions == null) {
      return clientOptions.getQuery();
    }
    else if (clientOptions == null) {
      return requestOptions.getQuery();
    }
    else {
      List<Pair.NonNull<String, String>> optionsQuery = clientOptions.getQuery();
      if (!requestOptions.getQuery().isEmpty()) {
        optionsQuery = requestOptions.getQuery();
      }
      return optionsQuery;
    }
  }

  private static @NotNull String getUrlBase(@NotNull URL url) {
    String urlBase = url.getProtocol() + "://" + url.getHost();
    int port = url.getPort();
    if (port != -1) {
      urlBase += ":" + port;
    }
    return urlBase;
  }

  /**
   * Pairs are split on "&" and "=" with no URL decoding. "k=" splits to ["k"] and "a=b=c" to three
   * parts, so both are dropped, while "=v" is kept with an empty key. For example,
   * "gg&ff=yy&a=b=c" yields [ff=yy].
   */
  public static @NotNull List<Pair.NonNull<String, String>> parseQueryString(@Nullable String value) {
    if (value == null) return Collections.emptyList();
    List<Pair.NonNull<String, String>> query = new ArrayList<>();
    String[] queryParams = value.split("&");
    for (String param : queryParams) {
      String[] values = param.split("=");
      // we add only well-formed key=value parameters (for example 'gg' in 'gg&ff=yy' is ignored)
      if (values.length == 2) {
        query.add(Pair.createNonNull(values[0], values[1]));
      }
    }
    return query;
  }
}
