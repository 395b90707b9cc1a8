// Stand-in for the diagram framework's DiagramBuilder: shows one diagram's data model (the window is the host's; here
// the builder keeps the model and runs the updates asked of it).
package com.intellij.diagram;

import com.intellij.openapi.project.Project;

public class DiagramBuilder {
  private final Project myProject;
  private final DiagramDataModel<?> myDataModel;

  public DiagramBuilder(Project project, DiagramDataModel<?> dataModel) {
    myProject = project;
    myDataModel = dataModel;
    dataModel.setBuilder(this);
  }

  public Project getProject() {
    return myProject;
  }

  public DiagramDataModel<?> getDataModel() {
    return myDataModel;
  }

  /** An update of the diagram, run when asked to. */
  public Update queryUpdate() {
    return new Update();
  }

  public final class Update {
    private boolean myReload;

    /** The update builds the model's nodes and edges again. */
    public Update withDataReload() {
      myReload = true;
      return this;
    }

    /** The update draws the nodes again (nothing is drawn here). */
    public Update withPresentationUpdate() {
      return this;
    }

    public void run() {
      if (myReload) myDataModel.refreshDataModel();
    }
  }
}
