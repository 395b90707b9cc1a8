// Stand-in for the platform's AnActionEvent: the context an action is performed in (here the project).
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

public class AnActionEvent {
  private final Project project;
  private final Presentation presentation = new Presentation();

  public AnActionEvent(Project project) {
    this.project = project;
  }

  public Project getProject() {
    return project;
  }

  /** How the action shows for this event. */
  public Presentation getPresentation() {
    return presentation;
  }
}
