// Stand-in for the platform's PsiUpdateModCommandAction: a mod-command action that changes the PSI around one element.
package com.intellij.modcommand;

import com.intellij.psi.PsiElement;

public abstract class PsiUpdateModCommandAction<E extends PsiElement> extends PsiBasedModCommandAction<E> {
  protected PsiUpdateModCommandAction(E element) {
    super(element);
  }

  protected PsiUpdateModCommandAction(Class<E> elementClass) {
    super(elementClass);
  }

  protected abstract void invoke(ActionContext context, E element, ModPsiUpdater updater);

  @Override
  protected final ModCommand perform(ActionContext context, E element) {
    return ModCommand.psiUpdate(element, (e, updater) -> invoke(context, e, updater));
  }
}
