/*
 * Maps Guzzle PHP method calls to the extractor that can read an HTTP request from them. A fixed,
 * ordered list pairs each GuzzleCallMatcher, built from a class name and method names, with an
 * extractor. findRequestExtractor scans the list in order and returns the extractor of the first
 * matcher that accepts the call.
 */
package com.jetbrains.php.restClient.guzzle;

import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.restClient.guzzle.extractors.GuzzleMagicMethodExtractor;
import com.jetbrains.php.restClient.guzzle.extractors.GuzzleRequestExtractor;
import com.jetbrains.php.restClient.guzzle.extractors.GuzzleRequestMethodExtractor;
import com.jetbrains.php.restClient.guzzle.extractors.GuzzleSendMethodExtractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class GuzzleRequestMatchers {
  /**
   * Fully qualified PHP names with a leading backslash, passed to the matchers as class names.
   */
  private static final String GUZZLE_HTTP_CLIENT_TRAIT = "\\GuzzleHttp\\ClientTrait";
  private static final String GUZZLE_HTTP_CLIENT = "\\GuzzleHttp\\Client";
  private static final String GUZZLE_HTTP_CLIENT_INTERFACE = "\\GuzzleHttp\\ClientInterface";

  /**
   * Built once during class initialisation and only read afterwards.
   */
  private static final List<GuzzleCallMapper> CALL_MAPPERS = createCallMappers();

  /**
   * One extractor instance is shared by the Client and ClientInterface entries for request and
   * send. Because the first match wins, earlier entries take precedence.
   */
  private static @NotNull List<GuzzleCallMapper> createCallMappers() {
    List<GuzzleCallMapper> mappers = new ArrayList<>();
    GuzzleRequestMethodExtractor requestMethodExtractor = new GuzzleRequestMethodExtractor();
    mappers.add(mapper(requestMethodExtractor, GUZZLE_HTTP_CLIENT, "request", "requestAsync"));
    mappers.add(mapper(requestMethodExtractor, GUZZLE_HTTP_CLIENT_INTERFACE, "request", "requestAsync"));
    GuzzleSendMethodExtractor sendMethodExtractor = new GuzzleSendMethodExtractor();
    mappers.add(mapper(sendMethodExtractor, GUZZLE_HTTP_CLIENT, "send", "sendAsync"));
    mappers.add(mapper(sendMethodExtractor, GUZZLE_HTTP_CLIENT_INTERFACE, "send", "sendAsync"));
    mappers.addAll(createMagicMethodMappers(GUZZLE_HTTP_CLIENT_TRAIT));
    mappers.addAll(createMagicMethodMappers(GUZZLE_HTTP_CLIENT));

    return mappers;
  }

  /**
   * Each HTTP verb gets its own extractor carrying a fixed method string, and the sync and Async
   * method names share it. Example: "postAsync" on the client maps to the extractor built with
   * "POST".
   */
  private static @NotNull List<GuzzleCallMapper> createMagicMethodMappers(@NotNull String client) {
    return Arrays.asList(mapper(new GuzzleMagicMethodExtractor("GET"), client, "get", "getAsync"),
                         mapper(new GuzzleMagicMethodExtractor("HEAD"), client, "head", "headAsync"),
                         mapper(new GuzzleMagicMethodExtractor("POST"), client, "post", "postAsync"),
                         mapper(new GuzzleMagicMethodExtractor("PUT"), client, "put", "putAsync"),
                         mapper(new GuzzleMagicMethodExtractor("DELETE"), client, "delete", "deleteAsync"),
                         mapper(new GuzzleMagicMethodExtractor("PATCH"), client, "patch", "patchAsync"));
  }

  /**
   * Returns null when no mapper accepts the call; the reference itself is handed to each matcher
   * as is.
   */
  public static @Nullable GuzzleRequestExtractor findRequestExtractor(@Nullable MethodReference methodReference) {
    for (GuzzleCallMapper mapper : CALL_MAPPERS) {
      if (mapper.myMatcher.matches(methodReference)) {
        return mapper.myExtractor;
      }
    }
    return null;
  }

  private static GuzzleCallMapper mapper(@NotNull GuzzleRequestExtractor extractor, @NotNull String className, String... methodNames) {
    return new GuzzleCallMapper(new GuzzleCallMatcher(className, methodNames), extractor);
  }

  /**
   * Immutable pair of a matcher and the extractor used when that matcher accepts a call.
   */
  private static final class GuzzleCallMapper {
    final @NotNull GuzzleCallMatcher myMatcher;
    final @NotNull GuzzleRequestExtractor myExtractor;

    private GuzzleCallMapper(@NotNull GuzzleCallMatcher matcher, @NotNull GuzzleRequestExtractor extractor) {
      myMatcher = matcher;
      myExtractor = extractor;
    }
  }
}
