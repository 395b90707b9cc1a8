// Stand-in for the platform's CoverageDataManager: the project's coverage data: when a run with coverage has ended, the
// engine that takes its configuration makes the suite of the coverage file it wrote, which becomes the bundle shown.
package com.intellij.coverage;

import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service(Service.Level.PROJECT)
public final class CoverageDataManager {
  private final Project myProject;
  private volatile CoverageSuitesBundle myCurrent;

  public CoverageDataManager(@NotNull Project project) {
    myProject = project;
  }

  public static CoverageDataManager getInstance(@NotNull Project project) {
    return project.getService(CoverageDataManager.class);
  }

  /** Takes the coverage the configuration's run wrote (its coverage file) as the current bundle; null when the run wrote no
   * coverage file or no engine makes a suite. */
  public @Nullable CoverageSuitesBundle coverageGathered(@NotNull RunConfigurationBase<?> configuration) {
    CoverageEnabledConfiguration coverage = CoverageEnabledConfiguration.getOrCreate(configuration);
    String file = coverage.getCoverageFilePath();
    if (file == null || !new File(file).isFile()) return null;
    for (CoverageEngine engine : CoverageEngine.EP_NAME.getExtensionList()) {
      if (!engine.isApplicableTo(configuration)) continue;
      CoverageSuite suite = engine.createCoverageSuite(configuration.getName(), myProject, coverage.getCoverageRunner(), () -> file,
                                                       System.currentTimeMillis(), coverage);
      if (suite != null) return myCurrent = new CoverageSuitesBundle(suite);
    }
    return null;
  }

  public @Nullable CoverageSuitesBundle getCurrentSuitesBundle() {
    return myCurrent;
  }
}
