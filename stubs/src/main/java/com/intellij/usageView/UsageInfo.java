// Stand-in for the platform's UsageInfo: one usage found by a refactoring, an element (or a reference) and the range in it.
// Like the platform's smart pointer, an element replaced in its file (by a refactoring's earlier step) is found again:
// the element of the same kind that starts where it started.
package com.intellij.usageView;

import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;

public class UsageInfo {
  public static final UsageInfo[] EMPTY_ARRAY = new UsageInfo[0];

  private final PsiElement myElement;
  private final PsiReference myReference;
  private final TextRange myRangeInElement;
  public final boolean isNonCodeUsage;
  private final PsiFile myFile;
  private final int myStartInFile;

  public UsageInfo(PsiElement element, int startOffset, int endOffset, boolean isNonCodeUsage) {
    myElement = element;
    myReference = null;
    myRangeInElement = new TextRange(startOffset, endOffset);
    this.isNonCodeUsage = isNonCodeUsage;
    myFile = element.getContainingFile();
    myStartInFile = myFile == null ? -1 : element.getTextRange().getStartOffset();
  }

  public UsageInfo(PsiElement element, boolean isNonCodeUsage) {
    this(element, 0, element.getTextLength(), isNonCodeUsage);
  }

  public UsageInfo(PsiElement element) {
    this(element, false);
  }

  public UsageInfo(PsiReference reference) {
    myElement = reference.getElement();
    myReference = reference;
    myRangeInElement = reference.getRangeInElement();
    isNonCodeUsage = false;
    myFile = myElement.getContainingFile();
    myStartInFile = myFile == null ? -1 : myElement.getTextRange().getStartOffset();
  }

  public PsiElement getElement() {
    if (myElement == null || !myElement.isValid()) return null;
    if (myFile != null && myElement != myFile && !PsiTreeUtil.isAncestor(myFile, myElement, true)) {
      // replaced: the element of the same kind that starts where it started
      for (PsiElement e = myFile.findElementAt(myStartInFile); e != null && e != myFile; e = e.getParent()) {
        if (e.getTextRange().getStartOffset() != myStartInFile) break;
        if (e.getClass() == myElement.getClass()) return e;
      }
    }
    return myElement;
  }

  public PsiReference getReference() {
    if (myReference != null) return myReference;
    PsiElement element = getElement();
    return element == null ? null : element.getReference();
  }

  public TextRange getRangeInElement() {
    return myRangeInElement;
  }

  /** The usage's range in its file. */
  public Segment getSegment() {
    PsiElement element = getElement();
    return element == null ? null : myRangeInElement.shiftRight(element.getTextRange().getStartOffset());
  }

  public PsiFile getFile() {
    PsiElement element = getElement();
    return element == null ? null : element.getContainingFile();
  }

  public boolean isValid() {
    return getElement() != null;
  }

  public boolean isNonCodeUsage() {
    return isNonCodeUsage;
  }
}
