/*
 * Holds the option values read for a request: auth, headers, query pairs, a raw body and a JSON
 * body, with nested types for auth and headers. Every field is final and is set once in a
 * constructor. The getters return the stored objects themselves, so the query list and the header
 * map are shared with whoever built them.
 */
package com.jetbrains.php.restClient.guzzle;

import com.intellij.openapi.util.Pair;
import com.intellij.util.containers.MultiMap;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The request options of a Guzzle call or client that a request is built from: auth, headers, query, body and json.
 */
public final class GuzzleRequestOptions {
  private final @Nullable AuthOptions myAuthOptions;
  private final @NotNull HeadersOptions myHeaders;
  /**
   * A list of name-value pairs keeps the query order and allows the same name more than once.
   */
  private final @NotNull List<Pair.NonNull<String, String>> myQuery;
  private final @Nullable String myBody;
  /**
   * The body and the JSON body are kept apart; either or both may be null, and nothing here picks
   * one over the other.
   */
  private final @Nullable String myJsonBody;

  public GuzzleRequestOptions(@Nullable AuthOptions authOptions,
                              @NotNull HeadersOptions headers,
                              @NotNull List<Pair.NonNull<String, String>> query,
                              @Nullable String body,
                              @Nullable String jsonBody) {
    myAuthOptions = authOptions;
    myHeaders = headers;
    myQuery = query;
    myBody = body;
    myJsonBody = jsonBody;
  }

  public @Nullable AuthOptions getAuthOptions() {
    return myAuthOptions;
  }

  public @NotNull HeadersOptions getHeaders() {
    return myHeaders;
  }

  public @NotNull List<Pair.NonNull<String, String>> getQuery() {
    return myQuery;
  }

  public @Nullable String getBody() {
    return myBody;
  }

  public @Nullable String getJsonBody() {
    return myJsonBody;
  }

  /** The auth option: user, password and the scheme of the Authorization header. */
  public static final class AuthOptions {
    private final String myUser;
    private final String myPassword;
    /**
     * The scheme is a plain string and is not checked against any set of names here.
     */
    private final String myScheme;

    public AuthOptions(@NotNull String user, @NotNull String password, @NotNull String scheme) {
      myUser = user;
      myPassword = password;
      myScheme = scheme;
    }

    public @NotNull String getUser() {
      return myUser;
    }

    public @NotNull String getPassword() {
      return myPassword;
    }

    public @NotNull String getScheme() {
      return myScheme;
    }
  }

  /**
   * The headers option; an explicit null (default disabled) drops the client's default headers from a request.
   */
  public static final class HeadersOptions {
    /**
     * Stands for no headers with the client's defaults kept; this one shared instance is built on
     * an empty MultiMap.
     */
    public static final HeadersOptions EMPTY = new HeadersOptions(MultiMap.empty(), false);

    /**
     * A MultiMap lets one header name carry several values.
     */
    private final MultiMap<String, String> myHeaders;
    /**
     * True drops the client's default headers; false leaves them in place alongside these.
     */
    private final boolean myDefaultDisabled;

    public HeadersOptions(@NotNull MultiMap<String, String> headers, boolean defaultDisabled) {
      myHeaders = headers;
      myDefaultDisabled = defaultDisabled;
    }

    public @NotNull MultiMap<String, String> getHeaders() {
      return myHeaders;
    }

    public boolean isDefaultDisabled() {
      return myDefaultDisabled;
    }
  }
}
