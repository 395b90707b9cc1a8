// Stand-in for the platform's ConflictsDialogBase: shows a refactoring's conflicts and asks whether to go on anyway.
package com.intellij.refactoring;

public interface ConflictsDialogBase {
  /** Shows the conflicts; true when the user chose to go on. */
  boolean showAndGet();

  /** Whether the user chose to look at the conflicts instead. */
  boolean isShowConflicts();
}
