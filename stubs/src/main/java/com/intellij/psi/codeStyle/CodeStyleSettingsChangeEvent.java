// Stand-in for the platform's CodeStyleSettingsChangeEvent: the project (and the one file, if any) whose code style changed.
package com.intellij.psi.codeStyle;

import com.intellij.application.options.CodeStyle;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class CodeStyleSettingsChangeEvent {
  private final Project project;
  private final VirtualFile virtualFile;

  public CodeStyleSettingsChangeEvent(Project project, VirtualFile virtualFile) {
    this.project = project;
    this.virtualFile = virtualFile;
  }

  public Project getProject() {
    return project;
  }

  public VirtualFile getVirtualFile() {
    return virtualFile;
  }

  public CodeStyleSettings getSettings() {
    return CodeStyle.getSettings(project);
  }
}
