/*
 * Registers the editor colour keys used to highlight Smarty templates. Each key pairs a stable
 * external name, which colour schemes store and look up, with a platform default key whose
 * attributes it inherits until a scheme overrides it. Highlighters and settings pages can refer to
 * either the key or its name string.
 */
package com.jetbrains.smarty;

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.HighlighterColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;

public final class SmartyHighlighterData {
    /**
     * The string constants are the external names of the keys built beside them, so renaming one
     * changes how saved colour schemes find that key.
     */
    public final static String KEYWORD_ID = "SMARTY_KEYWORD";
    public final static TextAttributesKey KEYWORD = TextAttributesKey.createTextAttributesKey(KEYWORD_ID, DefaultLanguageHighlighterColors.KEYWORD);

    public final static String COMMENT_ID = "SMARTY_COMMENT";
    /**
     * Comments fall back to the platform's line-comment colour rather than to a block-comment
     * colour.
     */
    public final static TextAttributesKey COMMENT = TextAttributesKey.createTextAttributesKey(COMMENT_ID, DefaultLanguageHighlighterColors.LINE_COMMENT);

    public final static String NUMBER_ID = "SMARTY_NUMBER";
    public final static TextAttributesKey NUMBER = TextAttributesKey.createTextAttributesKey(NUMBER_ID, DefaultLanguageHighlighterColors.NUMBER);

    public final static String STRING_ID = "SMARTY_STRING";
    public final static TextAttributesKey STRING = TextAttributesKey.createTextAttributesKey(STRING_ID, DefaultLanguageHighlighterColors.STRING);

    public final static String OPERATION_SIGN_ID = "SMARTY_OPERATION_SIGN";
    public final static TextAttributesKey OPERATION_SIGN = TextAttributesKey.createTextAttributesKey(OPERATION_SIGN_ID, DefaultLanguageHighlighterColors.OPERATION_SIGN);

    public final static String BRACKETS_ID = "SMARTY_BRACKETS";
    /**
     * Bracket tokens borrow the platform brace colour.
     */
    public final static TextAttributesKey BRACKETS = TextAttributesKey.createTextAttributesKey(BRACKETS_ID, DefaultLanguageHighlighterColors.BRACES);

    public final static String BAD_CHARACTER_ID = "SMARTY_BAD_CHARACTER";
    /**
     * Falls back to the generic bad-character attributes, not a language-default key.
     */
    public final static TextAttributesKey BAD_CHARACTER = TextAttributesKey.createTextAttributesKey(BAD_CHARACTER_ID, HighlighterColors.BAD_CHARACTER);

    public final static String IDENTIFIER_ID = "SMARTY_IDENTIFIER";
    public final static TextAttributesKey IDENTIFIER = TextAttributesKey.createTextAttributesKey(IDENTIFIER_ID, DefaultLanguageHighlighterColors.IDENTIFIER);

    /**
     * Uses the template-language background default so Smarty regions can be tinted apart from the
     * surrounding markup; unlike the others, its external name has no constant of its own.
     */
    public final static TextAttributesKey SMARTY_TEMPLATE = TextAttributesKey.createTextAttributesKey(
        "SMARTY_BACKGROUND",
        DefaultLanguageHighlighterColors.TEMPLATE_LANGUAGE_COLOR
    );
}
