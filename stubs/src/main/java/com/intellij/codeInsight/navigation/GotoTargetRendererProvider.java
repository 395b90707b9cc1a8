// Stand-in for the platform's GotoTargetRendererProvider (extension "com.intellij.gotoTargetRendererProvider"): the
// renderer of an element in the list of targets of a "go to" that has several.
package com.intellij.codeInsight.navigation;

import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.psi.PsiElement;

public interface GotoTargetRendererProvider {
  /** The renderer for the element among the targets, or null for the default one. */
  PsiElementListCellRenderer<?> getRenderer(PsiElement element, GotoTargetHandler.GotoData gotoData);
}
