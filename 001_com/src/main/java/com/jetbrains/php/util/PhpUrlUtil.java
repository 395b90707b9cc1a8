package com.jetbrains.php.util;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.text.StringTokenizer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * URL utilities.
 */
public final class PhpUrlUtil {

  /**
   * Joins the query string with any pre-existing query string in the URL.
   *
   * @param url url as a string
   * @param queryString parsed query string
   */
  public static String joinUrl(@NotNull String url, @NotNull QueryString queryString) {
    // Any "?" already in the url makes this an append: "a.php?x=1" gives "a.php?x=1&" plus the
    // query. An empty query string returns the url unchanged.
    if (!queryString.isEmpty()) {
      String separator = url.contains("?") ? "&" : "?";
      return url + separator + queryString.toString();
    }
    else {
      return url;
    }
  }

  /**
   * Builds a query string.
   *
   * @param prefix existing part of query string
   * @param queryString parsed new part of query string
   */
  public static String joinQueryString(@NotNull String prefix, @NotNull QueryString queryString) {
    if (!queryString.isEmpty()) {
      return StringUtil.isEmpty(prefix) ? queryString.toString() : prefix + "&" + queryString.toString();
    }
    else {
      return prefix;
    }
  }

  @NotNull
  public static Map<String, String> parseParameters(@NotNull final String query) {
    final Map<String, String> params = new HashMap<>();
    final String STRSEPARATOR = "&";
    final String CHAR_EQUALS = "=";
    final StringTokenizer st = new StringTokenizer(query, STRSEPARATOR);

    while (st.hasMoreTokens()) {
      final String token = st.nextToken();
      final List<String> split = StringUtil.split(token, CHAR_EQUALS, true);

      if (!split.isEmpty()) {
        final String name = split.get(0);

        if (split.size() > 1) {
          params.put(name, split.get(1));
        }
        else {
          params.put(name, null);
        }
      }
    }
    return params;
  }
}
