package com.jetbrains.php.config.interpreters;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A configuration (of a test framework, a tool) that belongs to one PHP interpreter, named by its id.
 */
public interface PhpSdkDependentConfiguration {
  @Nullable
  String getInterpreterId();

  /**
   * Until this is set, getInterpreterId may give null.
   */
  void setInterpreterId(@NotNull String interpreterId);

  /** Whether the configuration is kept with the project rather than with the application's interpreters. */
  boolean isProjectLevel();
}
