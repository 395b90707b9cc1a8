package com.jetbrains.php.composer.actions.log.lang.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One message of the log: its id, then the settings it links to, its command, the command's output and its summary,
 * each there or not.
 */
public interface ComposerLogMessage extends ComposerLogPsiElement {
  /**
   * The id is the one part every message starts with.
   */
  @NotNull
  ComposerLogPsiElement getComposerLogMessageId();

  @Nullable
  ComposerLogSettingsId getComposerLogSettingsId();

  @Nullable
  ComposerLogPsiElement getComposerLogCommand();

  @Nullable
  ComposerLogPsiElement getComposerLogOutput();

  @Nullable
  ComposerLogSummary getComposerLogSummary();

  boolean isSuccessful();
}
