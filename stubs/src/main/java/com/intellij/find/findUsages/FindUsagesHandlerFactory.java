// Stand-in for the platform's FindUsagesHandlerFactory: a project's extension (`findUsagesHandlerFactory`) that makes the
// find-usages handler of the elements it can handle; the host's `usages` command asks the registered ones first.
package com.intellij.find.findUsages;

import com.intellij.psi.PsiElement;

public abstract class FindUsagesHandlerFactory {
  public static final String EP_NAME = "com.intellij.findUsagesHandlerFactory";

  /** Why a handler is made: a full search, or highlighting the usages in the file at hand (no dialogs). */
  public enum OperationMode {
    HIGHLIGHT_USAGES, DEFAULT
  }

  public abstract boolean canFindUsages(PsiElement element);

  public abstract FindUsagesHandler createFindUsagesHandler(PsiElement element, boolean forHighlightUsages);

  public FindUsagesHandler createFindUsagesHandler(PsiElement element, OperationMode operationMode) {
    return createFindUsagesHandler(element, operationMode == OperationMode.HIGHLIGHT_USAGES);
  }
}
