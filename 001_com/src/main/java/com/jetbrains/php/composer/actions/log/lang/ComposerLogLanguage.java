package com.jetbrains.php.composer.actions.log.lang;

import com.intellij.lang.Language;

/**
 * The language of the Composer log console's document.
 */
public final class ComposerLogLanguage extends Language {
  /**
   * This is the only instance, because the platform keeps languages by their id.
   */
  public static final ComposerLogLanguage INSTANCE = new ComposerLogLanguage();

  private ComposerLogLanguage() {
    super("ComposerLog");
  }
}
