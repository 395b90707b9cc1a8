package com.jetbrains.php.composer.actions.log.lang.psi;

import org.jetbrains.annotations.NotNull;

/**
 * The settings a message links to: its tag and the settings' id as text.
 */
public interface ComposerLogSettingsId extends ComposerLogPsiElement {
  /**
   * This is the settings' id text, without the tag.
   */
  @NotNull
  ComposerLogText getComposerLogText();
}
