/*
 * Supplies the PHP method hierarchy view: the target function comes from the action's data
 * context, a PhpMethodHierarchyBrowser is built for it, and each activation switches that browser
 * to the method-type view.
 */
package com.jetbrains.php.hierarchy.method;

import com.intellij.ide.hierarchy.HierarchyBrowser;
import com.intellij.ide.hierarchy.HierarchyProvider;
import com.intellij.ide.hierarchy.MethodHierarchyBrowserBase;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.hierarchy.PhpHierarchyUtils;

import org.jetbrains.annotations.NotNull;

public final class PhpMethodHierarchyProvider implements HierarchyProvider {

  @Override
  public PsiElement getTarget(@NotNull DataContext dataContext) {
    return PhpHierarchyUtils.getFunction(dataContext);
  }

  @Override
  public @NotNull HierarchyBrowser createHierarchyBrowser(@NotNull PsiElement target) {
    return new PhpMethodHierarchyBrowser(target.getProject(), target);
  }

  @Override
  public void browserActivated(@NotNull HierarchyBrowser hierarchyBrowser) {
    ((PhpMethodHierarchyBrowser) hierarchyBrowser).changeView(MethodHierarchyBrowserBase.getMethodType());
  }
}
