// Stand-in for the platform's ProjectInspectionProfileManager: the project's inspection profiles (the one profile of
// the declared inspections here).
package com.intellij.profile.codeInspection;

import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.openapi.project.Project;

public final class ProjectInspectionProfileManager {
  private final Project myProject;

  private ProjectInspectionProfileManager(Project project) {
    myProject = project;
  }

  public static ProjectInspectionProfileManager getInstance(Project project) {
    return new ProjectInspectionProfileManager(project);
  }

  public InspectionProfileImpl getCurrentProfile() {
    return InspectionProjectProfileManager.getInstance(myProject).getCurrentProfile();
  }
}
