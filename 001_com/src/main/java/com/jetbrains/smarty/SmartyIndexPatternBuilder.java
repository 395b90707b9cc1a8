/*
 * Tells the to-do and index-pattern search how to find comments in Smarty files. It supplies a
 * Smarty lexer, names the comment token type to scan, and sets how much of each comment token is
 * trimmed before patterns are matched.
 */
package com.jetbrains.smarty;

import com.intellij.lexer.Lexer;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.search.IndexPatternBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.smarty.lang.SmartyTokenTypes;
import com.jetbrains.smarty.lang.lexer.SmartyLexer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SmartyIndexPatternBuilder implements IndexPatternBuilder {
    @Override
    public @Nullable Lexer getIndexingLexer(final @NotNull PsiFile file) {
        // Other file types get null, so this builder only lexes Smarty files.
        return file instanceof SmartyFile ? SmartyLexer.createLexer(file.getProject()) : null;
    }

    @Override
    public @Nullable TokenSet getCommentTokenSet(final @NotNull PsiFile file) {
        // Returned whatever the file is; it only matters when a lexer was supplied above.
        return TokenSet.create(SmartyTokenTypes.COMMENT);
    }

    @Override
    public int getCommentStartDelta(final IElementType tokenType) {
        // Nothing is trimmed from the start of a comment token.
        return 0;
    }

    @Override
    public int getCommentEndDelta(final IElementType tokenType) {
        // The last two characters of every comment token are left out of pattern matching,
        // whatever the token type.
        return 2;
    }
}
