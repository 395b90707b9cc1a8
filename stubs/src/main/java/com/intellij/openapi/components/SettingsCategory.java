// Stand-in for the platform's SettingsCategory: the group a setting belongs to.
package com.intellij.openapi.components;

public enum SettingsCategory {
  CODE, TOOLS, OTHER
}
