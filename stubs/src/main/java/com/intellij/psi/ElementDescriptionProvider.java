// Stand-in for the platform's ElementDescriptionProvider: describes an element for a location (null: not this
// provider's).
package com.intellij.psi;

public interface ElementDescriptionProvider {
  String getElementDescription(PsiElement element, ElementDescriptionLocation location);
}
