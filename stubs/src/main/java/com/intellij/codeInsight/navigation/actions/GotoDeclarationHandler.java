// Stand-in for the platform's GotoDeclarationHandler: gives the targets "go to declaration" goes to from an element of
// the editor before the reference there is asked (registered as `gotoDeclarationHandler`).
package com.intellij.codeInsight.navigation.actions;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

public interface GotoDeclarationHandler {
  /** The targets, or null where the handler has none. */
  PsiElement[] getGotoDeclarationTargets(PsiElement sourceElement, int offset, Editor editor);
}
