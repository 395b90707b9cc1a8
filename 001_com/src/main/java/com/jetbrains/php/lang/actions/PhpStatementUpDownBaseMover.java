package com.jetbrains.php.lang.actions;

import com.intellij.codeInsight.editorActions.moveUpDown.LineMover;
import com.intellij.codeInsight.editorActions.moveUpDown.LineRange;
import com.intellij.codeInsight.editorActions.moveUpDown.StatementUpDownMover;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.PsiDocumentManagerImpl;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for moving PHP statements up or down: checkAvailable reduces the selected lines to a first
 * and last PSI element and passes them to the subclass's configureMoveRange, which can call
 * expandLineRangeToPsi to grow the range to whole elements with their doc comments; automatic
 * indentation is switched off for the move and redone in afterMove.
 */
public abstract class PhpStatementUpDownBaseMover extends LineMover {

  @Override
  public boolean checkAvailable(@NotNull Editor editor,
                                @NotNull PsiFile file,
                                @NotNull StatementUpDownMover.MoveInfo info,
                                boolean down) {
    if (!(file instanceof PhpFile)) return false;
    boolean available = super.checkAvailable(editor, file, info, down);
    if (!available) return false;

    Pair<PsiElement, PsiElement> psiRange = getNonWhiteElementRange(editor, file, info.toMove);
    // When the lines can't be mapped to an ordered element pair, the move stays available with the
    // plain line range the superclass already set.
    if (psiRange == null) return true;

    PsiElement firstElement = getFirstLeafChild(psiRange.getFirst());
    // If the first element ends where the second does, the first already spans the whole range, so
    // it is kept as the last element instead of descending to the second's last leaf.
    PsiElement lastElement = psiRange.getFirst().getTextRange().getEndOffset() == psiRange.getSecond().getTextRange().getEndOffset() ?
                             psiRange.getFirst() : getLastLeafChild(psiRange.getSecond());

    return configureMoveRange(editor, file, info, firstElement, lastElement, down);
  }

  @Nullable
  protected static Pair<PsiElement, PsiElement> getNonWhiteElementRange(@NotNull Editor editor,
                                                                               @NotNull PsiFile file,
                                                                               @NotNull LineRange range) {
    // The start is the first column of range.startLine, scanned rightwards; the end is one
    // character before the start of range.endLine, scanned leftwards, so endLine is treated as
    // exclusive.
    int startOffset = editor.logicalPositionToOffset(new LogicalPosition(range.startLine, 0));
    PsiElement startingElement = firstNonEmptyElement(startOffset, file, true);
    if (startingElement == null) {
      return null;
    }

    int endOffset = editor.logicalPositionToOffset(new LogicalPosition(range.endLine, 0)) - 1;
    PsiElement endingElement = firstNonWhiteElement(endOffset, file, false);
    if (endingElement == null) return null;

    // The pair is accepted when one element contains the other or the start element ends before
    // the end element begins; partly overlapping, unrelated elements give null.
    if (PsiTreeUtil.isAncestor(startingElement, endingElement, false) ||
        startingElement.getTextRange().getEndOffset() <= endingElement.getTextRange().getStartOffset()) {
      return Pair.create(startingElement, endingElement);
    }

    if (PsiTreeUtil.isAncestor(endingElement, startingElement, false)) {
      return Pair.create(startingElement, endingElement);
    }

    return null;
  }

  @Nullable
  protected static PsiElement firstNonEmptyElement(int offset, @NotNull PsiFile file, boolean lookRight) {
    ASTNode leafElement = file.getNode().findLeafElementAt(offset);
    if (leafElement == null) return null;

    // If a non-white element is found from the leaf, the leaf at that element's start offset is
    // returned; otherwise the leaf just after the original one is returned, which is null at the
    // end of the file.
    PsiElement firstNonWhite = firstNonWhiteElement(leafElement.getPsi(), lookRight);
    if (firstNonWhite != null) {
      leafElement = file.getNode().findLeafElementAt(firstNonWhite.getTextRange().getStartOffset());
      return leafElement == null ? null : leafElement.getPsi();
    }
    else {
      leafElement = file.getNode().findLeafElementAt(leafElement.getTextRange().getEndOffset());
      return leafElement == null ? null : leafElement.getPsi();
    }
  }

  protected abstract boolean configureMoveRange(@NotNull Editor editor, @NotNull PsiFile file, @NotNull StatementUpDownMover.MoveInfo info,
                                           @NotNull PsiElement firstElement, @NotNull PsiElement lastElement, boolean down);

  protected static LineRange expandLineRangeToPsi(@NotNull LineRange range, @NotNull Editor editor, @NotNull PsiFile file,
                                                  @NotNull PsiElement first, @NotNull PsiElement last) {
    // Leaves other than comments are lifted to their parent, so a leaf such as a keyword maps to
    // the element that contains it.
    first = firstNotLeafElement(first);
    last = firstNotLeafElement(last);

    // When one element is the direct parent of the other, both ends become that parent.
    if (first.getParent() == last) {
      first = last;
    }
    else if (last.getParent() == first) {
      last = first;
    }

    int endOffset = last.getTextRange().getEndOffset();
    Document document = editor.getDocument();
    // An end offset past the document text means PSI and document disagree; the asserts check that
    // the document is committed and consistent with the file.
    if (endOffset > document.getTextLength()) {
      assert !PsiDocumentManager.getInstance(file.getProject()).isUncommited(document);
      assert PsiDocumentManagerImpl.checkConsistency(file, document);
    }
    int endLine = Math.min(editor.offsetToLogicalPosition(endOffset).line + 1, document.getLineCount());
    endLine = Math.max(endLine, range.endLine);
    int startEndOffset = editor.logicalPositionToOffset(new LogicalPosition(endLine, 0)) - 1;
    PsiElement endingElement = firstNonWhiteElement(startEndOffset, file, false);
    // If the last non-white element before endLine has its last leaf outside last, that final line
    // also holds other code, so it is dropped from the range.
    if (endingElement != null && endingElement != last) {
      PsiElement leafChild = getLastLeafChild(endingElement);
      if (!last.getTextRange().contains(leafChild.getTextRange())) {
        endLine -= 1;
      }
    }

    // The start widens to the doc comment, when there is one, so the comment moves together with
    // its element.
    PsiElement comment = getElementPhpDoc(first);
    first = (comment == null ? first : comment);
    // Taking the minimum keeps the range from ever starting below the original selection.
    int startLine = Math.min(range.startLine, editor.offsetToLogicalPosition(first.getTextRange().getStartOffset()).line);
    LineRange expandedRange = new LineRange(startLine, endLine);
    expandedRange.firstElement = first;
    expandedRange.lastElement = last;

    return expandedRange;
  }

  private static PsiElement firstNotLeafElement(@NotNull final PsiElement element) {
    return !(element instanceof PsiComment) && element instanceof LeafPsiElement ? element.getParent() : element;
  }

  public void beforeMove(@NotNull final Editor editor, @NotNull MoveInfo info, final boolean down) {
    // Indentation during the move is turned off here because afterMove adjusts it itself.
    info.indentSource = false;
    info.indentTarget = false;
  }

  public void afterMove(@NotNull final Editor editor, @NotNull final PsiFile file, @NotNull MoveInfo info, final boolean down){
    final CodeStyleManager codeStyleManager = CodeStyleManager.getInstance(file.getProject());
    // The moved range2 is reindented first, then the element now found at range1's start offset; a
    // null element there skips the second step.
    TextRange movedPsi = info.range2.getTextRange();

    codeStyleManager.adjustLineIndent(file, movedPsi);

    PsiElement element = file.findElementAt(info.range1.getStartOffset());
    if (element == null) return;
    codeStyleManager.adjustLineIndent(file, element.getTextRange());
  }

  @Nullable
  protected static PsiElement getElementPhpDoc(@NotNull final PsiElement target) {
    // A field list takes the doc comment of its first field; an empty list gives null.
    if (target instanceof PhpClassFieldsList) {
      // take the doc comment of the first field in the list
      final Field field = ContainerUtil.getFirstItem(((PhpClassFieldsList)target).getFields());
      return field != null ? field.getDocComment() : null;
    }
    else if (target instanceof PhpNamedElement) {
      return ((PhpNamedElement)target).getDocComment();
    }
    return null;
  }

  @Nullable
  protected static PsiElement firstNonWhiteLeafElement(int offset, @NotNull PsiFile file) {
    PsiElement element = firstNonEmptyElement(offset, file, true);
    // Combines the rightward scan from offset with a descent to the innermost first child; null
    // when no element is found.
    return element == null ? null : getFirstLeafChild(element);
  }

  @NotNull
  protected static PsiElement getFirstLeafChild(@NotNull PsiElement element) {
    // Follows first children down until there are none, so an element without children returns
    // itself.
    PsiElement leaf = element;
    while (element != null) {
      leaf = element;
      element = element.getFirstChild();
    }

    return leaf;
  }

  @NotNull
  private static PsiElement getLastLeafChild(@NotNull PsiElement element) {
    // Same descent as getFirstLeafChild but through last children, giving the innermost last leaf.
    PsiElement leaf = element;
    while (element != null) {
      leaf = element;
      element = element.getLastChild();
    }

    return leaf;
  }
}
