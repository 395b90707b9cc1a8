// Stand-in for the platform's CoverageSuite: the coverage of one run: its project, engine, runner and data.
package com.intellij.coverage;

import com.intellij.openapi.project.Project;
import com.intellij.rt.coverage.data.ProjectData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CoverageSuite {
  Project getProject();

  @NotNull
  CoverageEngine getCoverageEngine();

  CoverageRunner getRunner();

  @Nullable
  ProjectData getCoverageData();
}
