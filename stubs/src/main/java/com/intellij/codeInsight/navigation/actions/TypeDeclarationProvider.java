// Stand-in for the platform's TypeDeclarationProvider: "go to type declaration": the declarations of the type of a symbol
// (registered as `typeDeclarationProvider`).
package com.intellij.codeInsight.navigation.actions;

import com.intellij.psi.PsiElement;

public interface TypeDeclarationProvider {
  /** The declarations of the symbol's type, or null where this provider has none. */
  PsiElement[] getSymbolTypeDeclarations(PsiElement symbol);
}
