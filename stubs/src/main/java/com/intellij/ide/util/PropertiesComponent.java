// Stand-in for the platform's PropertiesComponent: named string values kept by the application or by a project
// (in memory; nothing is written to disk).
package com.intellij.ide.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Service({Service.Level.APP, Service.Level.PROJECT})
public final class PropertiesComponent {
  private final Map<String, String> myValues = new ConcurrentHashMap<>();

  public static PropertiesComponent getInstance() {
    return ApplicationManager.getApplication().getService(PropertiesComponent.class);
  }

  public static PropertiesComponent getInstance(Project project) {
    return project.getService(PropertiesComponent.class);
  }

  public String getValue(String name) {
    return myValues.get(name);
  }

  public String getValue(String name, String defaultValue) {
    return myValues.getOrDefault(name, defaultValue);
  }

  /** Stores the value; the default value (or null) is not stored, so reading it back gives the default. */
  public void setValue(String name, String value, String defaultValue) {
    if (value == null || value.equals(defaultValue)) myValues.remove(name);
    else myValues.put(name, value);
  }

  public boolean getBoolean(String name) {
    return isTrueValue(name);
  }

  public boolean isTrueValue(String name) {
    return Boolean.parseBoolean(myValues.get(name));
  }

  public void setValue(String name, String value) {
    if (value == null) myValues.remove(name);
    else myValues.put(name, value);
  }

  public void setValue(String name, boolean value) {
    setValue(name, String.valueOf(value));
  }

  /** Stores the value, or clears the name when the value is the default. */
  public void setValue(String name, boolean value, boolean defaultValue) {
    setValue(name, value == defaultValue ? null : String.valueOf(value));
  }
}
