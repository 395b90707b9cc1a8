// Stand-in for the platform's WizardContext: what a new-project wizard runs in (the project it adds to, if any).
package com.intellij.ide.util.projectWizard;

import com.intellij.openapi.project.Project;

public class WizardContext {
  private final Project myProject;

  public WizardContext(Project project) {
    myProject = project;
  }

  public Project getProject() {
    return myProject;
  }
}
