/*
 * Coverage suite for PHP that always reports the PHPUnit coverage engine. When it is built from a
 * name, project, runner and data provider, it also turns on test-folder tracking.
 */
package com.jetbrains.php.phpunit.coverage;

import com.intellij.coverage.BaseCoverageSuite;
import com.intellij.coverage.CoverageEngine;
import com.intellij.coverage.CoverageFileProvider;
import com.intellij.coverage.CoverageRunner;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class PhpCoverageSuite extends BaseCoverageSuite {
  public PhpCoverageSuite() {
  }

  public PhpCoverageSuite(String name,
                          Project project,
                          CoverageRunner coverageRunner,
                          CoverageFileProvider coverageDataFileProvider,
                          long lastCoverageTimeStamp) {
    super(name, project, coverageRunner, coverageDataFileProvider, lastCoverageTimeStamp);
    // Only this constructor sets the flag; the no-argument constructor keeps the base class
    // default.
    myTrackTestFolders = true;
  }

  @NotNull
  @Override
  public CoverageEngine getCoverageEngine() {
    return PhpUnitCoverageEngine.INSTANCE;
  }
}
