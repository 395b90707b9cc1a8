// Stand-in for the platform's InspectionProfileManager: the inspection settings of the application or of a project:
// the profile of the declared inspections in force, and the severity registrar.
package com.intellij.profile.codeInspection;

import com.intellij.codeInsight.daemon.impl.SeverityRegistrar;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.openapi.project.Project;

public final class InspectionProfileManager {
  private static final InspectionProfileManager ourInstance = new InspectionProfileManager(null);
  private static final SeverityRegistrar mySeverityRegistrar = new SeverityRegistrar();

  private final Project myProject;
  private InspectionProfileImpl myProfile;

  private InspectionProfileManager(Project project) {
    myProject = project;
  }

  public static InspectionProfileManager getInstance() {
    return ourInstance;
  }

  /** The project's settings: its profile is the project's current profile. */
  public static InspectionProfileManager getInstance(Project project) {
    return new InspectionProfileManager(project);
  }

  public SeverityRegistrar getSeverityRegistrar() {
    return mySeverityRegistrar;
  }

  public synchronized InspectionProfileImpl getCurrentProfile() {
    if (myProject != null) return InspectionProjectProfileManager.getInstance(myProject).getCurrentProfile();
    if (myProfile == null) myProfile = InspectionProjectProfileManager.createDeclaredProfile();
    return myProfile;
  }
}
