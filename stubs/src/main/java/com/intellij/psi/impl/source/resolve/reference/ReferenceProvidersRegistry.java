// Stand-in for the platform's ReferenceProvidersRegistry: the references that the registered contributors'
// providers make for an element their patterns accept.
package com.intellij.psi.impl.source.resolve.reference;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.List;

public final class ReferenceProvidersRegistry {
  private static final ExtensionPointName<PsiReferenceContributor> CONTRIBUTORS =
    ExtensionPointName.create("com.intellij.psi.referenceContributor");

  private static List<PsiReferenceContributor> ourContributors;
  private static PsiReferenceRegistrar ourRegistrar;

  private ReferenceProvidersRegistry() {
  }

  /** The registrations of the loaded contributors, collected again when the loaded extensions change. */
  private static synchronized PsiReferenceRegistrar registrar() {
    List<PsiReferenceContributor> contributors = CONTRIBUTORS.getExtensionList();
    if (contributors != ourContributors) {
      PsiReferenceRegistrar registrar = new PsiReferenceRegistrar();
      for (PsiReferenceContributor contributor : contributors) contributor.registerReferenceProviders(registrar);
      ourRegistrar = registrar;
      ourContributors = contributors;
    }
    return ourRegistrar;
  }

  public static PsiReference[] getReferencesFromProviders(PsiElement element) {
    List<PsiReference> result = new ArrayList<>();
    for (PsiReferenceRegistrar.Registration registration : registrar().getRegistrations()) {
      ProcessingContext context = new ProcessingContext();
      if (registration.pattern().accepts(element, context)) {
        result.addAll(List.of(registration.provider().getReferencesByElement(element, context)));
      }
    }
    return result.toArray(PsiReference.EMPTY_ARRAY);
  }
}
