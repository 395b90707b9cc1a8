// Stand-in for the platform's RegistryValue: one named internal setting, read as Registry reads its key.
package com.intellij.openapi.util.registry;

import java.awt.Color;

public final class RegistryValue {
  private final String key;

  RegistryValue(String key) {
    this.key = key;
  }

  public boolean asBoolean() {
    return Registry.is(key);
  }

  /** The setting as a number; 0 when it is unset or not a number. */
  public int asInteger() {
    try {
      return Integer.parseInt(Registry.stringValue(key).trim());
    }
    catch (NumberFormatException e) {
      return 0;
    }
  }

  /** The setting as a color written {@code r,g,b} or {@code #rrggbb}; the default when unset or malformed. */
  public Color asColor(Color defaultValue) {
    String value = Registry.stringValue(key).trim();
    try {
      if (value.startsWith("#")) return new Color(Integer.parseInt(value.substring(1), 16));
      String[] parts = value.split(",");
      if (parts.length == 3) {
        return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
      }
    }
    catch (IllegalArgumentException ignored) {
    }
    return defaultValue;
  }

  /** Whether the setting is set (the default is its being unset). */
  public boolean isChangedFromDefault() {
    return System.getProperty(key) != null;
  }

  public void setValue(boolean value) {
    System.setProperty(key, String.valueOf(value));
  }

  public void resetToDefault() {
    System.clearProperty(key);
  }
}
