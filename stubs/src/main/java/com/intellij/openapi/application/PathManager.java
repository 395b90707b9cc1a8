// Stand-in for the platform's PathManager: the IDE's home and configuration folders (system properties
// idea.home.path and idea.config.path, else the working folder and a folder under the user's home).
package com.intellij.openapi.application;

import java.nio.file.Path;

public final class PathManager {
  public static String getHomePath() {
    return System.getProperty("idea.home.path", Path.of("").toAbsolutePath().toString());
  }

  public static Path getConfigDir() {
    String path = System.getProperty("idea.config.path");
    return path != null ? Path.of(path) : Path.of(System.getProperty("user.home"), ".ide", "config");
  }

  /** The folder of the jars the IDE's classes are loaded from, or null when they are not loaded from jars. */
  public static String getArchivedCompliedClassesLocation() {
    java.security.CodeSource source = PathManager.class.getProtectionDomain().getCodeSource();
    if (source == null) return null;
    String location = source.getLocation().getPath();
    if (!location.endsWith(".jar")) return null;
    return Path.of(location).getParent().toString().replace('\\', '/');
  }

  /** The folder of the IDE's caches and logs (system property idea.system.path, else a folder under the user's home). */
  public static String getSystemPath() {
    return System.getProperty("idea.system.path", Path.of(System.getProperty("user.home"), ".ide", "system").toString());
  }
}
