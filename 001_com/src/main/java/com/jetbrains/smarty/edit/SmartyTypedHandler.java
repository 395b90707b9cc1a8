/*
 * Adjusts typing in Smarty templates, and in HTML files under the Smarty view provider when the
 * left delimiter is '{'. It types a '{' itself, and it either doubles or steps over '#' characters
 * next to tag openers and identifiers. When the last character of the right delimiter is typed,
 * insertCloseTagIfNeeded takes over. That helper steps over or inserts the character, reads
 * highlighter tokens back to the function name of the tag just closed, and checks the Smarty PSI
 * for error elements. It commits the document before those lookups so the PSI reflects the text
 * just typed.
 */
package com.jetbrains.smarty.edit;

import com.intellij.codeInsight.editorActions.TypedHandlerDelegate;
import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.editor.EditorModificationUtilEx;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.smarty.SmartyCompletionContributor;
import com.jetbrains.smarty.SmartyFileType;
import com.jetbrains.smarty.SmartyFileViewProvider;
import com.jetbrains.smarty.SmartyLanguage;
import com.jetbrains.smarty.config.SmartyConfiguration;
import com.jetbrains.smarty.lang.SmartyTokenTypes;
import com.jetbrains.smarty.lang.lexer.SmartyLexer;
import com.jetbrains.smarty.lang.psi.SmartyCompositeElementTypes;
import com.jetbrains.smarty.lang.psi.SmartyTag;

import org.jetbrains.annotations.NotNull;

public final class SmartyTypedHandler extends TypedHandlerDelegate {

    @NotNull
    @Override
    public Result beforeCharTyped(final char c, @NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiFile file, @NotNull final FileType fileType) {
        // The Smarty-language PSI of the same view provider, used for element lookups around the
        // caret.
        final PsiFile smarty = file.getViewProvider().getPsi(SmartyLanguage.INSTANCE);
        final SmartyConfiguration config = SmartyConfiguration.getInstance(project);

        // In HTML files only a typed '{' is handled, and only when the configured left delimiter
        // is exactly '{'; any other character returns CONTINUE.
        if (file.getFileType() == SmartyFileType.INSTANCE || (file.getViewProvider() instanceof SmartyFileViewProvider && c == '{' && file.getFileType() == HtmlFileType.INSTANCE && "{".equals(config.getSmartyDelimiters().first))) {
            final int offset = editor.getCaretModel().getOffset();

            // With a caret shift of 0 the '{' goes in front of the caret; the commit and then the
            // one-step move leave the caret after it, and STOP keeps the default handler from
            // typing it again.
            if ("{".equals(config.getSmartyDelimiters().first) && c == '{') {
                typeInStringAndMoveCaret(editor, String.valueOf(c), 0);

                PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
                documentManager.commitDocument(editor.getDocument());

                EditorModificationUtil.moveCaretRelatively(editor, 1);

                return Result.STOP;
            }
            // Only the final character of the right delimiter triggers tag completion, e.g. '}'
            // for a delimiter "-}".
            final String rightDelimiter = SmartyLexer.getRightDelimiter(project);
            final char rightDelimiterLastSymbol = rightDelimiter.charAt(rightDelimiter.length() - 1);
            if (c == rightDelimiterLastSymbol) {
                // Inside a Smarty comment token or a token of another language, the character is
                // typed normally.
                if (editor.getHighlighter().createIterator(editor.getCaretModel().getOffset()).getTokenType() == SmartyTokenTypes.COMMENT ||
                        editor.getHighlighter().createIterator(editor.getCaretModel().getOffset()).getTokenType().getLanguage() != SmartyLanguage.INSTANCE) {
                    return Result.CONTINUE;
                }

                insertCloseTagIfNeeded(editor, smarty, project, rightDelimiterLastSymbol);
                return Result.STOP;
            }
            if (smarty != null) {
                // Right after a START_TAG_START, a typed '#' either steps over a '#' already at
                // the caret or is doubled.
                if (c == '#') {
                    final int off = editor.getCaretModel().getOffset();
                    final PsiElement elementAt = smarty.findElementAt(off - 1);

                    if (PhpPsiUtil.isOfType(elementAt, SmartyTokenTypes.START_TAG_START)) {
                        final char lastSymbol = getCharAt(editor.getDocument(), offset);

                        if (lastSymbol == '#') {
                            EditorModificationUtil.moveCaretRelatively(editor, 1);
                            return Result.STOP;
                        }

                        // Inserts a second '#' after the caret and returns CONTINUE so the default
                        // handler types the first: typing '#' after '{' yields '{#|#' with the
                        // caret between them.
                        EditorModificationUtilEx.insertStringAtCaret(editor, "#", true, 0);
                    } else if (PhpPsiUtil.isOfType(elementAt, SmartyTokenTypes.IDENTIFIER)) {
                        final char lastSymbol = getCharAt(editor.getDocument(), offset);

                        if (lastSymbol == '#') {
                            EditorModificationUtil.moveCaretRelatively(editor, 1);
                            return Result.STOP;
                        }
                    } else if (PhpPsiUtil.isOfType(elementAt, SmartyTokenTypes.SHARP)) {
                        EditorModificationUtil.moveCaretRelatively(editor, 1);

                        return Result.STOP;
                    }
                }
            }
        }

        return Result.CONTINUE;
    }

    /**
     * Returns '\0' for offsets outside the document, such as a caret at the very end, so callers
     * can compare without bounds checks.
     */
    private static char getCharAt(Document document, int offset) {
        if (offset < document.getTextLength() && offset >= 0) {
            return document.getCharsSequence().charAt(offset);
        }

        return '\0';
    }

    private static void typeInStringAndMoveCaret(Editor editor, String string, int caretShift) {
        EditorModificationUtilEx.insertStringAtCaret(editor, string, true, caretShift);
    }

    /**
     * Returns true only when a closing tag was inserted; the typed delimiter character is inserted
     * unless it already sits at the caret, and either way the caret ends up after it.
     */
    public static boolean insertCloseTagIfNeeded(final Editor editor, PsiFile smarty, Project project, char c) {
        final Document document = editor.getDocument();
        final PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
        int offset = editor.getCaretModel().getOffset();
        documentManager.commitDocument(document);
        char charAt = getCharAt(document, offset);

        if (charAt != c) {
            typeInStringAndMoveCaret(editor, String.valueOf(c), 0);
            documentManager.commitDocument(document);
        }

        EditorModificationUtil.moveCaretRelatively(editor, 1);
        offset++;
        // Offset now points past the delimiter character, so offset - 2 is the token just before
        // it. The loop walks back to the tag's function name and gives up at a tag start met
        // first, as in {$var}, or at the beginning of the text.
        final HighlighterIterator highlighterIterator = editor.getHighlighter().createIterator(offset - 2);
        while (!highlighterIterator.atEnd() && !highlighterIterator.getTokenType().equals(SmartyTokenTypes.PREDEFINED_FUNCTION)) {
            if (highlighterIterator.getTokenType() == SmartyTokenTypes.START_TAG_START || highlighterIterator.getTokenType() == SmartyTokenTypes.END_TAG_START) {
                return false;
            }
            highlighterIterator.retreat();
        }
        if (highlighterIterator.atEnd()) {
            return false;
        }
        if (!highlighterIterator.atEnd()) {
            // A function preceded by END_TAG_START belongs to a closing tag such as {/if}, so
            // nothing is inserted.
            highlighterIterator.retreat();
            if (!highlighterIterator.atEnd() && highlighterIterator.getTokenType().equals(SmartyTokenTypes.END_TAG_START)) {
                return false;
            }
            highlighterIterator.advance();
        }
        final String tagName = document.getCharsSequence().subSequence(highlighterIterator.getStart(), highlighterIterator.getEnd()).toString();
        // Functions for which isUnique holds get no closing tag.
        if (SmartyCompletionContributor.isUnique(tagName)) {
            return false;
        }

        // From the element at the function name, the code climbs past TAG elements; an error
        // element as the last child of the element reached makes insertion needed.
        PsiElement currentElement = smarty.findElementAt(highlighterIterator.getStart());
        while (PhpPsiUtil.isOfType(currentElement, SmartyCompositeElementTypes.TAG)) {
            currentElement = currentElement.getParent();
        }

        if (currentElement == null) {
            return false;
        }

        boolean needToInsertEndTag = false;
        if (currentElement.getLastChild() instanceof PsiErrorElement) {
            needToInsertEndTag = true;
        } else {
            // Otherwise, scan every token from the start of the text up to the caret for the same
            // function name whose enclosing SmartyTag ends in an error element; the first such tag
            // is enough.
            final HighlighterIterator iterator = editor.getHighlighter().createIterator(0);
            while (iterator.getStart() < offset) {
                if (iterator.getTokenType() == SmartyTokenTypes.PREDEFINED_FUNCTION) {
                    final String tagNameFound = document.getCharsSequence().subSequence(iterator.getStart(), iterator.getEnd()).toString();
                    if (tagName.equals(tagNameFound)) {
                        PsiElement element = smarty.findElementAt(iterator.getStart());
                        element = PhpPsiUtil.getParentOfClass(element, SmartyTag.class);

                        if (element != null && element.getLastChild() instanceof PsiErrorElement) {
                            needToInsertEndTag = true;
                            break;
                        }
                    }
                }
                iterator.advance();
            }
        }
        if (needToInsertEndTag) {
            // Inserts the closing tag with caret shift 0 so the caret stays between the tags: with
            // '{' and '}' delimiters, typing '}' in '{if $x' gives '{if $x}|{/if}'.
            typeInStringAndMoveCaret(editor, SmartyLexer.getLeftDelimiter(project) + "/" + tagName + SmartyLexer.getRightDelimiter(project), 0);
            return true;
        }
        return false;
    }
}
