// Stand-in for the platform's QualifiedNameProvider: "copy reference" for a language: the qualified name of an element
// and the element a qualified name stands for (registered as `qualifiedNameProvider`).
package com.intellij.ide.actions;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public interface QualifiedNameProvider {
  /** The element whose name is copied for the element chosen, or null where this provider has none. */
  PsiElement adjustElementToCopy(PsiElement element);

  String getQualifiedName(PsiElement element);

  PsiElement qualifiedNameToElement(String fqn, Project project);
}
