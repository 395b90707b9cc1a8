// Stand-in for the platform's TemplateContextType: a kind of place where live templates apply (the
// "com.intellij.liveTemplateContext" extensions); it tells whether an offset of a file is such a place.
package com.intellij.codeInsight.template;

import com.intellij.openapi.fileTypes.PlainSyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.psi.PsiFile;

public abstract class TemplateContextType {
  private final String myPresentableName;

  protected TemplateContextType(String presentableName) {
    myPresentableName = presentableName;
  }

  public String getPresentableName() {
    return myPresentableName;
  }

  public abstract boolean isInContext(PsiFile file, int offset);

  /** Colours a template's text in the template editor. */
  public SyntaxHighlighter createHighlighter() {
    return new PlainSyntaxHighlighter();
  }
}
