/*
 * Supplies the PHP color settings page with a highlighter whose token types are forced by
 * TYPE_MAP.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.openapi.fileTypes.SyntaxHighlighter;

import org.jetbrains.annotations.NotNull;

public final class PhpColorsAndFontsPage extends BasicPhpColorsAndFontsPage {

  @NotNull
  @Override
  public SyntaxHighlighter getHighlighter() {
    return new PhpColorPageHighlighter(TYPE_MAP);
  }
}
