/*
 * Supplies syntax highlighting for the base PHP regex language through the shared regex
 * highlighter factory.
 */
package com.jetbrains.php.codeInsight.regexp;

import org.intellij.lang.regexp.RegExpSyntaxHighlighterFactory;

public final class PhpRegExpSyntaxHighlighterFactory extends RegExpSyntaxHighlighterFactory {
  public PhpRegExpSyntaxHighlighterFactory() {
    super(PhpRegexpLanguage.INSTANCE);
  }
}
