// Stand-in for the platform's CoverageRunnerData: the runner settings of a run with coverage (none of its own here).
package com.intellij.coverage;

import com.intellij.execution.configurations.RunnerSettings;

public class CoverageRunnerData implements RunnerSettings {
}
