package com.jetbrains.php.run;

import org.jetbrains.annotations.NotNull;

/**
 * Something run that stands for a PHP run configuration (the configuration itself, or a profile
 * made from it) with its settings.
 */
public interface PhpRunConfigurationHolder<S> {
  /**
   * The settings this run uses.
   */
  @NotNull
  S getSettings();

  /**
   * The configuration these settings belong to.
   */
  @NotNull
  PhpRunConfiguration<S> getRunConfiguration();
}
