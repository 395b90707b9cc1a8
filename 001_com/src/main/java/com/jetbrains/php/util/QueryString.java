package com.jetbrains.php.util;

import com.intellij.openapi.util.text.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The parameters of a URL's query string ("name=value&name2=value2") in their order, as the debugger
 * extensions add them to a start URL and as PHP_IDE_CONFIG carries them. Names and values are kept
 * as given: nothing is encoded or decoded.
 */
public final class QueryString {
  /**
   * Insertion order is kept so toString writes the parameters as added; a repeated name keeps its
   * first position but takes the later value.
   */
  private final Map<String, String> myParameters = new LinkedHashMap<>();

  public static @NotNull QueryString empty() {
    return new QueryString();
  }

  /** Reads "a=1&b&c=3": a parameter without "=" has a null value; a later one of the same name wins. */
  public static @NotNull QueryString parse(@Nullable String query) {
    QueryString result = new QueryString();
    if (query == null) return result;
    // A leading '?' is dropped, so "?a=1" and "a=1" read the same.
    for (String part : StringUtil.split(StringUtil.trimStart(query.trim(), "?"), "&")) {
      // Only the first '=' splits: "a=b=c" gives name a with value "b=c".
      int eq = part.indexOf('=');
      if (eq < 0) result.addParameter(part, null);
      else result.addParameter(part.substring(0, eq), part.substring(eq + 1));
    }
    return result;
  }

  public void addParameter(@NotNull String name, @Nullable String value) {
    myParameters.put(name, value);
  }

  public @Nullable String getParameterValue(@NotNull String name) {
    return myParameters.get(name);
  }

  public boolean isEmpty() {
    return myParameters.isEmpty();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> parameter : myParameters.entrySet()) {
      if (sb.length() > 0) sb.append('&');
      sb.append(parameter.getKey());
      // A null value is written without '=', so "a=1&b" reads and writes back unchanged.
      if (parameter.getValue() != null) sb.append('=').append(parameter.getValue());
    }
    return sb.toString();
  }
}
