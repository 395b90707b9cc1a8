/*
 * Declares the colour keys of PHP highlighting. Each is registered under a fixed name with a
 * fallback key whose colours it takes until a scheme sets its own. Most fallbacks are
 * language-neutral keys, but several point at another key of this class and form chains, such as
 * VAR_VAR to VAR to the neutral local variable key. The syntax highlighter, the colour page's tags
 * and its descriptors all refer to these constants.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;

import static com.intellij.openapi.editor.colors.TextAttributesKey.createTextAttributesKey;

/**
 * The colour keys of PHP code: the lexer's tokens, the annotator's semantic highlighting and the PhpDoc markup. Each
 * falls back to the language-neutral key of the same kind.
 */
public final class PhpHighlightingData {
  /**
   * The string is the key's name, under which colour schemes store its colours; renaming it leaves
   * colours saved under the old name unused.
   */
  public static final TextAttributesKey KEYWORD = createTextAttributesKey("PHP_KEYWORD", DefaultLanguageHighlighterColors.KEYWORD);
  /**
   * Type hints take the keyword colour unless given their own. A key used as a fallback must be
   * declared above its users, since javac rejects a forward reference by simple name in a static
   * initialiser.
   */
  public static final TextAttributesKey PRIMITIVE_TYPE_HINT = createTextAttributesKey("PHP_PRIMITIVE_TYPE_HINT", KEYWORD);
  public static final TextAttributesKey IDENTIFIER = createTextAttributesKey("PHP_IDENTIFIER", DefaultLanguageHighlighterColors.IDENTIFIER);
  public static final TextAttributesKey NUMBER = createTextAttributesKey("PHP_NUMBER", DefaultLanguageHighlighterColors.NUMBER);
  public static final TextAttributesKey STRING = createTextAttributesKey("PHP_STRING", DefaultLanguageHighlighterColors.STRING);
  public static final TextAttributesKey COMMENT = createTextAttributesKey("PHP_COMMENT", DefaultLanguageHighlighterColors.LINE_COMMENT);
  public static final TextAttributesKey PARENTHESES = createTextAttributesKey("PHP_PARENTHESES", DefaultLanguageHighlighterColors.PARENTHESES);
  public static final TextAttributesKey COMMA = createTextAttributesKey("PHP_COMMA", DefaultLanguageHighlighterColors.COMMA);
  public static final TextAttributesKey PHP_CONCATENATION = createTextAttributesKey("PHP_CONCATENATION", DefaultLanguageHighlighterColors.OPERATION_SIGN);
  public static final TextAttributesKey PHP_SCRIPTING = createTextAttributesKey("PHP_SCRIPTING", DefaultLanguageHighlighterColors.TEMPLATE_LANGUAGE_COLOR);

  public static final TextAttributesKey VAR = createTextAttributesKey("PHP_VAR", DefaultLanguageHighlighterColors.LOCAL_VARIABLE);
  /**
   * Variable variables fall back to PHP_VAR, so recolouring plain variables also recolours them
   * until they get a colour of their own.
   */
  public static final TextAttributesKey VAR_VAR = createTextAttributesKey("PHP_VAR_VAR", VAR);
  /**
   * $this falls back to the keyword colour, not to the variable one.
   */
  public static final TextAttributesKey THIS_VAR = createTextAttributesKey("PHP_THIS_VAR", KEYWORD);
  public static final TextAttributesKey PARAMETER = createTextAttributesKey("PHP_PARAMETER", DefaultLanguageHighlighterColors.PARAMETER);
  /**
   * Falls back to the neutral parameter key rather than to PARAMETER above, so a colour set for
   * PHP parameters does not carry over to named arguments.
   */
  public static final TextAttributesKey NAMED_ARGUMENT = createTextAttributesKey("PHP_NAMED_ARGUMENT", DefaultLanguageHighlighterColors.PARAMETER);
  public static final TextAttributesKey CONSTANT = createTextAttributesKey("PHP_CONSTANT", DefaultLanguageHighlighterColors.CONSTANT);
  public static final TextAttributesKey PREDEFINED_SYMBOL = createTextAttributesKey("PHP_PREDEFINED_SYMBOL", DefaultLanguageHighlighterColors.PREDEFINED_SYMBOL);
  public static final TextAttributesKey GOTO_LABEL = createTextAttributesKey("PHP_GOTO_LABEL", DefaultLanguageHighlighterColors.LABEL);

  public static final TextAttributesKey CLASS = createTextAttributesKey("PHP_CLASS", DefaultLanguageHighlighterColors.CLASS_NAME);
  public static final TextAttributesKey INTERFACE = createTextAttributesKey("PHP_INTERFACE", DefaultLanguageHighlighterColors.INTERFACE_NAME);
  /**
   * Alias references follow the PHP class colour.
   */
  public static final TextAttributesKey ALIAS_REFERENCE = createTextAttributesKey("PHP_ALIAS_REFERENCE", CLASS);
  public static final TextAttributesKey ATTRIBUTE = createTextAttributesKey("PHP_ATTRIBUTE", DefaultLanguageHighlighterColors.METADATA);

  public static final TextAttributesKey FUNCTION = createTextAttributesKey("PHP_FUNCTION", DefaultLanguageHighlighterColors.FUNCTION_DECLARATION);
  public static final TextAttributesKey FUNCTION_CALL = createTextAttributesKey("PHP_FUNCTION_CALL", DefaultLanguageHighlighterColors.FUNCTION_CALL);
  public static final TextAttributesKey INSTANCE_METHOD_CALL = createTextAttributesKey("PHP_INSTANCE_METHOD_CALL", DefaultLanguageHighlighterColors.INSTANCE_METHOD);
  /**
   * Protected and private calls fall back to INSTANCE_METHOD_CALL, which itself falls back to the
   * neutral instance method key, so by default all three look alike.
   */
  public static final TextAttributesKey PROTECTED_INSTANCE_METHOD_CALL = createTextAttributesKey("PHP_PROTECTED_INSTANCE_METHOD_CALL", INSTANCE_METHOD_CALL);
  public static final TextAttributesKey PRIVATE_INSTANCE_METHOD_CALL = createTextAttributesKey("PHP_PRIVATE_INSTANCE_METHOD_CALL", INSTANCE_METHOD_CALL);
  public static final TextAttributesKey STATIC_METHOD_CALL = createTextAttributesKey("PHP_STATIC_METHOD_CALL", DefaultLanguageHighlighterColors.STATIC_METHOD);
  public static final TextAttributesKey INSTANCE_FIELD = createTextAttributesKey("PHP_INSTANCE_FIELD", DefaultLanguageHighlighterColors.INSTANCE_FIELD);
  /**
   * As with the method calls, protected, private and magic member access chain to INSTANCE_FIELD
   * and then to the neutral instance field key.
   */
  public static final TextAttributesKey PROTECTED_INSTANCE_FIELD = createTextAttributesKey("PHP_PROTECTED_INSTANCE_FIELD", INSTANCE_FIELD);
  public static final TextAttributesKey PRIVATE_INSTANCE_FIELD = createTextAttributesKey("PHP_PRIVATE_INSTANCE_FIELD", INSTANCE_FIELD);
  public static final TextAttributesKey STATIC_FIELD = createTextAttributesKey("PHP_STATIC_FIELD", DefaultLanguageHighlighterColors.STATIC_FIELD);
  public static final TextAttributesKey MAGIC_MEMBER_ACCESS = createTextAttributesKey("PHP_MAGIC_MEMBER_ACCESS", INSTANCE_FIELD);

  public static final TextAttributesKey DOC_COMMENT = createTextAttributesKey("PHP_DOC_COMMENT", DefaultLanguageHighlighterColors.DOC_COMMENT);
  public static final TextAttributesKey DOC_TAG = createTextAttributesKey("PHP_DOC_TAG", DefaultLanguageHighlighterColors.DOC_COMMENT_TAG);
  public static final TextAttributesKey DOC_MARKUP = createTextAttributesKey("PHP_DOC_MARKUP", DefaultLanguageHighlighterColors.DOC_COMMENT_MARKUP);
  public static final TextAttributesKey DOC_IDENTIFIER = createTextAttributesKey("PHP_DOC_IDENTIFIER", DefaultLanguageHighlighterColors.DOC_COMMENT_TAG_VALUE);
  /**
   * The PHPDoc variable, parameter, template parameter, property and method keys all fall back to
   * DOC_IDENTIFIER, so by default they share the doc tag value colour.
   */
  public static final TextAttributesKey DOC_VAR = createTextAttributesKey("PHP_DOC_VAR", DOC_IDENTIFIER);
  public static final TextAttributesKey DOC_PARAMETER = createTextAttributesKey("PHP_DOC_PARAMETER", DOC_IDENTIFIER);
  public static final TextAttributesKey DOC_TEMPLATE_PARAMETER = createTextAttributesKey("PHP_DOC_TEMPLATE_PARAMETER", DOC_IDENTIFIER);
  public static final TextAttributesKey DOC_PROPERTY_IDENTIFIER = createTextAttributesKey("PHP_DOC_PROPERTY_IDENTIFIER", DOC_IDENTIFIER);
  public static final TextAttributesKey DOC_METHOD_IDENTIFIER = createTextAttributesKey("PHP_DOC_METHOD_IDENTIFIER", DOC_IDENTIFIER);

  private PhpHighlightingData() {
  }
}
