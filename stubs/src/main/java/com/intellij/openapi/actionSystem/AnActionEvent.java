// Stand-in for the platform's AnActionEvent: the context an action is performed in (here the project).
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

public class AnActionEvent {
  private final Project project;
  private final Presentation presentation = new Presentation();

  private final DataContext dataContext;
  private final java.awt.event.InputEvent inputEvent;
  private final String place;

  public AnActionEvent(Project project) {
    this(project, dataId -> CommonDataKeys.PROJECT.getName().equals(dataId) ? project : null, null);
  }

  public AnActionEvent(Project project, DataContext dataContext, java.awt.event.InputEvent inputEvent) {
    this(project, dataContext, inputEvent, ActionPlaces.UNKNOWN);
  }

  /** An event from the given place of the UI (one of {@link ActionPlaces}). */
  public AnActionEvent(Project project, DataContext dataContext, java.awt.event.InputEvent inputEvent, String place) {
    this.project = project;
    this.dataContext = dataContext;
    this.inputEvent = inputEvent;
    this.place = place;
  }

  /** An event of the input in the data context's project (the event keeps a presentation of its own). */
  public AnActionEvent(java.awt.event.InputEvent inputEvent, DataContext dataContext, String place, Presentation presentation,
                       ActionManager actionManager, int modifiers) {
    this(CommonDataKeys.PROJECT.getData(dataContext), dataContext, inputEvent, place);
  }

  /** An event in the data context's project (the event keeps a presentation of its own). */
  public static AnActionEvent createEvent(DataContext dataContext, Presentation presentation, String place, ActionUiKind uiKind,
                                          java.awt.event.InputEvent event) {
    return new AnActionEvent(CommonDataKeys.PROJECT.getData(dataContext), dataContext, event, place);
  }

  /** The kind of UI the action is shown in: none here. */
  public ActionUiKind getUiKind() {
    return ActionUiKind.NONE;
  }

  public String getPlace() {
    return place;
  }

  public boolean isFromContextMenu() {
    return ActionPlaces.isPopupPlace(place);
  }

  public DataContext getDataContext() {
    return dataContext;
  }

  /** The key press or mouse click that performs the action, or null. */
  public java.awt.event.InputEvent getInputEvent() {
    return inputEvent;
  }

  /** The value the event's data context holds for the key. */
  public <T> T getData(DataKey<T> key) {
    return key.getData(dataContext);
  }

  public Project getProject() {
    return project;
  }

  /** How the action shows for this event. */
  public Presentation getPresentation() {
    return presentation;
  }
}
