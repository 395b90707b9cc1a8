// Stand-in for the platform's CoverageLoadingResult: what reading a coverage data file gave: the data, or why there is none.
package com.intellij.coverage;

import com.intellij.rt.coverage.data.ProjectData;

import org.jetbrains.annotations.Nullable;

public abstract class CoverageLoadingResult {
  public abstract @Nullable ProjectData getProjectData();
}
