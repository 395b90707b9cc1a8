// Stand-in for the platform's CoverageRunner: reads the coverage data file a run wrote; the runners are registered under
// com.intellij.coverageRunner.
package com.intellij.coverage;

import com.intellij.openapi.extensions.ExtensionPointName;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CoverageRunner {
  public static final ExtensionPointName<CoverageRunner> EP_NAME = ExtensionPointName.create("com.intellij.coverageRunner");

  public abstract @NotNull CoverageLoadingResult loadCoverageData(@NotNull File sessionDataFile, @Nullable CoverageSuite baseCoverageSuite,
                                                                  @NotNull CoverageLoadErrorReporter reporter);

  public abstract @NotNull String getPresentableName();

  public abstract @NotNull String getId();

  public abstract @NotNull String getDataFileExtension();

  public abstract boolean acceptsCoverageEngine(@NotNull CoverageEngine engine);

  public static <T extends CoverageRunner> @Nullable T getInstance(@NotNull Class<T> runnerClass) {
    for (CoverageRunner runner : EP_NAME.getExtensionList()) {
      if (runnerClass.isInstance(runner)) return runnerClass.cast(runner);
    }
    return null;
  }
}
