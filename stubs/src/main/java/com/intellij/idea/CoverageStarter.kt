// Stand-in for the platform's Run with Coverage action on a folder of PHPUnit tests: `coverage <folder> <tests directory>
// [options]` runs the tests as `test` does, with the Coverage executor (through the registered runner that takes it), then
// takes the coverage the run wrote as the project's coverage data (CoverageDataManager) and prints, after the test results,
// each covered file (relative to the folder) with its lines run of its lines of code, and the folder's coverage as the
// engine's annotator gives it.
package com.intellij.idea

import com.intellij.coverage.CoverageDataManager
import com.intellij.coverage.CoverageExecutor
import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentManager
import com.intellij.openapi.vfs.LocalFileSystem

class CoverageStarter : TestStarter() {
  override fun executor(): Executor = CoverageExecutor()

  /** Runs through the registered coverage runner (which gives the run its coverage options), as the platform's action does. */
  override fun execute(environment: ExecutionEnvironment, state: RunProfileState): ExecutionResult? {
    environment.runner.execute(environment)
    val descriptor = RunContentManager.getInstance(environment.project).selectedContent ?: return null
    return DefaultExecutionResult(descriptor.executionConsole, descriptor.processHandler)
  }

  override fun printResult(configuration: RunConfiguration, result: ExecutionResult) {
    super.printResult(configuration, result)
    val project = configuration.project
    val manager = CoverageDataManager.getInstance(project)
    val bundle = manager.coverageGathered(configuration as RunConfigurationBase<*>) ?: return println("no coverage data")
    val base = project.basePath!!
    for ((path, data) in bundle.coverageData.classes.toSortedMap()) {
      val lines = data.lines.filterNotNull()
      println("${path.removePrefix("$base/")}: ${lines.count { it.hits > 0 }} of ${lines.size} lines covered")
    }
    val folder = LocalFileSystem.getInstance().findFileByPath(base) ?: return
    println("${folder.name}: ${bundle.coverageEngine.getCoverageAnnotator(project).getDirCoverageInformationString(project, folder, bundle, manager)}")
  }
}
