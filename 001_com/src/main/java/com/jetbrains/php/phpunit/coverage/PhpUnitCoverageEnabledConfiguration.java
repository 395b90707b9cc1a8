/*
 * Coverage settings for a PHPUnit local run configuration, bound to the registered PHPUnit
 * coverage runner, with "@" as the separator in generated coverage file names.
 */
package com.jetbrains.php.phpunit.coverage;

import com.intellij.coverage.CoverageRunner;
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration;
import com.jetbrains.php.phpunit.PhpUnitLocalRunConfiguration;

import java.util.Objects;

public class PhpUnitCoverageEnabledConfiguration extends CoverageEnabledConfiguration {
  public PhpUnitCoverageEnabledConfiguration(PhpUnitLocalRunConfiguration configuration) {
    // requireNonNull fails at construction if no PhpUnitCoverageRunner instance is registered.
    super(configuration, Objects.requireNonNull(CoverageRunner.getInstance(PhpUnitCoverageRunner.class)));
  }

  @Override
  protected String coverageFileNameSeparator() {
    return "@";
  }
}
