// Stand-in for the platform's BaseCoverageSuite: a run's coverage suite: its data is what its runner reads from the suite's
// data file.
package com.intellij.coverage;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.rt.coverage.data.ProjectData;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public abstract class BaseCoverageSuite implements CoverageSuite {
  private String myName;
  private Project myProject;
  private CoverageRunner myRunner;
  private CoverageFileProvider myCoverageDataFileProvider;
  private long myTimestamp;
  protected boolean myTrackTestFolders;

  protected BaseCoverageSuite() {
  }

  protected BaseCoverageSuite(String name, Project project, CoverageRunner coverageRunner, CoverageFileProvider fileProvider, long timestamp) {
    myName = name;
    myProject = project;
    myRunner = coverageRunner;
    myCoverageDataFileProvider = fileProvider;
    myTimestamp = timestamp;
  }

  public String getPresentableName() {
    return myName;
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public CoverageRunner getRunner() {
    return myRunner;
  }

  public long getLastCoverageTimeStamp() {
    return myTimestamp;
  }

  public boolean isTrackTestFolders() {
    return myTrackTestFolders;
  }

  public String getCoverageDataFileName() {
    return myCoverageDataFileProvider.getCoverageDataFilePath();
  }

  /** The data the runner reads from the suite's file; null when it cannot be read (the reason is logged). */
  @Override
  public @Nullable ProjectData getCoverageData() {
    Logger log = Logger.getInstance(BaseCoverageSuite.class);
    // The file is read again on every call; the platform keeps the data it loaded.
    CoverageLoadingResult result = myRunner.loadCoverageData(new File(getCoverageDataFileName()), this, (message, cause) -> log.warn(message, cause));
    if (result instanceof FailedCoverageLoadingResult failed) log.warn("cannot read coverage of " + myName, failed.getException());
    return result.getProjectData();
  }
}
