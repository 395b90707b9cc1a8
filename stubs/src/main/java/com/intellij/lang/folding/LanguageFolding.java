// Stand-in for the platform's LanguageFolding: the folding builders registered for each language (`lang.foldingBuilder`).
package com.intellij.lang.folding;

import com.intellij.lang.LanguageExtension;

public final class LanguageFolding extends LanguageExtension<FoldingBuilder> {
  public static final LanguageFolding INSTANCE = new LanguageFolding();

  private LanguageFolding() {
    super("com.intellij.lang.foldingBuilder");
  }
}
