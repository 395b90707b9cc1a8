// Stand-in for the platform's CreateParameterInfoContext: the context in which a handler finds the call at the caret and
// the items (signatures) to show for it, and shows the hint.
package com.intellij.lang.parameterInfo;

import com.intellij.psi.PsiElement;

public interface CreateParameterInfoContext extends ParameterInfoContext {
  Object[] getItemsToShow();

  void setItemsToShow(Object[] items);

  /** Shows the hint of the items for the element, at the offset, drawn by the handler. */
  void showHint(PsiElement element, int offset, ParameterInfoHandler<?, ?> handler);
}
