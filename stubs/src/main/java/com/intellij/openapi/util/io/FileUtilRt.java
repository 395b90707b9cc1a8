// Stand-in for the platform's FileUtilRt: plain path and file-name helpers on strings.
package com.intellij.openapi.util.io;

import com.intellij.openapi.util.SystemInfoRt;

public class FileUtilRt {
  protected FileUtilRt() {
  }

  /** An I/O operation tried again while it gives null; the last try is told so. */
  public interface RepeatableIOOperation<T, E extends Throwable> {
    T execute(boolean lastAttempt) throws E;
  }

  /** Runs the operation up to ten times, 10 ms apart, until it gives a value; null when none of the tries did. */
  public static <T, E extends Throwable> T doIOOperation(RepeatableIOOperation<T, E> operation) throws E {
    for (int i = 0; i < 10; i++) {
      T result = operation.execute(i == 9);
      if (result != null) return result;
      try {
        Thread.sleep(10);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return null;
      }
    }
    return null;
  }

  public static String toSystemIndependentName(String path) {
    return path.replace('\\', '/');
  }

  public static String toSystemDependentName(String path) {
    return SystemInfoRt.isWindows ? path.replace('/', '\\') : path.replace('\\', '/');
  }

  public static String getExtension(String fileName) {
    int dot = fileName.lastIndexOf('.');
    int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
    return dot > slash ? fileName.substring(dot + 1) : "";
  }

  /** The name's extension, or the default for a name without one. */
  public static String getExtension(String fileName, String defaultValue) {
    String extension = getExtension(fileName);
    return extension.isEmpty() && fileName.lastIndexOf('.') <= Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'))
           ? defaultValue : extension;
  }

  public static boolean extensionEquals(String fileName, String extension) {
    String actual = getExtension(fileName);
    return SystemInfoRt.isWindows || SystemInfoRt.isMac ? actual.equalsIgnoreCase(extension) : actual.equals(extension);
  }

  public static String getNameWithoutExtension(String name) {
    int dot = name.lastIndexOf('.');
    return dot < 0 ? name : name.substring(0, dot);
  }

  /** The path of {@code path} relative to {@code base} (with {@code separator} between names), or null on another root. */
  public static String getRelativePath(String base, String path, char separator) {
    base = trimSeparators(toSystemIndependentName(base));
    path = trimSeparators(toSystemIndependentName(path));
    String[] baseParts = base.isEmpty() ? new String[0] : base.split("/");
    String[] pathParts = path.isEmpty() ? new String[0] : path.split("/");
    int common = 0;
    while (common < baseParts.length && common < pathParts.length && namesMatch(baseParts[common], pathParts[common])) common++;
    if (common == 0 && baseParts.length > 0 && pathParts.length > 0 && (baseParts[0].endsWith(":") || pathParts[0].endsWith(":"))) {
      return null; // another drive
    }
    StringBuilder sb = new StringBuilder();
    for (int i = common; i < baseParts.length; i++) {
      if (sb.length() > 0) sb.append(separator);
      sb.append("..");
    }
    for (int i = common; i < pathParts.length; i++) {
      if (sb.length() > 0) sb.append(separator);
      sb.append(pathParts[i]);
    }
    return sb.length() == 0 ? "." : sb.toString();
  }

  static boolean namesMatch(String a, String b) {
    return SystemInfoRt.isWindows || SystemInfoRt.isMac ? a.equalsIgnoreCase(b) : a.equals(b);
  }

  private static String trimSeparators(String path) {
    while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
    return path;
  }
}
