// Stand-in for the platform's ProblemDescriptorBase: holds a reported problem's elements, range, text, fixes and kind.
package com.intellij.codeInspection;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class ProblemDescriptorBase implements ProblemDescriptor {
  /**
   * This stub keeps the elements themselves, whereas the platform's descriptor keeps smart
   * pointers to them, so after a reparse this one still returns the old elements.
   */
  private final PsiElement myStartElement;
  private final PsiElement myEndElement;
  private final String myDescriptionTemplate;
  private final LocalQuickFix[] myFixes;
  private final ProblemHighlightType myHighlightType;
  private final boolean myAfterEndOfLine;
  private final TextRange myRangeInElement;
  private final boolean myShowTooltip;
  private final boolean myOnTheFly;
  private com.intellij.openapi.editor.colors.TextAttributesKey myTextAttributes;

  /**
   * Unlike the platform's constructor, which logs an error when the start and end elements span an
   * empty range, this stub accepts any pair of elements without checking.
   */
  public ProblemDescriptorBase(PsiElement startElement, PsiElement endElement, String descriptionTemplate, LocalQuickFix[] fixes,
                               ProblemHighlightType highlightType, boolean isAfterEndOfLine, TextRange rangeInElement,
                               boolean showTooltip, boolean onTheFly) {
    myStartElement = startElement;
    myEndElement = endElement;
    myDescriptionTemplate = descriptionTemplate;
    myFixes = fixes == null ? LocalQuickFix.EMPTY_ARRAY : LocalQuickFix.notNullElements(fixes);
    myHighlightType = highlightType;
    myAfterEndOfLine = isAfterEndOfLine;
    myRangeInElement = rangeInElement;
    myShowTooltip = showTooltip;
    myOnTheFly = onTheFly;
  }

  @Override
  public PsiElement getPsiElement() {
    if (myStartElement == myEndElement || myEndElement == null) return myStartElement;
    PsiElement common = myStartElement;
    while (common != null && !common.getTextRange().contains(myEndElement.getTextRange())) common = common.getParent();
    return common;
  }

  @Override
  public PsiElement getStartElement() {
    return myStartElement;
  }

  @Override
  public PsiElement getEndElement() {
    return myEndElement;
  }

  @Override
  public TextRange getTextRangeInElement() {
    if (myRangeInElement != null || myStartElement == myEndElement || myEndElement == null) return myRangeInElement;
    int start = getPsiElement().getTextRange().getStartOffset();
    return new TextRange(myStartElement.getTextRange().getStartOffset() - start, myEndElement.getTextRange().getEndOffset() - start);
  }

  /** The range of the problem in its file. */
  public TextRange getTextRange() {
    PsiElement element = getPsiElement();
    TextRange range = getTextRangeInElement();
    TextRange elementRange = element.getTextRange();
    return range == null ? elementRange : range.shiftRight(elementRange.getStartOffset());
  }

  @Override
  public int getLineNumber() {
    PsiFile file = myStartElement.getContainingFile();
    int offset = getTextRange().getStartOffset();
    String text = file.getText();
    int line = 0;
    for (int i = 0; i < offset && i < text.length(); i++) {
      if (text.charAt(i) == '\n') line++;
    }
    return line;
  }

  @Override
  public String getDescriptionTemplate() {
    return myDescriptionTemplate;
  }

  @Override
  public LocalQuickFix[] getFixes() {
    return myFixes;
  }

  @Override
  public ProblemHighlightType getHighlightType() {
    return myHighlightType;
  }

  @Override
  public boolean isAfterEndOfLine() {
    return myAfterEndOfLine;
  }

  @Override
  public boolean showTooltip() {
    return myShowTooltip;
  }

  public boolean isOnTheFly() {
    return myOnTheFly;
  }

  @Override
  public String toString() {
    return myDescriptionTemplate;
  }

  @Override
  public void setTextAttributes(com.intellij.openapi.editor.colors.TextAttributesKey key) {
    myTextAttributes = key;
  }

  public com.intellij.openapi.editor.colors.TextAttributesKey getEnforcedTextAttributes() {
    return myTextAttributes;
  }
}
