package com.jetbrains.php.composer.actions.log.lang.psi;

/**
 * The summary lines of a message, which start with the success or the failure prefix.
 */
public interface ComposerLogSummary extends ComposerLogPsiElement {
  /**
   * This tells the success summary from the failure summary.
   */
  boolean isSuccessful();
}
