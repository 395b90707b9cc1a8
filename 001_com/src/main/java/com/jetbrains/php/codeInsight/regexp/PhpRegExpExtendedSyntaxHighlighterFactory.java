/*
 * Registers syntax highlighting for the extended PHP regex language by handing its single instance
 * to the shared regex highlighter factory.
 */
package com.jetbrains.php.codeInsight.regexp;

import org.intellij.lang.regexp.RegExpSyntaxHighlighterFactory;

public final class PhpRegExpExtendedSyntaxHighlighterFactory extends RegExpSyntaxHighlighterFactory {
  public PhpRegExpExtendedSyntaxHighlighterFactory() {
    super(PhpRegexpExtendedLanguage.INSTANCE);
  }
}
