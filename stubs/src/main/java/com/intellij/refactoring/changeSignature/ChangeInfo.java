// Stand-in for the platform's ChangeInfo: what a change-signature refactoring does to a method.
package com.intellij.refactoring.changeSignature;

import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;

public interface ChangeInfo {
  ParameterInfo[] getNewParameters();

  PsiElement getMethod();

  String getNewName();

  boolean isNameChanged();

  boolean isGenerateDelegate();

  Language getLanguage();
}
