package com.jetbrains.php.lang.highlighter;

import com.intellij.lexer.LayeredLexer;
import com.intellij.lexer.Lexer;
import com.jetbrains.php.lang.lexer.PhpLexer;

import org.jetbrains.annotations.Nullable;

/**
 * The lexer PHP text is coloured by: the given base lexer (a PHP file's, starting in inline HTML, when none is
 * given), on which subclasses register the layers that split some of its tokens again.
 */
public class BasicPhpHighlightingLexer extends LayeredLexer {
  public BasicPhpHighlightingLexer(@Nullable Lexer baseLexer) {
    // super must be the first statement, so the fallback is picked inline. A given base lexer is
    // used as is.
    super(baseLexer != null ? baseLexer : new PhpLexer(false));
  }
}
