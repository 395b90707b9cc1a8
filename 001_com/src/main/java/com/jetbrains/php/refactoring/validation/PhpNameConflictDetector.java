package com.jetbrains.php.refactoring.validation;

import com.intellij.openapi.util.NlsContexts;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Callers show a non-null result as a dialog message.
 */
public interface PhpNameConflictDetector {

  /**
   * Returns a message describing a conflict with the new name, or null if there is none
   */
  @NlsContexts.DialogMessage @Nullable String findConflicts(@NotNull String newName);
}
