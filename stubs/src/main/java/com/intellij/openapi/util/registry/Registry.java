// Stand-in for the platform's Registry: named internal switches, read from system properties (unset means false).
package com.intellij.openapi.util.registry;

public final class Registry {
  private Registry() {
  }

  public static boolean is(String key) {
    return Boolean.parseBoolean(System.getProperty(key));
  }

  /** The switch's value; [defaultValue] when it is unset. */
  public static boolean is(String key, boolean defaultValue) {
    String value = System.getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  /** The number the key is set to; [defaultValue] when it is unset or not a number. */
  public static int intValue(String key, int defaultValue) {
    try {
      return Integer.parseInt(System.getProperty(key, String.valueOf(defaultValue)).trim());
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public static RegistryValue get(String key) {
    return new RegistryValue(key);
  }

  public static String stringValue(String key) {
    return System.getProperty(key, "");
  }

  /** The number the key is set to; unset, the platform's default for the keys the plugin reads (0 for others). */
  public static int intValue(String key) {
    return intValue(key, "ide.completion.variant.limit".equals(key) ? 500 : 0);
  }
}
