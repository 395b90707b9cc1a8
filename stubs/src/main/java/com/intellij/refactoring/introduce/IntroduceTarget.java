// Stand-in for the platform's IntroduceTarget: a candidate a refactoring may work on, offered by IntroduceTargetChooser.
package com.intellij.refactoring.introduce;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

public interface IntroduceTarget {
  TextRange getTextRange();

  PsiElement getPlace();

  String render();

  boolean isValid();
}
