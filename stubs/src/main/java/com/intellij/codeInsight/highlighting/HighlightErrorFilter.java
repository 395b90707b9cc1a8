// Stand-in for the platform's HighlightErrorFilter: decides whether a parse error is shown (the
// "com.intellij.highlightErrorFilter" extensions; an error is shown when every filter agrees).
package com.intellij.codeInsight.highlighting;

import com.intellij.psi.PsiErrorElement;

public abstract class HighlightErrorFilter {
  public abstract boolean shouldHighlightErrorElement(PsiErrorElement element);
}
