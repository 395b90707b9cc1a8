// Stand-in for the platform's ProblemDescriptor: a problem found in a range of PSI elements.
package com.intellij.codeInspection;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

public interface ProblemDescriptor extends CommonProblemDescriptor {
  ProblemDescriptor[] EMPTY_ARRAY = new ProblemDescriptor[0];

  PsiElement getPsiElement();

  PsiElement getStartElement();

  PsiElement getEndElement();

  /** The range of the problem inside {@link #getPsiElement()}, or null for the whole element. */
  TextRange getTextRangeInElement();

  /** The zero-based line of the problem's start. */
  int getLineNumber();

  ProblemHighlightType getHighlightType();

  boolean isAfterEndOfLine();

  boolean showTooltip();

  /** Shows the problem in the colours of the key instead of its highlight type's. */
  void setTextAttributes(com.intellij.openapi.editor.colors.TextAttributesKey key);
}
