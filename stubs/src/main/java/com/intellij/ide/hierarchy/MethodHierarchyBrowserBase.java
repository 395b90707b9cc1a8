// Stand-in for the platform's MethodHierarchyBrowserBase: the view of a method in the classes that declare, inherit and
// override it.
package com.intellij.ide.hierarchy;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public abstract class MethodHierarchyBrowserBase extends HierarchyBrowserBaseEx {
  protected MethodHierarchyBrowserBase(Project project, PsiElement method) {
    super(project, method);
  }

  public static String getMethodType() {
    return "Method";
  }
}
