// Stand-in for the platform's AdvancedSettings: the values of the advanced settings that descriptors declare
// (com.intellij.advancedSetting, id and default), changed in memory by set calls.
package com.intellij.openapi.options.advanced;

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl.Declaration;
import com.intellij.ide.plugins.PluginManagerCore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AdvancedSettings {
  private static final Map<String, String> ourValues = new ConcurrentHashMap<>();

  private AdvancedSettings() {
  }

  private static String value(String id) {
    String value = ourValues.get(id);
    if (value != null) return value;
    for (Declaration declaration : PluginManagerCore.getExtensions("com.intellij.advancedSetting")) {
      if (id.equals(declaration.get("id"))) return declaration.get("default");
    }
    throw new IllegalArgumentException("Cannot find advanced setting " + id);
  }

  public static boolean getBoolean(String id) {
    return Boolean.parseBoolean(value(id));
  }

  public static int getInt(String id) {
    return Integer.parseInt(value(id).trim());
  }

  public static String getString(String id) {
    return value(id);
  }

  public static void setBoolean(String id, boolean value) {
    ourValues.put(id, String.valueOf(value));
  }
}
