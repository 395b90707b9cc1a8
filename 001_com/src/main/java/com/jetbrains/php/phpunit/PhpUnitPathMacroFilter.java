/*
 * Stops path macros from being applied to four file-path attributes of "phpunit_by_interpreter"
 * elements. Other attributes, and attributes of other elements, are left to the default handling.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.application.PathMacroFilter;

import org.jdom.Attribute;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitPathMacroFilter extends PathMacroFilter {
  public static final String PHPUNIT_BY_INTERPRETER = "phpunit_by_interpreter";

  @Override
  public boolean skipPathMacros(@NotNull Attribute attribute) {
    String name = attribute.getParent().getName();
    return PHPUNIT_BY_INTERPRETER.equals(name) && isFilePathAttribute(attribute.getName());
  }

  private static boolean isFilePathAttribute(@Nullable String attributeName) {
    return "bootstrap_file_path".equals(attributeName) ||
           "configuration_file_path".equals(attributeName) ||
           "custom_loader_path".equals(attributeName) ||
           "phpunit_phar_path".equals(attributeName);
  }
}
