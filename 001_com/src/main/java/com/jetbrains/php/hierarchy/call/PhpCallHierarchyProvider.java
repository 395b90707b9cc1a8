/*
 * Connects the call hierarchy action to the PHP browser: the target is the function the hierarchy
 * utilities find in the data context, a browser is built for it in its project, and activating the
 * browser switches it to the caller view.
 */
package com.jetbrains.php.hierarchy.call;

import com.intellij.ide.hierarchy.CallHierarchyBrowserBase;
import com.intellij.ide.hierarchy.HierarchyBrowser;
import com.intellij.ide.hierarchy.HierarchyProvider;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.hierarchy.PhpHierarchyUtils;

import org.jetbrains.annotations.NotNull;

public final class PhpCallHierarchyProvider implements HierarchyProvider {

  @Override
  public PsiElement getTarget(@NotNull DataContext dataContext) {
    return PhpHierarchyUtils.getFunction(dataContext);
  }

  @Override
  public @NotNull HierarchyBrowser createHierarchyBrowser(@NotNull PsiElement target) {
    return new PhpCallHierarchyBrowser(target.getProject(), target);
  }

  @Override
  public void browserActivated(@NotNull HierarchyBrowser hierarchyBrowser) {
    ((PhpCallHierarchyBrowser)hierarchyBrowser).changeView(CallHierarchyBrowserBase.getCallerType());
  }
}
