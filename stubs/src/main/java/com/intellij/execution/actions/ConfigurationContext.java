// Stand-in for the platform's ConfigurationContext: where a run configuration is made from (the element the caret or
// selection is on).
package com.intellij.execution.actions;

import com.intellij.execution.Location;
import com.intellij.execution.PsiLocation;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfigurationContext {
  private final @Nullable Location<PsiElement> myLocation;

  public ConfigurationContext(@Nullable PsiElement element) {
    myLocation = element != null ? new PsiLocation<>(element) : null;
  }

  public @Nullable Location getLocation() {
    return myLocation;
  }

  public @Nullable PsiElement getPsiLocation() {
    return myLocation != null ? myLocation.getPsiElement() : null;
  }

  public @Nullable Project getProject() {
    return myLocation != null ? myLocation.getProject() : null;
  }
}
