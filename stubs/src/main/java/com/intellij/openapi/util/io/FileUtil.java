// Stand-in for the platform's FileUtil: path comparison and normalisation on strings, and plain java.io file operations.
package com.intellij.openapi.util.io;

import com.intellij.openapi.util.SystemInfoRt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public class FileUtil extends FileUtilRt {
  private FileUtil() {
  }

  public static boolean pathsEqual(String path1, String path2) {
    if (path1 == null || path2 == null) return path1 == path2;
    String a = toCanonicalPath(path1);
    String b = toCanonicalPath(path2);
    return SystemInfoRt.isWindows || SystemInfoRt.isMac ? a.equalsIgnoreCase(b) : a.equals(b);
  }

  public static boolean namesEqual(String name1, String name2) {
    if (name1 == null || name2 == null) return name1 == name2;
    return namesMatch(name1, name2);
  }

  /** Whether {@code ancestor} is a folder above {@code file} (or the same path, unless {@code strict}). */
  public static boolean isAncestor(String ancestor, String file, boolean strict) {
    String a = toCanonicalPath(ancestor);
    String f = toCanonicalPath(file);
    if (!startsWith(f, a)) return false;
    if (f.length() == a.length()) return !strict;
    return a.endsWith("/") || f.charAt(a.length()) == '/';
  }

  public static boolean isAncestor(File ancestor, File file, boolean strict) {
    return isAncestor(ancestor.getPath(), file.getPath(), strict);
  }

  public static boolean startsWith(String path, String prefix) {
    String p = toSystemIndependentName(path);
    String s = toSystemIndependentName(prefix);
    if (p.length() < s.length()) return false;
    return SystemInfoRt.isWindows || SystemInfoRt.isMac ? p.regionMatches(true, 0, s, 0, s.length()) : p.startsWith(s);
  }

  /** The path with '/' separators, without "." and with ".." resolved against the name before it. */
  public static String toCanonicalPath(String path) {
    if (path == null || path.isEmpty()) return path;
    String p = toSystemIndependentName(path);
    String prefix = "";
    if (p.startsWith("//")) prefix = "//";
    else if (p.startsWith("/")) prefix = "/";
    else if (p.length() >= 2 && p.charAt(1) == ':') {
      prefix = p.substring(0, 2) + (p.length() > 2 && p.charAt(2) == '/' ? "/" : "");
    }
    List<String> names = new ArrayList<>();
    for (String name : p.substring(prefix.length()).split("/")) {
      if (name.isEmpty() || name.equals(".")) continue;
      if (name.equals("..") && !names.isEmpty() && !names.get(names.size() - 1).equals("..")) names.remove(names.size() - 1);
      else if (!name.equals("..") || prefix.isEmpty()) names.add(name);
    }
    return prefix + String.join("/", names);
  }

  public static String normalize(String path) {
    String p = toSystemIndependentName(path);
    return p.replaceAll("(?<!^)/{2,}", "/");
  }

  public static String getRelativePath(File base, File file) {
    return getRelativePath(base.getPath(), file.getPath(), File.separatorChar);
  }

  public static boolean isAbsolute(String path) {
    return new File(path).isAbsolute() || isAbsolutePlatformIndependent(path);
  }

  public static boolean isAbsolutePlatformIndependent(String path) {
    return path.startsWith("/") || isWindowsAbsolutePath(path);
  }

  public static boolean isWindowsAbsolutePath(String path) {
    return path.length() >= 3 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':' &&
           (path.charAt(2) == '\\' || path.charAt(2) == '/');
  }

  public static String join(String... parts) {
    return String.join(File.separator, parts);
  }

  public static List<String> splitPath(String path) {
    List<String> result = new ArrayList<>();
    for (File f = new File(path); f != null; f = f.getParentFile()) {
      String name = f.getName();
      result.add(0, name.isEmpty() ? f.getPath() : name);
    }
    return result;
  }

  public static boolean exists(String path) {
    return path != null && new File(path).exists();
  }

  public static String getNameWithoutExtension(File file) {
    return getNameWithoutExtension(file.getName());
  }

  public static String getTempDirectory() {
    // Gives the java.io.tmpdir property as it stands here, unlike the platform, which gives that
    // folder's canonical path with links resolved and no trailing separator.
    return System.getProperty("java.io.tmpdir");
  }

  public static File findSequentNonexistentFile(File parent, String prefix, String extension) {
    String suffix = extension.isEmpty() ? "" : "." + extension;
    File candidate = new File(parent, prefix + suffix);
    for (int i = 1; candidate.exists(); i++) candidate = new File(parent, prefix + i + suffix);
    return candidate;
  }

  public static byte[] loadBytes(InputStream stream, int length) throws IOException {
    byte[] bytes = stream.readNBytes(length);
    if (bytes.length < length) throw new IOException("Unexpected end of stream: " + bytes.length + " of " + length + " bytes");
    return bytes;
  }

  public static String loadFile(File file) throws IOException {
    return Files.readString(file.toPath(), StandardCharsets.UTF_8);
  }

  public static List<String> loadLines(File file) throws IOException {
    return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
  }

  public static List<String> loadLines(String path) throws IOException {
    return loadLines(new File(path));
  }

  public static void appendToFile(File file, String text) throws IOException {
    File parent = file.getParentFile();
    if (parent != null) Files.createDirectories(parent.toPath());
    Files.writeString(file.toPath(), text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }

  public static boolean delete(File file) {
    if (!file.exists()) return true;
    try (Stream<java.nio.file.Path> walk = Files.walk(file.toPath())) {
      for (java.nio.file.Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
      return true;
    }
    catch (IOException e) {
      return false;
    }
  }

  public static void copyDir(File from, File to) throws IOException {
    try (Stream<java.nio.file.Path> walk = Files.walk(from.toPath())) {
      for (java.nio.file.Path source : walk.toList()) {
        java.nio.file.Path target = to.toPath().resolve(from.toPath().relativize(source));
        if (Files.isDirectory(source)) Files.createDirectories(target);
        else Files.copy(source, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}
