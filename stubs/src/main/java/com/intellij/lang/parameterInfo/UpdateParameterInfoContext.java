// Stand-in for the platform's UpdateParameterInfoContext: the context in which a shown hint follows the caret: which
// parameter is current, and which items stay enabled.
package com.intellij.lang.parameterInfo;

import com.intellij.psi.PsiElement;

public interface UpdateParameterInfoContext extends ParameterInfoContext {
  PsiElement getParameterOwner();

  void setParameterOwner(PsiElement owner);

  void removeHint();

  void setCurrentParameter(int index);

  Object[] getObjectsToView();

  void setUIComponentEnabled(int index, boolean enabled);

  boolean isUIComponentEnabled(int index);
}
