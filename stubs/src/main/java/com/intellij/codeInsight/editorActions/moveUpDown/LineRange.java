// Stand-in for the platform's LineRange: lines startLine (inclusive) to endLine (exclusive) of a document, and the
// elements they were taken from, if any.
package com.intellij.codeInsight.editorActions.moveUpDown;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class LineRange {
  public final int startLine;
  public final int endLine;
  public PsiElement firstElement;
  public PsiElement lastElement;

  public LineRange(int startLine, int endLine) {
    this.startLine = startLine;
    this.endLine = endLine;
    if (startLine > endLine) throw new IllegalArgumentException("start > end: " + startLine + " > " + endLine);
  }

  /** The lines of the element. */
  public LineRange(PsiElement element) {
    this(element, element);
  }

  /** The lines from the first element's to the last element's. */
  public LineRange(PsiElement firstElement, PsiElement lastElement) {
    this(lineOf(firstElement, firstElement.getTextRange().getStartOffset()),
         lineOf(lastElement, lastElement.getTextRange().getEndOffset()) + 1);
    this.firstElement = firstElement;
    this.lastElement = lastElement;
  }

  private static int lineOf(PsiElement element, int offset) {
    PsiFile file = element.getContainingFile();
    Document document = PsiDocumentManager.getInstance(element.getProject()).getDocument(file);
    return document.getLineNumber(offset);
  }

  public boolean containsLine(int line) {
    return startLine <= line && line < endLine;
  }

  public boolean contains(LineRange range) {
    return startLine <= range.startLine && range.endLine <= endLine;
  }

  public boolean isEmpty() {
    return startLine >= endLine;
  }

  /** The document text of the lines, from the start of the first to the end of the last one's line break. */
  public TextRange getTextRange(Document document) {
    int start = document.getLineStartOffset(Math.min(startLine, document.getLineCount()));
    int end = endLine >= document.getLineCount() ? document.getTextLength() : document.getLineStartOffset(endLine);
    return new TextRange(start, end);
  }

  @Override
  public String toString() {
    return "[" + startLine + ", " + endLine + ")";
  }
}
