/*
 * Colours PHP text by token type: the highlighting lexer splits the text, and getTokenHighlights
 * looks up each token type in one static map shared with subclasses.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase;
import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The syntax highlighter of PHP text: the highlighting lexer over an optional base lexer, and the colour key of each
 * PHP token type (subclasses add their own to {@link #ATTRIBUTES}).
 */
public class BasicPhpFileSyntaxHighlighter extends SyntaxHighlighterBase {
  /**
   * Shared by every instance and subclass. A token type put twice keeps the later key, since
   * HashMap.put replaces the earlier one.
   */
  protected static final Map<IElementType, TextAttributesKey> ATTRIBUTES = new HashMap<>();

  static {
    // These calls use the fillMap overload that takes a TokenSet and then the key.
    fillMap(ATTRIBUTES, PhpTokenTypes.tsKEYWORDS, PhpHighlightingData.KEYWORD);
    fillMap(ATTRIBUTES, PhpTokenTypes.tsNUMBERS, PhpHighlightingData.NUMBER);
    fillMap(ATTRIBUTES, PhpTokenTypes.tsSTRINGS, PhpHighlightingData.STRING);
    fillMap(ATTRIBUTES, PhpTokenTypes.tsSTRING_EDGE, PhpHighlightingData.STRING);
    fillMap(ATTRIBUTES, PhpTokenTypes.COMMENTS, PhpHighlightingData.COMMENT);
    fillMap(ATTRIBUTES, PhpTokenTypes.tsPARENTHESES, PhpHighlightingData.PARENTHESES);
    fillMap(ATTRIBUTES, PhpTokenTypes.tsPHP_OPENING_TAGS, PhpHighlightingData.PHP_SCRIPTING);
    // From here the other overload is used, with the key first and then the token types, so the
    // argument order flips while each line still maps its tokens to the key.
    fillMap(ATTRIBUTES, PhpHighlightingData.PHP_SCRIPTING, PhpTokenTypes.PHP_CLOSING_TAG);
    fillMap(ATTRIBUTES, PhpHighlightingData.COMMA, PhpTokenTypes.opCOMMA);
    fillMap(ATTRIBUTES, PhpHighlightingData.PHP_CONCATENATION, PhpTokenTypes.opCONCAT);
    fillMap(ATTRIBUTES, PhpHighlightingData.VAR, PhpTokenTypes.VARIABLE);
    fillMap(ATTRIBUTES, PhpHighlightingData.IDENTIFIER, PhpTokenTypes.IDENTIFIER);
    fillMap(ATTRIBUTES, PhpHighlightingData.DOC_COMMENT, PhpDocStubElementTypes.DOC_COMMENT);
  }

  /**
   * When this is null, the highlighting lexer falls back to a PHP file lexer.
   */
  protected final @Nullable Lexer myBaseLexer;
  protected @Nullable Project myProject;

  public BasicPhpFileSyntaxHighlighter(@Nullable Lexer baseLexer) {
    myBaseLexer = baseLexer;
  }

  @Override
  public @NotNull Lexer getHighlightingLexer() {
    // Makes a new lexer on each call, so no lexer state is shared between callers.
    return new BasicPhpHighlightingLexer(myBaseLexer);
  }

  @Override
  public TextAttributesKey @NotNull [] getTokenHighlights(IElementType tokenType) {
    // pack turns a missing entry into an empty array, which leaves that token uncoloured.
    return pack(ATTRIBUTES.get(tokenType));
  }
}
