package com.jetbrains.php.composer.statistics;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the settings statistics report about a Composer execution.
 */
public interface ComposerExecutorStatProvider {
  boolean isConfigured();

  boolean isDefault();

  /** The kind of remote interpreter Composer runs with, or null for a local run. */
  default @Nullable String getRemoteInterpreterType(@NotNull Project project) {
    // Local executors need not override this.
    return null;
  }
}
