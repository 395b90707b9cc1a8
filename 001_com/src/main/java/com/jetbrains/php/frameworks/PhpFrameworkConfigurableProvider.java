/*
 * Extension point through which framework plug-ins add their settings section. The page calls
 * getName for the title and createConfigurable to build the section for a project.
 */
package com.jetbrains.php.frameworks;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * Contributes a framework's settings to the PHP frameworks page.
 */
public interface PhpFrameworkConfigurableProvider {
  /**
   * Implementations register under this id.
   */
  ExtensionPointName<PhpFrameworkConfigurableProvider> EP_NAME =
    ExtensionPointName.create("com.jetbrains.php.frameworkConfigurableProvider");

  @Nls(capitalization = Nls.Capitalization.Title)
  @NotNull String getName();

  @NotNull PhpFrameworkConfigurable createConfigurable(@NotNull Project project);
}
