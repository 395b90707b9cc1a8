/*
 * Runs a PHPUnit run configuration under the coverage executor. canRun accepts only a holder that
 * wraps a local PHPUnit configuration. createCoverageArguments adds a Clover output option when a
 * target path is given. createState builds the configuration's command with XDEBUG_MODE set to
 * coverage, sets the coverage mapping on it, and lets the configuration check the command and
 * return the state.
 */
package com.jetbrains.php.phpunit.coverage;

import com.intellij.coverage.CoverageExecutor;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.phpunit.PhpUnitLocalRunConfiguration;
import com.jetbrains.php.phpunit.PhpUnitRunConfigurationSettings;
import com.jetbrains.php.run.PhpRunConfigurationHolder;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs PHPUnit tests with coverage: PHPUnit writes the coverage of the run as Clover XML to the configuration's coverage
 * file (with Xdebug in coverage mode), which the PHPUnit coverage runner reads.
 */
public final class PhpUnitCoverageProgramRunner extends PhpCoverageRunner {
  @Override
  public @NotNull String getRunnerId() {
    return "PhpUnitCoverageRunner";
  }

  @Override
  public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
    // Both checks are needed: the executor id alone would match any profile. The pattern binds
    // holder so that its wrapped configuration can be tested for being a local PHPUnit one.
    return CoverageExecutor.EXECUTOR_ID.equals(executorId) && profile instanceof PhpRunConfigurationHolder<?> holder &&
           holder.getRunConfiguration() instanceof PhpUnitLocalRunConfiguration;
  }

  @Override
  protected @NotNull List<String> createCoverageArguments(@Nullable String targetCoverage) {
    // A null target adds no arguments, so PHPUnit is not asked for a Clover file. For example, the
    // target /tmp/c.xml gives --coverage-clover /tmp/c.xml.
    return targetCoverage == null ? Collections.emptyList() : List.of("--coverage-clover", targetCoverage);
  }

  @Override
  protected RunProfileState createState(@NotNull ExecutionEnvironment env,
                                        @NotNull PhpInterpreter interpreter,
                                        PhpRunConfigurationHolder runConfigurationHolder,
                                        List<String> cmd,
                                        String coverageFile,
                                        String targetCoverage) throws ExecutionException {
    // The cast holds because canRun admits only holders that wrap a PhpUnitLocalRunConfiguration.
    PhpUnitLocalRunConfiguration configuration = (PhpUnitLocalRunConfiguration)runConfigurationHolder.getRunConfiguration();
    // XDEBUG_MODE=coverage goes into the command's environment so that Xdebug collects the
    // coverage PHPUnit reports. The cmd list from the caller is handed on here.
    PhpCommandSettings command = configuration.createCommand(interpreter, (PhpUnitRunConfigurationSettings)runConfigurationHolder.getSettings(),
                                                             Map.of("XDEBUG_MODE", "coverage"), cmd, false);
    // This is applied to the command before checkAndGetState, so the returned state is built from
    // the finished command.
    setAdditionalMapping(coverageFile, targetCoverage, command);
    return configuration.checkAndGetState(env, command);
  }
}
