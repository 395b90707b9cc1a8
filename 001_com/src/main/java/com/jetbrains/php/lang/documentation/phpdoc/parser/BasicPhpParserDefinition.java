package com.jetbrains.php.lang.documentation.phpdoc.parser;

import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpLexer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParser;

/**
 * What every PHP parser definition shares: the PHP lexer and parser, and which tokens are whitespace,
 * comments (doc comments included) and string literals.
 */
public abstract class BasicPhpParserDefinition implements ParserDefinition {
  /** The root node type of a PHP file injected into another language's text. */
  protected static final IFileElementType INJECTED_PHP_FILE = PhpElementTypes.INJECTED_PHP_FILE;
  /**
   * The doc comment is one token of the PHP lexer. Listing it among the comments makes the
   * platform treat it as a comment, not as code for the PHP parser.
   */
  private static final TokenSet COMMENTS = TokenSet.orSet(PhpTokenTypes.COMMENTS, TokenSet.create(PhpDocElementTypes.DOC_COMMENT));
  /**
   * Heredoc contents count as a string literal, along with both quoted kinds.
   */
  private static final TokenSet STRINGS = TokenSet.create(PhpTokenTypes.STRING_LITERAL, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE,
                                                          PhpTokenTypes.HEREDOC_CONTENTS);

  @Override
  public Lexer createLexer(Project project) {
    return new PhpLexer(false);
  }

  @Override
  public PsiParser createParser(Project project) {
    return new PhpParser();
  }

  @Override
  public TokenSet getWhitespaceTokens() {
    return TokenSet.WHITE_SPACE;
  }

  @Override
  public TokenSet getCommentTokens() {
    return COMMENTS;
  }

  @Override
  public TokenSet getStringLiteralElements() {
    return STRINGS;
  }
}
