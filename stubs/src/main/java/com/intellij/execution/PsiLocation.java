// Stand-in for the platform's PsiLocation: the location of a PSI element.
package com.intellij.execution;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class PsiLocation<E extends PsiElement> extends Location<E> {
  private final E myElement;

  public PsiLocation(@NotNull E element) {
    myElement = element;
  }

  /**
   * Ignores the project, which the platform's PsiLocation keeps for getProject.
   */
  public PsiLocation(@NotNull Project project, @NotNull E element) {
    this(element);
  }

  @Override
  public @NotNull E getPsiElement() {
    return myElement;
  }

  @Override
  public @NotNull Project getProject() {
    return myElement.getProject();
  }
}
