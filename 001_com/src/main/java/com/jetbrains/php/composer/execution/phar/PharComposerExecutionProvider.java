/*
 * Plugs the phar-based Composer execution into the provider mechanism. It shows it as
 * "composer.phar", claims only PharComposerExecution instances, and supplies ComposerPharForm for
 * editing its settings. Saved XML is handed to PharComposerExecution.load, which returns null for
 * elements not tagged "phar".
 */
package com.jetbrains.php.composer.execution.phar;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.jetbrains.php.composer.execution.ComposerExecution;
import com.jetbrains.php.composer.execution.ComposerExecutionProvider;

import org.jdom.Element;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PharComposerExecutionProvider implements ComposerExecutionProvider {
  @NlsSafe
  private static final String COMPOSER_STABLE_PHAR = "composer.phar";

  @Override
  public @Nls @NotNull String getPresentableName() {
    return COMPOSER_STABLE_PHAR;
  }

  @Override
  public boolean isMyExecution(@NotNull ComposerExecution execution) {
    // Matching is by type alone, so subclasses of PharComposerExecution would also count as this
    // provider's executions.
    return execution instanceof PharComposerExecution;
  }

  @Override
  public @NotNull Form createForm(@NotNull Project project, @NotNull Disposable disposable) {
    return new ComposerPharForm(project);
  }

  @Override
  public @Nullable ComposerExecution loadExecution(@NotNull Element element) {
    return PharComposerExecution.load(element);
  }
}
