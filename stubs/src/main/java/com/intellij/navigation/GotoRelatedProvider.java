// Stand-in for the platform's GotoRelatedProvider: "go to related symbol": the items related to an element of the
// editor (registered as `gotoRelatedProvider`).
package com.intellij.navigation;

import com.intellij.psi.PsiElement;

import java.util.List;

public abstract class GotoRelatedProvider {
  public List<? extends GotoRelatedItem> getItems(PsiElement context) {
    return List.of();
  }
}
