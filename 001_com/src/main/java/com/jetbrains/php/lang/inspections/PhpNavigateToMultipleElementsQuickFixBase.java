/*
 * Shows a navigation popup for quick fixes that do not edit code but instead let the user jump to
 * one of several PHP declarations. A subclass computes its targets and passes them to showPopup,
 * which finds the editor showing the anchor element and opens the list there. The base also fixes
 * startInWriteAction to false, so applying such a fix never starts a write action.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInsight.navigation.PsiTargetNavigator;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiEditorUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.findUsages.PhpGotoTargetRendererProvider;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public abstract class PhpNavigateToMultipleElementsQuickFixBase implements LocalQuickFix {
  /**
   * Only entries that are PhpNamedElement instances reach the popup; any other Navigatable in the
   * list is dropped by the filter, and an empty result still opens a popup.
   */
  protected void showPopup(@NotNull PsiElement anchor, List<? extends Navigatable> declaration, @Nls String message) {
    Editor editor = PsiEditorUtil.findEditor(anchor);
    PhpGotoTargetRendererProvider.PhpNamedElementPsiElementListCellRenderer renderer =
      new PhpGotoTargetRendererProvider.PhpNamedElementPsiElementListCellRenderer(false);

    // If no editor shows the anchor's file, the method returns without any popup, and the renderer
    // made above goes unused.
    if (editor == null) {
      return;
    }

    // Each item's text and icon come from the PHP named-element renderer, so the list looks like
    // other PHP navigation popups.
    PsiTargetNavigator<PhpNamedElement> navigator = new PsiTargetNavigator<>(ContainerUtil.filterIsInstance(declaration, PhpNamedElement.class))
      .presentationProvider(element -> renderer.computePresentation(element));

    JBPopup popup = navigator.createPopup(anchor.getProject(), message);
    popup.showInBestPositionFor(editor);
  }

  /**
   * Declared final so that subclasses cannot opt back into a write action.
   */
  @Override
  public final boolean startInWriteAction() {
    return false;
  }
}
