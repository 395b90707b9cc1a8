// Stand-in for the platform's AnActionEvent: the context an action is performed in (here the project).
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

public class AnActionEvent {
  private final Project project;
  private final Presentation presentation = new Presentation();

  private final DataContext dataContext;
  private final java.awt.event.InputEvent inputEvent;

  public AnActionEvent(Project project) {
    this(project, dataId -> CommonDataKeys.PROJECT.getName().equals(dataId) ? project : null, null);
  }

  public AnActionEvent(Project project, DataContext dataContext, java.awt.event.InputEvent inputEvent) {
    this.project = project;
    this.dataContext = dataContext;
    this.inputEvent = inputEvent;
  }

  public DataContext getDataContext() {
    return dataContext;
  }

  /** The key press or mouse click that performs the action, or null. */
  public java.awt.event.InputEvent getInputEvent() {
    return inputEvent;
  }

  public Project getProject() {
    return project;
  }

  /** How the action shows for this event. */
  public Presentation getPresentation() {
    return presentation;
  }
}
