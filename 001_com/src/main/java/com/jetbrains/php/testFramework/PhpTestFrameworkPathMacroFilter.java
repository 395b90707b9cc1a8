/*
 * Tells the path macro machinery to skip the executable_path and configuration_file_path
 * attributes, but only on settings_by_sdk or configuration_by_sdk elements. Every other attribute
 * returns false.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.application.PathMacroFilter;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public final class PhpTestFrameworkPathMacroFilter extends PathMacroFilter {
  @Override
  public boolean skipPathMacros(@NotNull Attribute attribute) {
    Element parent = attribute.getParent();
    String name = parent == null ? null : parent.getName();
    if (!"settings_by_sdk".equals(name) && !"configuration_by_sdk".equals(name)) return false;

    String attributeName = attribute.getName();
    return "executable_path".equals(attributeName) ||
           "configuration_file_path".equals(attributeName);
  }
}
