// Stand-in for the platform's SmartPsiElementPointer: keeps hold of an element across edits; when the element was
// replaced by a reparse, the element of the same class found again at its (moved) range.
package com.intellij.psi;

import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.util.Segment;
import com.intellij.psi.util.PsiTreeUtil;

public class SmartPsiElementPointer<E extends PsiElement> {
  private E myElement;
  private final PsiFile myFile;
  private final RangeMarker myRange;
  private final boolean myIsFileRange;

  SmartPsiElementPointer(E element) {
    myElement = element;
    myFile = element.getContainingFile();
    myRange = myFile == null || myFile.getProject() == null ? null
      : PsiDocumentManager.getInstance(myFile.getProject()).getDocument(myFile).createRangeMarker(element.getTextRange());
    myIsFileRange = false;
  }

  /** A pointer to a range of a file (the element is the file; the range follows edits). */
  @SuppressWarnings("unchecked")
  SmartPsiElementPointer(PsiFile file, com.intellij.openapi.util.TextRange range) {
    myElement = (E)file;
    myFile = file;
    myRange = PsiDocumentManager.getInstance(file.getProject()).getDocument(file).createRangeMarker(range);
    myIsFileRange = true;
  }

  @SuppressWarnings("unchecked")
  public E getElement() {
    if (myElement.isValid()) return myElement;
    if (myRange == null || !myRange.isValid() || !myFile.isValid()) return null;
    E found = (E)PsiTreeUtil.findElementOfClassAtRange(myFile, myRange.getStartOffset(), myRange.getEndOffset(), myElement.getClass());
    if (found != null) myElement = found;
    return found;
  }

  public PsiFile getContainingFile() {
    return myFile;
  }

  public Segment getRange() {
    return myRange != null && myRange.isValid() ? myRange.getTextRange() : null;
  }

  public Segment getPsiRange() {
    if (myIsFileRange) return getRange();
    E element = getElement();
    return element == null ? null : element.getTextRange();
  }
}
