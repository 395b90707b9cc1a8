package com.jetbrains.php.config;

import org.jetbrains.annotations.Nullable;

/**
 * Settings that name the PHP interpreter they use (by its name).
 */
public interface PhpInterpreterBasedConfig {
  /**
   * Null when no interpreter is named.
   */
  @Nullable
  String getInterpreterName();

  void setInterpreterName(@Nullable String interpreterName);
}
