// Stand-in for the platform's TypeDeclarationPlaceAwareProvider: a type-declaration provider that also sees where in the
// editor the action was asked for.
package com.intellij.codeInsight.navigation.actions;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

public interface TypeDeclarationPlaceAwareProvider extends TypeDeclarationProvider {
  PsiElement[] getSymbolTypeDeclarations(PsiElement targetElement, Editor editor, int offset);
}
