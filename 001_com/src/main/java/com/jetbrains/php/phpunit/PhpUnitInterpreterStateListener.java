/*
 * Passes each interpreter-list update for a project on to that project's PhpUnitSettingsManager,
 * through its onInterpretersUpdate.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.interpreters.PhpInterpretersStateListener;

import org.jetbrains.annotations.NotNull;

public final class PhpUnitInterpreterStateListener implements PhpInterpretersStateListener {
  @Override
  public void onInterpretersUpdate(@NotNull Project project) {
    PhpUnitSettingsManager.getInstance(project).onInterpretersUpdate();
  }
}
