// Stand-in for the platform's SystemInfo: which operating system this is (from SystemInfoRt) and its name and version.
package com.intellij.openapi.util;

public final class SystemInfo {
  public static final boolean isWindows = SystemInfoRt.isWindows;
  public static final boolean isMac = SystemInfoRt.isMac;
  public static final boolean isLinux = SystemInfoRt.isLinux;

  private SystemInfo() {
  }

  public static String getOsNameAndVersion() {
    return System.getProperty("os.name") + " " + System.getProperty("os.version");
  }
}
