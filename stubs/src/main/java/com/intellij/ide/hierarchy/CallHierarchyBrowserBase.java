// Stand-in for the platform's CallHierarchyBrowserBase: the call hierarchy view of a function, with a callers view and
// a callees view of the scope chosen (all by default).
package com.intellij.ide.hierarchy;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public abstract class CallHierarchyBrowserBase extends HierarchyBrowserBaseEx {
  protected CallHierarchyBrowserBase(Project project, PsiElement method) {
    super(project, method);
  }

  public static String getCallerType() {
    return "Callers";
  }

  public static String getCalleeType() {
    return "Callees";
  }

  /** Shows the hierarchy of the selected node's element instead (when a window shows the browser). */
  public static class BaseOnThisMethodAction extends AnAction {
    /**
     * Empty here; the platform's action rebases the browser.
     */
    @Override
    public void actionPerformed(AnActionEvent e) {
    }
  }
}
