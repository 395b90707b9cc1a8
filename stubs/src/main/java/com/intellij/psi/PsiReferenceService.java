// Stand-in for the platform's PsiReferenceService: the references of an element, its own and those the registered
// reference contributors provide.
package com.intellij.psi;

import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PsiReferenceService {
  private static final PsiReferenceService INSTANCE = new PsiReferenceService();

  public static PsiReferenceService getService() {
    return INSTANCE;
  }

  /** The references the registered contributors provide for the element. */
  public PsiReference[] getContributedReferences(PsiElement element) {
    return ReferenceProvidersRegistry.getReferencesFromProviders(element);
  }

  /** The element's references that cover the offset asked about in the hints (all of them without an offset). */
  public List<PsiReference> getReferences(PsiElement element, Hints hints) {
    List<PsiReference> references = new ArrayList<>();
    for (PsiReference reference : element.getReferences()) {
      if (hints.offsetInElement == null || reference.getRangeInElement().containsOffset(hints.offsetInElement)) references.add(reference);
    }
    return references;
  }

  /** What the caller looks for: references to a target, at an offset within the element. */
  public static final class Hints {
    public final PsiElement target;
    public final Integer offsetInElement;

    public Hints(PsiElement target, Integer offsetInElement) {
      this.target = target;
      this.offsetInElement = offsetInElement;
    }
  }
}
