/*
 * A single select override keeps the ranges of the base handler and appends at most the
 * inner-content ranges of a group whose first and last children are its braces.
 */
package com.jetbrains.php.lang.editor.selection;

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandlerBase;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Extends the selection in a braced statement group to what stands between its braces (whole lines where the content
 * fills them), before the group with its braces.
 */
public abstract class BasicPhpStatementGroupSelectioner extends ExtendWordSelectionHandlerBase {
  @Override
  public List<TextRange> select(@NotNull PsiElement e, @NotNull CharSequence editorText, int cursorOffset, @NotNull Editor editor) {
    List<TextRange> result = super.select(e, editorText, cursorOffset, editor);
    PsiElement first = e.getFirstChild();
    PsiElement last = e.getLastChild();
    // Only a node whose first child is an opening brace and whose last child is a closing brace,
    // two distinct children, counts as a braced group; anything else returns the base ranges
    // unchanged.
    if (first == null || last == null || first == last ||
        !PhpPsiUtil.isOfType(first, PhpTokenTypes.chLBRACE) || !PhpPsiUtil.isOfType(last, PhpTokenTypes.chRBRACE)) {
      return result;
    }
    // The range runs from just after the opening brace to the closing brace, then both ends are
    // trimmed of whitespace; for "{\n  a();\n}" it shrinks to "a();".
    int start = first.getTextRange().getEndOffset();
    int end = last.getTextRange().getStartOffset();
    while (start < end && Character.isWhitespace(editorText.charAt(start))) start++;
    while (end > start && Character.isWhitespace(editorText.charAt(end - 1))) end--;
    // An empty or whitespace-only group leaves start equal to end, so nothing is added; otherwise
    // expandToWholeLine turns the trimmed range into the selections offered.
    if (start < end) result.addAll(expandToWholeLine(editorText, new TextRange(start, end)));
    return result;
  }
}
