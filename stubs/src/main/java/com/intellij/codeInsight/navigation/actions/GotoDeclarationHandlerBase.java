// Stand-in for the platform's GotoDeclarationHandlerBase: a go-to-declaration handler with at most one target.
package com.intellij.codeInsight.navigation.actions;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

public abstract class GotoDeclarationHandlerBase implements GotoDeclarationHandler {
  @Override
  public PsiElement[] getGotoDeclarationTargets(PsiElement sourceElement, int offset, Editor editor) {
    PsiElement target = getGotoDeclarationTarget(sourceElement, editor);
    return target != null ? new PsiElement[]{target} : null;
  }

  public abstract PsiElement getGotoDeclarationTarget(PsiElement sourceElement, Editor editor);
}
