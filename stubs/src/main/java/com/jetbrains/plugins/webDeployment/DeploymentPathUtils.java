// Stand-in for the Deployment plug-in's DeploymentPathUtils: joins paths and cuts a root off a path ('/' and '\' both separate).
package com.jetbrains.plugins.webDeployment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DeploymentPathUtils {
  private DeploymentPathUtils() {
  }

  @NotNull
  public static String join(@NotNull String base, @NotNull String relative, char separator) {
    String head = trimEnd(base);
    String tail = trimStart(relative);
    if (head.isEmpty()) return relative;
    if (tail.isEmpty()) return base;
    return head + separator + tail;
  }

  /**
   * The part of the path after the root ("" for the root itself), or null when the path is not under the root; with
   * ignoreSeparatorKind, '/' and '\' count as the same.
   */
  @Nullable
  public static String getPathRemainder(@NotNull String root, @NotNull String path, boolean ignoreSeparatorKind) {
    String r = trimEnd(ignoreSeparatorKind ? root.replace('\\', '/') : root);
    String p = ignoreSeparatorKind ? path.replace('\\', '/') : path;
    if (r.isEmpty()) return trimStart(p);
    if (p.equals(r)) return "";
    return p.startsWith(r + "/") ? p.substring(r.length() + 1) : null;
  }

  @NotNull
  public static String join(@NotNull String base, @NotNull String relative) {
    return join(base, relative, '/');
  }

  /** The errors met and the paths left out while listing a transfer. */
  public static final class ErrorsAndExclusions {
    private final java.util.List<String> myErrors = new java.util.ArrayList<>();

    @NotNull
    public java.util.List<String> getErrors() {
      return myErrors;
    }
  }

  private static String trimEnd(String path) {
    int end = path.length();
    while (end > 0 && (path.charAt(end - 1) == '/' || path.charAt(end - 1) == '\\')) end--;
    return path.substring(0, end);
  }

  private static String trimStart(String path) {
    int start = 0;
    while (start < path.length() && (path.charAt(start) == '/' || path.charAt(start) == '\\')) start++;
    return path.substring(start);
  }
}
