// Stand-in for the platform's SliceTooComplexDFAUsage: a slice node where the analysis gave up (the flow is too complex
// to follow); it has no children.
package com.intellij.slicer;

import com.intellij.psi.PsiElement;

public class SliceTooComplexDFAUsage extends SliceUsage {
  public SliceTooComplexDFAUsage(PsiElement element, SliceUsage parent) {
    super(element, parent);
  }

  @Override
  protected SliceUsage copy() {
    return new SliceTooComplexDFAUsage(getElement(), getParent());
  }
}
