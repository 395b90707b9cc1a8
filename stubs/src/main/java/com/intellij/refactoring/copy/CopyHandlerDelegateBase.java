// Stand-in for the platform's CopyHandlerDelegateBase: a language's handler of Copy (registered under
// com.intellij.refactoring.copyHandler): whether it copies the elements, the copy into a folder, and a clone in place.
package com.intellij.refactoring.copy;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

public abstract class CopyHandlerDelegateBase {
  public abstract boolean canCopy(PsiElement[] elements, boolean fromUpdate);

  public abstract void doCopy(PsiElement[] elements, PsiDirectory defaultTargetDirectory);

  public abstract void doClone(PsiElement element);

  /** The copy action's name for the elements; null: the general one. */
  public String getActionName(PsiElement[] elements) {
    return null;
  }
}
