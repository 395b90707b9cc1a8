// Stand-in for the platform's UriUtil: trims slashes off paths of URIs.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public final class UriUtil {
  private UriUtil() {
  }

  @NotNull
  public static String trimTrailingSlashes(@NotNull String path) {
    int end = path.length();
    while (end > 0 && path.charAt(end - 1) == '/') end--;
    return path.substring(0, end);
  }

  @NotNull
  public static String trimLeadingSlashes(@NotNull String path) {
    int start = 0;
    while (start < path.length() && path.charAt(start) == '/') start++;
    return path.substring(start);
  }
}
