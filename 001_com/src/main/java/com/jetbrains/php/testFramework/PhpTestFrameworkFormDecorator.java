package com.jetbrains.php.testFramework;

import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkBaseConfigurableForm;
import org.jetbrains.annotations.NotNull;

/**
 * A test framework's own additions to its configuration form: it wraps the base form into the form shown.
 */
public interface PhpTestFrameworkFormDecorator {
  /**
   * Returns what is shown in place of the base form, which it wraps.
   */
  @NotNull
  UnnamedConfigurable decorate(@NotNull Project project, @NotNull PhpTestFrameworkBaseConfigurableForm<?> form);
}
