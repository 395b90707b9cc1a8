package com.jetbrains.smarty.lang;

import com.intellij.codeInsight.highlighting.TemplateLanguageErrorFilter;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.smarty.SmartyFileViewProvider;

/**
 * Error filter for Smarty templates: takes the tokens that mark template text and the view
 * provider class, and applies only to the JavaScript and HTML languages.
 */
public final class SmartyHighlightErrorFilter extends TemplateLanguageErrorFilter {
    private static final String JS_LANG_ID = "JavaScript";

    private SmartyHighlightErrorFilter() {
        super(TokenSet.create(SmartyTokenTypes.START_TAG_START, SmartyElementTypes.TEMPLATE_HTML_TEXT),
                SmartyFileViewProvider.class, JS_LANG_ID, HTMLLanguage.INSTANCE.getID());
    }
}
