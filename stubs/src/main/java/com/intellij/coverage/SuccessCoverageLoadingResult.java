// Stand-in for the platform's SuccessCoverageLoadingResult: coverage data read from a file.
package com.intellij.coverage;

import com.intellij.rt.coverage.data.ProjectData;

import org.jetbrains.annotations.NotNull;

public class SuccessCoverageLoadingResult extends CoverageLoadingResult {
  private final ProjectData myProjectData;

  public SuccessCoverageLoadingResult(@NotNull ProjectData projectData) {
    myProjectData = projectData;
  }

  @Override
  public @NotNull ProjectData getProjectData() {
    return myProjectData;
  }
}
