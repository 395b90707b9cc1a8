// Stand-in for the platform's PlatformCoreDataKeys: data keys of the core (the elements selected in a view).
package com.intellij.openapi.actionSystem;

import com.intellij.psi.PsiElement;

public final class PlatformCoreDataKeys {
  private PlatformCoreDataKeys() {
  }

  public static final DataKey<PsiElement[]> PSI_ELEMENT_ARRAY = DataKey.create("psi.Element.array");
}
