// Stand-in for the platform's RenamePsiElementProcessor: how an element is renamed. The processor for an element is the
// first registered one that can process it, else the default: each usage's reference takes the new name, then the element.
package com.intellij.refactoring.rename;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.usageView.UsageInfo;

public class RenamePsiElementProcessor {
  public static final ExtensionPointName<RenamePsiElementProcessor> EP_NAME = ExtensionPointName.create("com.intellij.renamePsiElementProcessor");
  private static final RenamePsiElementProcessor DEFAULT = new RenamePsiElementProcessor();

  public boolean canProcessElement(PsiElement element) {
    return element instanceof PsiNamedElement;
  }

  public static RenamePsiElementProcessor forElement(PsiElement element) {
    for (RenamePsiElementProcessor processor : EP_NAME.getExtensionList()) {
      if (processor.canProcessElement(element)) return processor;
    }
    return DEFAULT;
  }

  public void renameElement(PsiElement element, String newName, UsageInfo[] usages, RefactoringElementListener listener) {
    for (UsageInfo usage : usages) {
      PsiReference reference = usage.getReference();
      if (reference != null && !usage.isNonCodeUsage) reference.handleElementRename(newName);
    }
    PsiElement renamed = element instanceof PsiNamedElement named ? named.setName(newName) : element;
    listener.elementRenamed(renamed != null ? renamed : element);
  }
}
