package com.jetbrains.php.config;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * Gives functions that take a printf-style format string (the standard ones, those in the project's settings).
 */
public interface PhpCustomFormatFunctionsProvider {
  /**
   * Providers are registered under this ID, so changing it disconnects them. Every registered
   * provider adds its functions.
   */
  ExtensionPointName<PhpCustomFormatFunctionsProvider> EP_NAME = ExtensionPointName.create("com.jetbrains.php.customFormatFunctionsProvider");

  @NotNull
  Collection<PhpCustomFormatFunction> getCustomFormatFunctions(Project project);
}
