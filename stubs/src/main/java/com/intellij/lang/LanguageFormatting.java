// Stand-in for the platform's LanguageFormatting: the formatting model builders registered for languages (lang.formatter).
package com.intellij.lang;

import com.intellij.formatting.FormattingModelBuilder;
import com.intellij.psi.PsiElement;

public final class LanguageFormatting extends LanguageExtension<FormattingModelBuilder> {
  public static final LanguageFormatting INSTANCE = new LanguageFormatting();

  private LanguageFormatting() {
    super("com.intellij.lang.formatter");
  }

  /**
   * Gives the first builder for the element's language; the platform's forContext also asks
   * formatting restrictions and custom builders about the element.
   */
  public FormattingModelBuilder forContext(PsiElement context) {
    return forLanguage(context.getLanguage());
  }
}
