/*
 * Reacts to PHP interpreter updates by forwarding them to the project's test framework settings
 * manager.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.interpreters.PhpInterpretersStateListener;

import org.jetbrains.annotations.NotNull;

public final class PhpTestFrameworkInterpreterStateListener implements PhpInterpretersStateListener {
  @Override
  public void onInterpretersUpdate(@NotNull Project project) {
    PhpTestFrameworkSettingsManager.getInstance(project).onInterpretersUpdate();
  }
}
