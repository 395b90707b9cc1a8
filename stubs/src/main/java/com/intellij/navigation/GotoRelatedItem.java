// Stand-in for the platform's GotoRelatedItem: one target "go to related" offers, an element to navigate to.
package com.intellij.navigation;

import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GotoRelatedItem {
  private final PsiElement myElement;

  public GotoRelatedItem(PsiElement element) {
    myElement = element;
  }

  public PsiElement getElement() {
    return myElement;
  }

  /** An item for each element, in their order. */
  public static List<GotoRelatedItem> createItems(Collection<? extends PsiElement> elements) {
    List<GotoRelatedItem> items = new ArrayList<>();
    for (PsiElement element : elements) items.add(new GotoRelatedItem(element));
    return items;
  }
}
