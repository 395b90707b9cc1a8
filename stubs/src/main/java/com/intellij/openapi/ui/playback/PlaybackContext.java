// Stand-in for the platform's PlaybackContext: what a script's commands run against (here: the open project).
package com.intellij.openapi.ui.playback;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class PlaybackContext {
  private final Project myProject;

  public PlaybackContext(@NotNull Project project) {
    myProject = project;
  }

  public @NotNull Project getProject() {
    return myProject;
  }
}
