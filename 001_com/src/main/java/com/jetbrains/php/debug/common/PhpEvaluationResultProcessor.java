package com.jetbrains.php.debug.common;

import com.jetbrains.php.debug.TypeInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Receives the full text of an evaluated value, or why it could not be evaluated.
 */
public interface PhpEvaluationResultProcessor {
  void success(@NotNull String value, @NotNull TypeInfo typeInfo, @NotNull PhpNavigatableValue navigatableValue);

  /**
   * The message is null when no reason is known.
   */
  void error(@Nullable String errorMessage);
}
