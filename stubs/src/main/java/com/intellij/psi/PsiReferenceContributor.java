// Stand-in for the platform's PsiReferenceContributor: registers reference providers (extension
// "com.intellij.psi.referenceContributor").
package com.intellij.psi;

public abstract class PsiReferenceContributor {
  public abstract void registerReferenceProviders(PsiReferenceRegistrar registrar);
}
