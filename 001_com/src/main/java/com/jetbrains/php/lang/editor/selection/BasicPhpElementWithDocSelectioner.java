package com.jetbrains.php.lang.editor.selection;

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandlerBase;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends the selection of a declaration over the comments right before it (its doc comment first of all), and the
 * selection of a doc comment over the declaration it documents.
 */
public abstract class BasicPhpElementWithDocSelectioner extends ExtendWordSelectionHandlerBase {
  protected abstract boolean isDocComment(PsiElement element);

  protected abstract boolean isPsiComment(PsiElement element);

  /** The element the doc comment documents, if any. */
  protected abstract @Nullable PsiElement getDocCommentOwner(PsiElement comment);

  protected abstract @Nullable PsiElement getPrevSibling(PsiElement element);

  @Override
  public List<TextRange> select(@NotNull PsiElement e, @NotNull CharSequence editorText, int cursorOffset, @NotNull Editor editor) {
    List<TextRange> result = super.select(e, editorText, cursorOffset, editor);
    // A doc comment grows to cover its owner, not over earlier comments.
    if (isDocComment(e)) {
      PsiElement owner = getDocCommentOwner(e);
      if (owner != null) {
        // From the comment's start to the owner's end, grown to whole lines.
        result.addAll(expandToWholeLine(editorText, new TextRange(e.getTextRange().getStartOffset(), owner.getTextRange().getEndOffset())));
      }
      return result;
    }
    PsiElement first = null;
    // Walks back over whitespace and comments; the first other sibling stops the walk.
    for (PsiElement prev = getPrevSibling(e); prev != null; prev = getPrevSibling(prev)) {
      if (prev instanceof PsiWhiteSpace) continue;
      if (!isDocComment(prev) && !isPsiComment(prev)) break;
      // By the end of the walk, first is the earliest comment in the run.
      first = prev;
    }
    // Without any comment before it, the element keeps only the usual ranges.
    if (first != null) {
      result.addAll(expandToWholeLine(editorText, new TextRange(first.getTextRange().getStartOffset(), e.getTextRange().getEndOffset())));
    }
    return result;
  }
}
