// Stand-in for the platform's UsageInfo: one usage found by a refactoring, an element (or a reference) and the range in it.
package com.intellij.usageView;

import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;

public class UsageInfo {
  public static final UsageInfo[] EMPTY_ARRAY = new UsageInfo[0];

  private final PsiElement myElement;
  private final PsiReference myReference;
  private final TextRange myRangeInElement;
  public final boolean isNonCodeUsage;

  public UsageInfo(PsiElement element, int startOffset, int endOffset, boolean isNonCodeUsage) {
    myElement = element;
    myReference = null;
    myRangeInElement = new TextRange(startOffset, endOffset);
    this.isNonCodeUsage = isNonCodeUsage;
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
  }

  public PsiElement getElement() {
    return myElement != null && myElement.isValid() ? myElement : null;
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
