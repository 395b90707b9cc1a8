// Stand-in for the platform's Location: a place in the code a run starts from (a file, folder, class or method).
package com.intellij.execution;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public abstract class Location<E extends PsiElement> {
  @NotNull
  public abstract E getPsiElement();

  @NotNull
  public abstract Project getProject();

  /** Where navigating to the location goes: the element itself, when it can be navigated to. */
  public com.intellij.pom.Navigatable getNavigatable() {
    return getPsiElement() instanceof com.intellij.pom.Navigatable navigatable ? navigatable : null;
  }
}
