/*
 * Test location that navigates to one PSI element while keeping a separate element for deciding
 * which test it refers to.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCompositeLocation extends PhpPsiLocationWithDataSet<PsiElement> {
  /**
   * Unlike the navigation element passed to the superclass, this element is not meant for
   * navigation; it identifies the test.
   */
  @NotNull
  private final PsiElement myTestDetectionElement;

  public PhpCompositeLocation(@NotNull Project project,
                              @NotNull PsiElement navigationElement,
                              @Nullable String dataSetName,
                              @NotNull PsiElement testDetectionElement) {
    super(project, navigationElement, dataSetName);
    myTestDetectionElement = testDetectionElement;
  }

  @NotNull
  public PsiElement getTestDetectionElement() {
    return myTestDetectionElement;
  }
}
