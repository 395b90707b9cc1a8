/*
 * Forwards each PHP interpreter update event for a project to that project's PHP_CodeSniffer
 * configuration manager service.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.interpreters.PhpInterpretersStateListener;

import org.jetbrains.annotations.NotNull;

public final class PhpCSInterpreterStateListener implements PhpInterpretersStateListener {
  @Override
  public void onInterpretersUpdate(@NotNull Project project) {
    PhpCSConfigurationManager.getInstance(project).onInterpretersUpdate();
  }
}
