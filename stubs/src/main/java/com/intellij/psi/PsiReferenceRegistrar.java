// Stand-in for the platform's PsiReferenceRegistrar: collects the providers a contributor registers, each with
// the pattern of the elements it makes references for.
package com.intellij.psi;

import com.intellij.patterns.ElementPattern;

import java.util.ArrayList;
import java.util.List;

public class PsiReferenceRegistrar {
  /** A provider and the pattern of the elements it serves. */
  public record Registration(ElementPattern<? extends PsiElement> pattern, PsiReferenceProvider provider) {
  }

  private final List<Registration> myRegistrations = new ArrayList<>();

  public void registerReferenceProvider(ElementPattern<? extends PsiElement> pattern, PsiReferenceProvider provider) {
    myRegistrations.add(new Registration(pattern, provider));
  }

  /** The priority orders providers in the platform; here every registration is kept in the order made. */
  public void registerReferenceProvider(ElementPattern<? extends PsiElement> pattern, PsiReferenceProvider provider, double priority) {
    registerReferenceProvider(pattern, provider);
  }

  public List<Registration> getRegistrations() {
    return myRegistrations;
  }
}
