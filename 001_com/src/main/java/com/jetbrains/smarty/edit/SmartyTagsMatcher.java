/*
 * Decides which highlighter tokens in a Smarty template act as braces and which of them pair, for
 * the editor's brace matching. Each query first checks the PairedBraceMatcher registered for the
 * token's own language. For a token of another language, it then hands off to the BraceMatcher
 * extension registered for that language's file type. Only after that does it fall back to
 * Smarty's own pairs: square brackets, parentheses, and a tag's START_TAG_START with its TAG_END.
 * When isRBraceToken inspects neighbouring tokens, it moves the caller's HighlighterIterator and
 * steps it back to its starting token before returning.
 */
package com.jetbrains.smarty.edit;

import com.intellij.codeInsight.highlighting.BraceMatcher;
import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.lang.BracePair;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageBraceMatching;
import com.intellij.lang.PairedBraceMatcher;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeExtensionPoint;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.smarty.SmartyCompletionContributor;
import com.jetbrains.smarty.SmartyFileType;
import com.jetbrains.smarty.SmartyLanguage;
import com.jetbrains.smarty.lang.SmartyTokenTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SmartyTagsMatcher implements BraceMatcher {
    /**
     * Only brackets and parentheses are plain pairs here; the tag delimiters get explicit checks
     * below because a TAG_END counts as closing only in some tags.
     */
    private static final BracePair[] PAIRS = {
            new BracePair(SmartyTokenTypes.L_BRACKET, SmartyTokenTypes.R_BRACKET, false),
            new BracePair(SmartyTokenTypes.L_PAR, SmartyTokenTypes.R_PAR, false),
    };

    /**
     * The language's hash code serves as the group id, so braces are grouped per language of their
     * token.
     */
    @Override
    public int getBraceTokenGroupId(@NotNull final IElementType tokenType) {
        final Language language = tokenType.getLanguage();
        return language.hashCode();
    }

    @Override
    public boolean isLBraceToken(@NotNull final HighlighterIterator iterator, @NotNull final CharSequence fileText, @NotNull final FileType fileType) {
        final IElementType tokenType = iterator.getTokenType();

        // The language's own matcher is checked first, so a left brace listed there is accepted
        // before any delegate or Smarty logic runs.
        final PairedBraceMatcher matcher = LanguageBraceMatching.INSTANCE.forLanguage(tokenType.getLanguage());

        if (matcher != null) {
            for (BracePair pair : matcher.getPairs()) {
                if (pair.getLeftBraceType() == tokenType) {
                    return true;
                }
            }
        }

        // A non-Smarty token goes to the first BraceMatcher extension whose file type name equals
        // its language's file type, with XML mapped to HTML for the call; if no extension matches,
        // the Smarty checks below still run.
        if (!iterator.getTokenType().getLanguage().equals(SmartyLanguage.INSTANCE)) {
            final FileType delegateFileType = iterator.getTokenType().getLanguage().getAssociatedFileType();
            if (delegateFileType != null && delegateFileType != SmartyFileType.INSTANCE) {
                for (FileTypeExtensionPoint<BraceMatcher> ext : BraceMatcher.EP_NAME.getExtensionList()) {
                    if (ext.filetype != null && ext.filetype.equals(delegateFileType.getName())) {
                        return ext.getInstance().isLBraceToken(iterator, fileText, delegateFileType instanceof XmlFileType ? HtmlFileType.INSTANCE : delegateFileType);
                    }
                }
            }
        }

        for (BracePair pair : PAIRS) {
            if (pair.getLeftBraceType() == tokenType) {
                return true;
            }
        }

        // Every Smarty tag opener counts as a left brace; whether it gets a partner depends on how
        // isRBraceToken judges the matching TAG_END.
        return tokenType == SmartyTokenTypes.START_TAG_START;
    }

    @Override
    public boolean isRBraceToken(@NotNull final HighlighterIterator iterator, @NotNull final CharSequence fileText, @NotNull final FileType fileType) {
        final IElementType tokenType = iterator.getTokenType();

        final PairedBraceMatcher matcher = LanguageBraceMatching.INSTANCE.forLanguage(tokenType.getLanguage());

        if (matcher != null) {
            for (BracePair pair : matcher.getPairs()) {
                if (pair.getRightBraceType() == tokenType) {
                    return true;
                }
            }
        }

        if (!iterator.getTokenType().getLanguage().equals(SmartyLanguage.INSTANCE)) {
            final FileType delegateFileType = iterator.getTokenType().getLanguage().getAssociatedFileType();
            if (delegateFileType != null && delegateFileType != SmartyFileType.INSTANCE) {
                for (FileTypeExtensionPoint<BraceMatcher> ext : BraceMatcher.EP_NAME.getExtensionList()) {
                    if (ext.filetype != null && ext.filetype.equals(delegateFileType.getName())) {
                        return ext.getInstance().isRBraceToken(iterator, fileText, delegateFileType instanceof XmlFileType ? HtmlFileType.INSTANCE : delegateFileType);
                    }
                }
            }
        }

        // A SHARP closes only right after an IDENTIFIER, as the second '#' in {#name#}; the
        // retreat and advance peek at the previous token and leave the iterator where it was.
        if (tokenType == SmartyTokenTypes.SHARP) {
            iterator.retreat();
            final IElementType nextTokenType = iterator.getTokenType();
            iterator.advance();
            if (nextTokenType == SmartyTokenTypes.IDENTIFIER) {
                return true;
            }
            return false;
        }

        for (BracePair pair : PAIRS) {
            if (pair.getRightBraceType() == tokenType) {
                return true;
            }
        }

        // For a TAG_END, walk back to the nearest START_TAG_START or PREDEFINED_FUNCTION, counting
        // the steps in iteratorBackwardOffset so that every exit can advance the iterator back to
        // its starting token.
        if (tokenType != SmartyTokenTypes.TAG_END) {
            return false;
        }
        int iteratorBackwardOffset = 0;
        while (!iterator.atEnd() && iterator.getTokenType() != SmartyTokenTypes.PREDEFINED_FUNCTION && iterator.getTokenType() != SmartyTokenTypes.START_TAG_START) {
            iterator.retreat();
            iteratorBackwardOffset++;
        }

        // Reaching START_TAG_START first means no predefined function sits in this tag, as in a
        // variable output, so its TAG_END closes it.
        if (!iterator.atEnd() && iterator.getTokenType() == SmartyTokenTypes.START_TAG_START) {
            returnIteratorBack(iterator, -iteratorBackwardOffset);
            return true;
        } else if (!iterator.atEnd() && iterator.getTokenType() == SmartyTokenTypes.PREDEFINED_FUNCTION) {
            String functionName = fileText.subSequence(iterator.getStart(), iterator.getEnd()).toString();
            // A function for which isUnique holds stands alone, so its TAG_END closes. For other
            // functions, the code skips whitespace before the name, and only an END_TAG_START
            // there, as in {/if}, makes the TAG_END closing. The TAG_END of an opening {if $x}
            // therefore is not one.
            if (SmartyCompletionContributor.isUnique(functionName)) {
                returnIteratorBack(iterator, -iteratorBackwardOffset);
                return true;
            } else {
                iterator.retreat();
                ++iteratorBackwardOffset;
                while (!iterator.atEnd() && iterator.getTokenType() == SmartyTokenTypes.WHITE_SPACE) {
                    iterator.retreat();
                    ++iteratorBackwardOffset;
                }
                final boolean returnValue = iterator.getTokenType() == SmartyTokenTypes.END_TAG_START;
                returnIteratorBack(iterator, -iteratorBackwardOffset);
                return returnValue;
            }
        }
        // Hit the start of the text without finding either token: restore the iterator and report
        // no brace.
        returnIteratorBack(iterator, -iteratorBackwardOffset);
        return false;
    }

    /**
     * Moves the iterator by the given number of tokens: a negative offset advances it, a positive one retreats it
     */
    private static void returnIteratorBack(HighlighterIterator iterator, int offset) {
        // Callers pass the negated number of retreats, e.g. -3 after three retreats, so this
        // advances three times and lands on the original token.
        while (offset != 0) {
            if (offset < 0) {
                iterator.advance();
                ++offset;
            } else {
                iterator.retreat();
                --offset;
            }
        }
    }

    @Override
    public boolean isPairBraces(@NotNull final IElementType tokenType1, @NotNull final IElementType tokenType2) {
        // The language matcher decides on the first pair that contains tokenType1, returning
        // whether tokenType2 is its counterpart without looking at later pairs.
        final PairedBraceMatcher matcher = LanguageBraceMatching.INSTANCE.forLanguage(tokenType1.getLanguage());

        if (matcher != null) {
            for (BracePair pair : matcher.getPairs()) {
                if (pair.getLeftBraceType() == tokenType1) {
                    return pair.getRightBraceType() == tokenType2;
                } else if (pair.getRightBraceType() == tokenType1) {
                    return pair.getLeftBraceType() == tokenType2;
                }
            }
        }

        final FileType fileType1 = tokenType1.getLanguage().getAssociatedFileType();
        final FileType fileType2 = tokenType2.getLanguage().getAssociatedFileType();
        // Tokens whose languages map to different file types never pair; a shared non-Smarty file
        // type is handed to that type's registered BraceMatcher.
        if (fileType2 != fileType1) {
            return false;
        }
        if (fileType1 != SmartyFileType.INSTANCE && fileType1 != null) {
            for (FileTypeExtensionPoint<BraceMatcher> ext : BraceMatcher.EP_NAME.getExtensionList()) {
                if (ext.filetype.equals(fileType1.getName())) {
                    return ext.getInstance().isPairBraces(tokenType1, tokenType2);
                }
            }
        }
        for (BracePair pair : PAIRS) {
            if (pair.getLeftBraceType() == tokenType1) {
                return pair.getRightBraceType() == tokenType2;
            } else if (pair.getRightBraceType() == tokenType1) {
                return pair.getLeftBraceType() == tokenType2;
            }
        }
        // Tag delimiters pair in either order, matching what getOppositeBraceTokenType returns for
        // them.
        return (tokenType1 == SmartyTokenTypes.START_TAG_START && tokenType2 == SmartyTokenTypes.TAG_END) ||
                (tokenType1 == SmartyTokenTypes.TAG_END && tokenType2 == SmartyTokenTypes.START_TAG_START);
    }

    @Override
    public boolean isStructuralBrace(@NotNull final HighlighterIterator iterator, @NotNull final CharSequence text, @NotNull final FileType fileType) {
        // Every brace is treated as structural, whatever the token or file type.
        return true;
    }

    @Override
    @Nullable
    public IElementType getOppositeBraceTokenType(@NotNull final IElementType type) {
        // The lookup order is the language matcher, then PAIRS, then the tag delimiters; unlike
        // the other queries, no file-type delegate is consulted, and null means no opposite is
        // known.
        final PairedBraceMatcher matcher = LanguageBraceMatching.INSTANCE.forLanguage(type.getLanguage());

        if (matcher != null) {
            for (BracePair pair : matcher.getPairs()) {
                if (pair.getLeftBraceType() == type) {
                    return pair.getRightBraceType();
                } else if (pair.getRightBraceType() == type) {
                    return pair.getLeftBraceType();
                }
            }
        }

        for (BracePair pair : PAIRS) {
            if (pair.getLeftBraceType() == type)
                return pair.getRightBraceType();
            if (pair.getRightBraceType() == type)
                return pair.getLeftBraceType();
        }
        if (type == SmartyTokenTypes.START_TAG_START) {
            return SmartyTokenTypes.TAG_END;
        } else if (type == SmartyTokenTypes.TAG_END) {
            return SmartyTokenTypes.START_TAG_START;
        }
        return null;
    }

    @Override
    public boolean isPairedBracesAllowedBeforeType(@NotNull final IElementType lbraceType, @Nullable final IElementType contextType) {
        return true;
    }

    @Override
    public int getCodeConstructStart(@NotNull final PsiFile psiFile, int openingBraceOffset) {
        // The construct is taken to begin at the opening brace itself, with no look-back.
        return openingBraceOffset;
    }
}
