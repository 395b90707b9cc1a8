// Stand-in for the platform's RefactoringDescriptionLocation: an element as a refactoring's messages name it, with
// or without the element that holds it.
package com.intellij.refactoring.util;

import com.intellij.psi.ElementDescriptionLocation;
import com.intellij.psi.ElementDescriptionProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;

public final class RefactoringDescriptionLocation extends ElementDescriptionLocation {
  public static final RefactoringDescriptionLocation WITH_PARENT = new RefactoringDescriptionLocation(true);
  public static final RefactoringDescriptionLocation WITHOUT_PARENT = new RefactoringDescriptionLocation(false);

  private final boolean myWithParent;

  private RefactoringDescriptionLocation(boolean withParent) {
    myWithParent = withParent;
  }

  public boolean includeParent() {
    return myWithParent;
  }

  @Override
  public ElementDescriptionProvider getDefaultProvider() {
    return (PsiElement element, ElementDescriptionLocation location) ->
      element instanceof PsiNamedElement named && named.getName() != null ? named.getName() : element.getText();
  }
}
