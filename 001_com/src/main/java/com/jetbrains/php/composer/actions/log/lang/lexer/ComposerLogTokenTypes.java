/*
 * Defines the token types the Composer log lexer emits, together with the token sets that the
 * parser definition uses. Custom tokens are ComposerLogTokenType instances bound to the Composer
 * log language. White space and bad character reuse the platform's shared types.
 */
package com.jetbrains.php.composer.actions.log.lang.lexer;

import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.composer.actions.log.lang.ComposerLogLanguage;

import org.jetbrains.annotations.NotNull;

public final class ComposerLogTokenTypes {
  public static final IElementType TEXT = new ComposerLogTokenType("TEXT");
  public static final IElementType SUMMARY_TEXT = new ComposerLogTokenType("SUMMARY_TEXT");
  public static final IElementType COMMAND_TEXT = new ComposerLogTokenType("COMMAND_TEXT");
  /**
   * Sharing the platform white space type lets the WHITESPACES set match what the platform already
   * treats as white space.
   */
  public static final IElementType WHITE_SPACE = TokenType.WHITE_SPACE;
  public static final IElementType BAD_CHARACTER = TokenType.BAD_CHARACTER;
  public static final IElementType MESSAGE_ID = new ComposerLogTokenType("MESSAGE_ID");
  public static final IElementType SETTINGS_ID_TAG_START = new ComposerLogTokenType("SETTINGS_ID_TAG_START");
  public static final IElementType COMMAND_TAG_START = new ComposerLogTokenType("COMMAND_TAG_START");
  public static final IElementType OUTPUT_TEXT = new ComposerLogTokenType("OUTPUT_TEXT");

  /**
   * The log language has no comments or string literals, so both of these sets stay empty.
   */
  public static final TokenSet COMMENTS = TokenSet.EMPTY;
  public static final TokenSet WHITESPACES = TokenSet.create(WHITE_SPACE);
  public static final TokenSet STRING_LITERALS = TokenSet.EMPTY;

  /**
   * Binds each debug name to the Composer log language, so these tokens belong to that language.
   */
  public static class ComposerLogTokenType extends IElementType {
    public ComposerLogTokenType(@NotNull String debugName) {
      super(debugName, ComposerLogLanguage.INSTANCE);
    }
  }
}
