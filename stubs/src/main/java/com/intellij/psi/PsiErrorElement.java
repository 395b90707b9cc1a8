// Stand-in for the platform's PsiErrorElement: a piece the parser reported a syntax error at.
package com.intellij.psi;

public interface PsiErrorElement extends PsiElement {
  String getErrorDescription();
}
