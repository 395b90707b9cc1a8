// Stand-in for the platform's ParametersListUtil: splits a command-line string into parameters, as a shell does with blanks and
// double quotes (a backslash keeps the next quote).
package com.intellij.util.execution;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ParametersListUtil {
  /** Splits a colon-separated line into its parts (empty parts dropped). */
  public static final java.util.function.Function<String, List<String>> COLON_LINE_PARSER = text -> {
    List<String> parts = new ArrayList<>();
    for (String part : text.split(":")) {
      if (!part.trim().isEmpty()) parts.add(part.trim());
    }
    return parts;
  };
  /** Joins parts into a colon-separated line. */
  public static final java.util.function.Function<List<String>, String> COLON_LINE_JOINER = parts -> String.join(":", parts);

  private ParametersListUtil() {
  }

  public static @NotNull List<String> parse(@NotNull String parameterString) {
    List<String> params = new ArrayList<>();
    StringBuilder token = new StringBuilder();
    boolean inQuotes = false;
    boolean hasToken = false;
    for (int i = 0; i < parameterString.length(); i++) {
      char c = parameterString.charAt(i);
      if (c == '\\' && i + 1 < parameterString.length() && parameterString.charAt(i + 1) == '"') {
        token.append('"');
        hasToken = true;
        i++;
      }
      else if (c == '"') {
        inQuotes = !inQuotes;
        hasToken = true;
      }
      else if (!inQuotes && Character.isWhitespace(c)) {
        if (hasToken) params.add(token.toString());
        token.setLength(0);
        hasToken = false;
      }
      else {
        token.append(c);
        hasToken = true;
      }
    }
    if (hasToken) params.add(token.toString());
    return params;
  }
}
