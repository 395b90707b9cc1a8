package com.jetbrains.php.config;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

/**
 * Remembers, per project, the PHP language features its code has been seen to use (kept across restarts by the
 * application service implementing it, PhpLanguageFeatureUsagesTrackerImpl). The returned set is live: callers add
 * the features they meet to it.
 */
public interface PhpLanguageFeatureUsagesTracker {
  /**
   * One instance serves the whole application; projects are told apart only by the argument given
   * to getUsedFeatures.
   */
  static @NotNull PhpLanguageFeatureUsagesTracker getInstance() {
    return ApplicationManager.getApplication().getService(PhpLanguageFeatureUsagesTracker.class);
  }

  @NotNull
  EnumSet<PhpLanguageFeature> getUsedFeatures(@NotNull Project project);
}
