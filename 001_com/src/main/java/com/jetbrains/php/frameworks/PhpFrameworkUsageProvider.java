package com.jetbrains.php.frameworks;

import com.intellij.internal.statistic.eventLog.events.EventPair;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A framework integration (contributed by the framework's plug-in) that says whether it is enabled in a project; the
 * frameworks usage statistics and completion ranking read it.
 */
public interface PhpFrameworkUsageProvider {
  /**
   * Integrations are read from this extension point.
   */
  ExtensionPointName<PhpFrameworkUsageProvider> EP_NAME =
    ExtensionPointName.create("com.jetbrains.php.frameworkUsageProvider");

  @NotNull String getName();

  /**
   * Read for each project the statistics or ranking ask about.
   */
  boolean isEnabled(@NotNull Project project);

  /** Further values reported with the integration's event, e.g. the framework's version. */
  @NotNull List<EventPair<?>> registerData(@NotNull Project project);
}
