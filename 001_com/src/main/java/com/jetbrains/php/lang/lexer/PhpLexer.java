package com.jetbrains.php.lang.lexer;

import com.intellij.lexer.FlexAdapter;
import com.intellij.lexer.MergingLexerAdapter;
import com.intellij.psi.tree.TokenSet;

/**
 * The lexer of PHP files: the _PhpLexer scanner, with neighbouring pieces of the same text type joined.
 */
public class PhpLexer extends MergingLexerAdapter {
  /**
   * Runs of these token types are joined into one token, so two neighbouring WHITE_SPACE tokens
   * become one. Other types stay as scanned.
   */
  private static final TokenSet TOKENS_TO_MERGE =
    TokenSet.create(PhpTokenTypes.WHITE_SPACE, PhpTokenTypes.HTML, PhpTokenTypes.STRING_LITERAL, PhpTokenTypes.HEREDOC_CONTENTS);

  /** @param startInPhp whether the text starts as PHP code rather than inline HTML before an open tag */
  public PhpLexer(boolean startInPhp) {
    super(new FlexAdapter(new _PhpLexer(startInPhp)), TOKENS_TO_MERGE);
  }
}
