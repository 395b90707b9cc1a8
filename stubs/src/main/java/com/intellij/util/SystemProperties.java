// Stand-in for the platform's SystemProperties: typed reads of the JVM's system properties.
package com.intellij.util;

public final class SystemProperties {
  private SystemProperties() {
  }

  public static boolean getBooleanProperty(String key, boolean defaultValue) {
    String value = System.getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public static String getUserName() {
    return System.getProperty("user.name");
  }

  public static String getUserHome() {
    return System.getProperty("user.home");
  }
}
