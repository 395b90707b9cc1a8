/*
 * Finds the whole statements a selection covers so the try/catch surrounder can wrap them. First
 * the selection is trimmed of whitespace. Then the outermost statement starting at the trimmed
 * start and the outermost one ending at the trimmed end are found, both lying inside the
 * selection. They must share a parent, and the result is every Statement sibling from the first
 * through the last. narrowDown is also used by the expression descriptor.
 */
package com.jetbrains.php.surroundWith;

import com.intellij.lang.surroundWith.SurroundDescriptor;
import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Surround With for the whole statements a selection covers (try/catch).
 */
public final class PhpStatementsSurroundDescriptor implements SurroundDescriptor {
  private static final Surrounder[] SURROUNDERS = {new PhpTryCatchSurrounder()};

  @Override
  public PsiElement @NotNull [] getElementsToSurround(PsiFile file, int startOffset, int endOffset) {
    TextRange range = narrowDown(file, startOffset, endOffset);
    if (range == null) return PsiElement.EMPTY_ARRAY;
    Statement first = outermostStatement(file.findElementAt(range.getStartOffset()), range, true);
    // The end offset is exclusive, so the leaf holding the last selected character sits at end -
    // 1.
    Statement last = outermostStatement(file.findElementAt(range.getEndOffset() - 1), range, false);
    // Statements with different parents cannot be moved together into one body, so nothing is
    // offered for them.
    if (first == null || last == null || first.getParent() != last.getParent()) return PsiElement.EMPTY_ARRAY;
    List<PsiElement> statements = new ArrayList<>();
    for (PsiElement e = first; e != null; e = e.getNextSibling()) {
      // Non-Statement siblings between them, such as whitespace, are not collected.
      if (e instanceof Statement) statements.add(e);
      if (e == last) return statements.toArray(PsiElement.EMPTY_ARRAY);
    }
    // Reached only when last is not among the siblings that follow first.
    return PsiElement.EMPTY_ARRAY;
  }

  /** The statement around the leaf that starts (or ends) where the range does and lies in it, the outermost such. */
  @Nullable
  private static Statement outermostStatement(@Nullable PsiElement leaf, @NotNull TextRange range, boolean atStart) {
    Statement found = null;
    for (PsiElement e = leaf; e != null && !(e instanceof PsiFile); e = e.getParent()) {
      TextRange r = e.getTextRange();
      // Once an ancestor reaches outside the selection, no higher ancestor can fit inside it, so
      // the walk stops.
      if (!range.contains(r)) break;
      // Later matches overwrite earlier ones, so the outermost statement whose start, or end,
      // meets the selection's edge is the one kept.
      if (e instanceof Statement statement && (atStart ? r.getStartOffset() == range.getStartOffset() : r.getEndOffset() == range.getEndOffset())) {
        found = statement;
      }
    }
    return found;
  }

  /** The selection without the whitespace at its ends; null when nothing else is selected. */
  @Nullable
  static TextRange narrowDown(@NotNull PsiFile file, int startOffset, int endOffset) {
    PsiElement start = file.findElementAt(startOffset);
    // For example, a selection starting at 10 inside whitespace spanning 10 to 14 now starts at
    // 14.
    if (start instanceof PsiWhiteSpace) startOffset = start.getTextRange().getEndOffset();
    PsiElement end = file.findElementAt(endOffset - 1);
    if (end instanceof PsiWhiteSpace) endOffset = end.getTextRange().getStartOffset();
    // If the selection is empty or whitespace only, start is no longer before end, which gives
    // null.
    return startOffset < endOffset ? new TextRange(startOffset, endOffset) : null;
  }

  @Override
  public Surrounder @NotNull [] getSurrounders() {
    return SURROUNDERS;
  }

  @Override
  public boolean isExclusive() {
    return false;
  }
}
