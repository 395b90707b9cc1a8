// Stand-in for the platform's CommandEvent: a command that starts or finishes (its project and name).
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;

public class CommandEvent {
  private final Project myProject;
  private final String myCommandName;

  public CommandEvent(Project project, String commandName) {
    myProject = project;
    myCommandName = commandName;
  }

  public Project getProject() {
    return myProject;
  }

  public String getCommandName() {
    return myCommandName;
  }
}
