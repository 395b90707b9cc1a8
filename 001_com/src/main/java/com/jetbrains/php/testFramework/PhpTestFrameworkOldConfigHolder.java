package com.jetbrains.php.testFramework;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps a test framework's configurations in the form older versions stored them, until the test framework settings
 * take them over: they are read while the settings hold none for the framework, and removed once the settings are saved.
 */
public abstract class PhpTestFrameworkOldConfigHolder {
  /**
   * Holders are registered as extensions at this point, and getInstances lists them all.
   */
  public static final ExtensionPointName<PhpTestFrameworkOldConfigHolder> EP_NAME =
    ExtensionPointName.create("com.jetbrains.php.testFrameworkOldConfigHolder");

  public static @NotNull List<PhpTestFrameworkOldConfigHolder> getInstances() {
    return EP_NAME.getExtensionList();
  }

  public abstract @NotNull PhpTestFrameworkType getFrameworkType();

  /**
   * Read while the test framework settings hold no configuration for this framework.
   */
  public abstract @NotNull List<PhpTestFrameworkConfiguration> getConfigurations(@NotNull Project project);

  /**
   * Called once the settings are saved. After that, the old form holds nothing.
   */
  public abstract void removeAllConfigurations(@NotNull Project project);
}
