// Stand-in for the platform's HierarchyProvider (extensions "com.intellij.callHierarchyProvider", "methodHierarchyProvider",
// "typeHierarchyProvider", by language): the element whose hierarchy is shown, and the browser that shows it.
package com.intellij.ide.hierarchy;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.psi.PsiElement;

public interface HierarchyProvider {
  /** The element at the data context's caret or selection whose hierarchy is asked for, or null. */
  PsiElement getTarget(DataContext dataContext);

  HierarchyBrowser createHierarchyBrowser(PsiElement target);

  /** Called when the browser is shown: it picks the view to start with. */
  void browserActivated(HierarchyBrowser hierarchyBrowser);
}
