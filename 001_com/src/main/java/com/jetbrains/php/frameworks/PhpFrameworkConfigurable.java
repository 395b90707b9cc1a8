package com.jetbrains.php.frameworks;

import com.intellij.openapi.options.SearchableConfigurable;

/**
 * The settings of one framework on the PHP frameworks page (see PhpFrameworksCommonConfigurable).
 */
public interface PhpFrameworkConfigurable extends SearchableConfigurable {
  /** Whether the project uses the framework: its section of the page is expanded then. */
  boolean isBeingUsed();
}
