// Stand-in for the platform's PathUtil: the file name and parent of a path, with either separator.
package com.intellij.util;

import com.intellij.openapi.util.io.FileUtilRt;

import java.io.File;

public final class PathUtil {
  private PathUtil() {
  }

  private static int lastSeparator(String path) {
    String p = path;
    while (p.length() > 1 && (p.endsWith("/") || p.endsWith("\\"))) p = p.substring(0, p.length() - 1);
    return Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\'));
  }

  private static String trimEnd(String path) {
    String p = path;
    while (p.length() > 1 && (p.endsWith("/") || p.endsWith("\\"))) p = p.substring(0, p.length() - 1);
    return p;
  }

  public static String getFileName(String path) {
    String p = trimEnd(path);
    return p.substring(lastSeparator(p) + 1);
  }

  /** The path of the folder above, or "" for a name alone. */
  public static String getParentPath(String path) {
    String p = trimEnd(path);
    int index = lastSeparator(p);
    if (index < 0) return "";
    return index == 0 ? p.substring(0, 1) : p.substring(0, index);
  }

  public static String getFileExtension(String name) {
    String extension = FileUtilRt.getExtension(getFileName(name));
    return extension.isEmpty() ? null : extension;
  }

  public static String makeFileName(String name, String extension) {
    return extension == null || extension.isEmpty() ? name : name + "." + extension;
  }

  public static boolean isValidFileName(String fileName) {
    if (fileName == null || fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) return false;
    for (char c : fileName.toCharArray()) {
      if (c == '/' || c == '\\' || c == 0 || c == ':' || c == '*' || c == '?' || c == '"' || c == '<' || c == '>' || c == '|') return false;
    }
    return true;
  }

  public static String toSystemIndependentName(String path) {
    return path == null ? null : FileUtilRt.toSystemIndependentName(path);
  }

  public static String toSystemDependentName(String path) {
    return path == null ? null : FileUtilRt.toSystemDependentName(path);
  }

  /** A file URL as the path it names, in this system's form. */
  public static String toPresentableUrl(String url) {
    String path = url.startsWith("file://") ? url.substring("file://".length()) : url;
    return toSystemDependentName(path);
  }

  /** The jar or folder a class was loaded from. */
  public static String getJarPathForClass(Class<?> aClass) {
    var source = aClass.getProtectionDomain().getCodeSource();
    if (source == null || source.getLocation() == null) return null;
    try {
      return new File(source.getLocation().toURI()).getPath();
    }
    catch (java.net.URISyntaxException | IllegalArgumentException e) {
      return source.getLocation().getPath();
    }
  }
}
