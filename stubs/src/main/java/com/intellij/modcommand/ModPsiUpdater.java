// Stand-in for the platform's ModPsiUpdater: what an action may do while it changes the PSI of a file.
package com.intellij.modcommand;

import com.intellij.psi.PsiElement;

public interface ModPsiUpdater extends ModPsiNavigator {
  /** The element to change (the element itself: PSI is edited in place here). */
  <E extends PsiElement> E getWritable(E element);

  /** Stops the change with a message saying why it cannot be done. */
  void cancel(String errorMessage);

  ModTemplateBuilder templateBuilder();
}
