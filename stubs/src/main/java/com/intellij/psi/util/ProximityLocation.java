// Stand-in for the platform's ProximityLocation: the place (element and project) that elements are weighed as near
// or far from, holding what the weighers compute about it once.
package com.intellij.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;

public class ProximityLocation extends UserDataHolderBase {
  private final PsiElement myPosition;
  private final Project myProject;

  public ProximityLocation(PsiElement position, Project project) {
    myPosition = position;
    myProject = project;
  }

  public PsiElement getPosition() {
    return myPosition;
  }

  public Project getProject() {
    return myProject;
  }
}
