/*
 * Moves the editor to the source of the PSI element attached to the action event. The action is
 * enabled only when that element is navigatable and can navigate right now, and actionPerformed
 * repeats the same check before navigating.
 */
package com.jetbrains.php.profiler.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.util.ui.UIUtil;

import org.jetbrains.annotations.NotNull;

public class ProfilerJumpToSourceAction extends DumbAwareAction {

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    PsiElement psiElement = e.getData(CommonDataKeys.PSI_ELEMENT);
    if (psiElement instanceof Navigatable navigatable && navigatable.canNavigate()) {
      // Navigation runs at once on the UI thread or is posted there otherwise, since
      // navigate(true) also moves focus.
      UIUtil.invokeLaterIfNeeded(() -> navigatable.navigate(true));
    }
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    PsiElement psiElement = e.getData(CommonDataKeys.PSI_ELEMENT);
    // Uses the same test as actionPerformed, so the action is enabled exactly when invoking it
    // would navigate.
    e.getPresentation().setEnabled(psiElement instanceof Navigatable && ((Navigatable)psiElement).canNavigate());
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // Lets the platform call update off the UI thread.
    return ActionUpdateThread.BGT;
  }
}
