package com.jetbrains.smarty.lang;

import com.intellij.lang.ASTNode;
import com.intellij.psi.formatter.WhiteSpaceFormattingStrategyAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * Lets the formatter treat template HTML text that is empty or blank as whitespace.
 */
final class SmartyWhiteSpaceFormattingStrategy extends WhiteSpaceFormattingStrategyAdapter {
    @Override
    public boolean containsWhitespacesOnly(@NotNull ASTNode node) {
        // trim() drops only characters up to U+0020, so text made of non-breaking spaces is not
        // treated as whitespace.
        return node.getElementType() == SmartyElementTypes.TEMPLATE_HTML_TEXT && node.getText().trim().isEmpty();
    }
}
