// Stand-in for the platform's FailedCoverageLoadingResult: a coverage data file that could not be read, and why.
package com.intellij.coverage;

import com.intellij.rt.coverage.data.ProjectData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FailedCoverageLoadingResult extends CoverageLoadingResult {
  private final Exception myException;
  private final boolean myReportToUser;

  public FailedCoverageLoadingResult(@NotNull Exception exception, boolean reportToUser) {
    myException = exception;
    myReportToUser = reportToUser;
  }

  public @NotNull Exception getException() {
    return myException;
  }

  public boolean isReportToUser() {
    return myReportToUser;
  }

  @Override
  public @Nullable ProjectData getProjectData() {
    return null;
  }
}
