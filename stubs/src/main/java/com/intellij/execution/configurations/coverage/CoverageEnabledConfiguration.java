// Stand-in for the platform's CoverageEnabledConfiguration: the coverage side of a run configuration: its coverage runner and
// the file its coverage data is written to (in the system folder's coverage folder); made once per configuration by the
// registered engine that takes it.
package com.intellij.execution.configurations.coverage;

import com.intellij.coverage.CoverageEngine;
import com.intellij.coverage.CoverageRunner;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.openapi.application.PathManager;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CoverageEnabledConfiguration {
  private static final Map<RunConfigurationBase<?>, CoverageEnabledConfiguration> CONFIGURATIONS = new WeakHashMap<>();

  private final RunConfigurationBase<?> myConfiguration;
  private final CoverageRunner myCoverageRunner;

  protected CoverageEnabledConfiguration(@NotNull RunConfigurationBase<?> configuration, @NotNull CoverageRunner coverageRunner) {
    myConfiguration = configuration;
    myCoverageRunner = coverageRunner;
  }

  public @NotNull RunConfigurationBase<?> getConfiguration() {
    return myConfiguration;
  }

  public @NotNull CoverageRunner getCoverageRunner() {
    return myCoverageRunner;
  }

  protected String coverageFileNameSeparator() {
    return "$";
  }

  /** The file the configuration's coverage data goes to: <project>$<configuration><separator><runner>.<extension>. */
  public @Nullable String getCoverageFilePath() {
    String name = myConfiguration.getProject().getName() + "$" + myConfiguration.getName() + coverageFileNameSeparator() +
                  myCoverageRunner.getId() + "." + myCoverageRunner.getDataFileExtension();
    return new File(new File(PathManager.getSystemPath(), "coverage"), name.replaceAll("[\\\\/:*?\"<>|\\s]", "_")).getPath();
  }

  public static @NotNull CoverageEnabledConfiguration getOrCreate(@NotNull RunConfigurationBase<?> configuration) {
    synchronized (CONFIGURATIONS) {
      return CONFIGURATIONS.computeIfAbsent(configuration, conf -> {
        for (CoverageEngine engine : CoverageEngine.EP_NAME.getExtensionList()) {
          if (engine.isApplicableTo(conf)) return engine.createCoverageEnabledConfiguration(conf);
        }
        throw new IllegalStateException("no coverage engine takes " + conf.getName());
      });
    }
  }
}
