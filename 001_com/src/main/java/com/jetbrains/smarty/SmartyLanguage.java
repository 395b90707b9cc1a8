package com.jetbrains.smarty;

import com.intellij.lang.Language;
import com.intellij.psi.templateLanguages.TemplateLanguage;

/**
 * The Smarty template language: its tags stand in text of another language (HTML unless the file is mapped
 * otherwise), see SmartyFileViewProvider.
 */
public final class SmartyLanguage extends Language implements TemplateLanguage {
  /**
   * The only instance: the constructor is private, and a language id may be registered only once.
   */
  public static final SmartyLanguage INSTANCE = new SmartyLanguage();

  private SmartyLanguage() {
    super("Smarty");
  }
}
