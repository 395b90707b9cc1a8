// Stand-in for the platform's DocumentationComponent: the quick documentation popup's view of one element's HTML.
package com.intellij.codeInsight.documentation;

import com.intellij.psi.PsiElement;

public class DocumentationComponent {
  private String myText;

  public String getText() {
    return myText;
  }

  /** Shows the HTML for the element in place of what was shown. */
  public void replaceText(String text, PsiElement element) {
    myText = text;
  }
}
