package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * Told when a project's PHP interpreters have changed (loaded, added, removed or edited). Registered under its
 * extension point, or added to an interpreters manager for one project.
 */
public interface PhpInterpretersStateListener {
  ExtensionPointName<PhpInterpretersStateListener> EP_NAME =
    ExtensionPointName.create("com.jetbrains.php.config.interpreters.interpretersStateListener");

  /**
   * Called with the project whose interpreters changed.
   */
  void onInterpretersUpdate(@NotNull Project project);
}
