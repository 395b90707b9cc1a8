// Stand-in for the platform's ProjectView: the project's tree view. The host shows no project view, so a refresh has
// nothing to redraw.
package com.intellij.ide.projectView;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;

@Service(Service.Level.PROJECT)
public final class ProjectView {
  public ProjectView(Project project) {
  }

  public static ProjectView getInstance(Project project) {
    return project.getService(ProjectView.class);
  }

  public void refresh() {
  }
}
