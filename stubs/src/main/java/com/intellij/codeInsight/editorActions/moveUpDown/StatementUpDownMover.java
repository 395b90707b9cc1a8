// Stand-in for the platform's StatementUpDownMover: decides what lines the move-statement-up/down actions move and
// where: checkAvailable fills a MoveInfo (the lines to move and the lines they swap with) or declines.
package com.intellij.codeInsight.editorActions.moveUpDown;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;

public abstract class StatementUpDownMover {
  public static final ExtensionPointName<StatementUpDownMover> STATEMENT_UP_DOWN_MOVER_EP =
    ExtensionPointName.create("com.intellij.statementUpDownMover");

  /** What a move does: the lines to move, the lines they swap with (none: the move is prohibited), and indenting. */
  public static class MoveInfo {
    public LineRange toMove;
    public LineRange toMove2;
    /** The moved text, marked while the move runs. */
    public RangeMarker range1;
    /** The text it swapped with, marked while the move runs. */
    public RangeMarker range2;
    public boolean indentSource = true;
    public boolean indentTarget = true;

    /** Leaves the text where it is (and keeps other movers from moving it). */
    public boolean prohibitMove() {
      toMove2 = null;
      return true;
    }
  }

  /** Whether this mover moves the text at the caret or selection; if so it fills the info. */
  public abstract boolean checkAvailable(Editor editor, PsiFile file, MoveInfo info, boolean down);

  public void beforeMove(Editor editor, MoveInfo info, boolean down) {
  }

  public void afterMove(Editor editor, PsiFile file, MoveInfo info, boolean down) {
  }

  /** The lines of the selection (a selection ending at a line start leaves that line out), or the caret's line. */
  public static LineRange getLineRangeFromSelection(Editor editor) {
    Document document = editor.getDocument();
    SelectionModel selection = editor.getSelectionModel();
    int startLine = document.getLineNumber(selection.getSelectionStart());
    int endOffset = selection.getSelectionEnd();
    int endLine = document.getLineNumber(endOffset);
    if (selection.hasSelection() && endLine > startLine && document.getLineStartOffset(endLine) == endOffset) {
      return new LineRange(startLine, endLine);
    }
    return new LineRange(startLine, endLine + 1);
  }

  public static int getLineStartSafeOffset(Document document, int line) {
    if (line >= document.getLineCount()) return document.getTextLength();
    return document.getLineStartOffset(Math.max(line, 0));
  }

  /** The element at the offset, or the one after (lookRight) or before it when that is whitespace. */
  protected static PsiElement firstNonWhiteElement(int offset, PsiFile file, boolean lookRight) {
    ASTNode leaf = file.getNode().findLeafElementAt(offset);
    return leaf == null ? null : firstNonWhiteElement(leaf.getPsi(), lookRight);
  }

  protected static PsiElement firstNonWhiteElement(PsiElement element, boolean lookRight) {
    if (element instanceof PsiWhiteSpace) {
      return lookRight ? element.getNextSibling() : element.getPrevSibling();
    }
    return element;
  }

  /**
   * The children of the parent that hold the two elements (the parent itself, twice, when one element holds the
   * other); none when an element is not under the parent.
   */
  protected static Pair<PsiElement, PsiElement> getElementRange(PsiElement parent, PsiElement element1, PsiElement element2) {
    if (PsiTreeUtil.isAncestor(element1, element2, false) || PsiTreeUtil.isAncestor(element2, element1, false)) {
      return Pair.create(parent, parent);
    }
    while (element1 != null && element1.getParent() != parent) element1 = element1.getParent();
    while (element2 != null && element2.getParent() != parent) element2 = element2.getParent();
    if (element1 == null || element2 == null) return null;
    return Pair.create(element1, element2);
  }
}
