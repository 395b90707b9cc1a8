// Stand-in for the platform's UsageViewLongNameLocation: an element's full name in the usage view.
package com.intellij.usageView;

import com.intellij.psi.ElementDescriptionLocation;
import com.intellij.psi.ElementDescriptionProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;

public final class UsageViewLongNameLocation extends ElementDescriptionLocation {
  public static final UsageViewLongNameLocation INSTANCE = new UsageViewLongNameLocation();

  private UsageViewLongNameLocation() {
  }

  @Override
  public ElementDescriptionProvider getDefaultProvider() {
    return (PsiElement element, ElementDescriptionLocation location) ->
      element instanceof PsiNamedElement named ? named.getName() : null;
  }
}
