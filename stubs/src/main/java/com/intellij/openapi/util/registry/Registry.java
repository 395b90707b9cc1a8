// Stand-in for the platform's Registry: named internal switches, read from system properties; unset, the defaultValue a
// loaded plugin declares for the key (<registryKey key=".." defaultValue=".."/>), else false.
package com.intellij.openapi.util.registry;

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl;
import com.intellij.ide.plugins.PluginManagerCore;

public final class Registry {
  private Registry() {
  }

  public static boolean is(String key) {
    return Boolean.parseBoolean(value(key));
  }

  /** The key's system property; unset, the default a loaded plugin declares for it; else null. */
  static String value(String key) {
    String value = System.getProperty(key);
    if (value != null) return value;
    for (IdeaPluginDescriptorImpl.Declaration declaration : PluginManagerCore.getExtensions("com.intellij.registryKey")) {
      if (key.equals(declaration.get("key"))) return declaration.get("defaultValue");
    }
    return null;
  }

  /** The switch's value; [defaultValue] when it is unset. */
  public static boolean is(String key, boolean defaultValue) {
    String value = value(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  /** The number the key is set to; [defaultValue] when it is unset or not a number. */
  public static int intValue(String key, int defaultValue) {
    try {
      String value = value(key);
      return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public static RegistryValue get(String key) {
    return new RegistryValue(key);
  }

  public static String stringValue(String key) {
    String value = value(key);
    return value == null ? "" : value;
  }

  /** The number the key is set to; unset, the platform's default for the keys the plugin reads (0 for others). */
  public static int intValue(String key) {
    return intValue(key, "ide.completion.variant.limit".equals(key) ? 500 : 0);
  }
}
