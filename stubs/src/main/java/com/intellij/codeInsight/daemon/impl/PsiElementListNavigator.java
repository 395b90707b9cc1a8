// Stand-in for the platform's PsiElementListNavigator: a gutter marker's click goes to its one target, or offers its
// targets in a chooser popup (shown by the host's popup factory) and goes to the one chosen.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.psi.NavigatablePsiElement;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.ui.awt.RelativePoint;

import javax.swing.ListCellRenderer;
import java.awt.event.MouseEvent;
import java.util.List;

public final class PsiElementListNavigator {
  private PsiElementListNavigator() {
  }

  public static void openTargets(MouseEvent e, NavigatablePsiElement[] targets, String title, String findUsagesTitle,
                                 ListCellRenderer<? super NavigatablePsiElement> renderer) {
    if (targets.length == 0) return;
    if (targets.length == 1) {
      targets[0].navigate(true);
      return;
    }
    JBPopupFactory.getInstance().createPopupChooserBuilder(List.of(targets))
      .setTitle(title)
      .setRenderer(renderer)
      .setItemChosenCallback(target -> target.navigate(true))
      .createPopup()
      .show(new RelativePoint(e));
  }
}
