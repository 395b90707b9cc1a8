// Stand-in for the platform's Run action on a folder of PHPUnit tests: `test <folder> <tests directory> [options]` runs the
// tests of that directory (relative to the folder unless absolute) as `run` runs a script, through a run configuration of the
// registered PHPUnit type (stored form: the directory scope with that directory and the options for the test runner), and
// prints the console's output and then the tree of the test console's results: each suite and test with its state, a failed
// test with its message, and the count of tests, failed and ignored ones.
package com.intellij.idea

import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView
import org.jdom.Element
import java.io.File

open class TestStarter : RunStarter() {
  override val typeId: String = "PhpUnitLocalRunConfigurationType"

  override fun storedForm(file: File, script: String, arguments: List<String>): Element =
    Element("configuration").addContent(
      Element("TestRunner").setAttribute("scope", "Directory").setAttribute("directory", file.path)
        .also { if (arguments.isNotEmpty()) it.setAttribute("options", arguments.joinToString(" ")) })

  override fun printResult(configuration: RunConfiguration, result: ExecutionResult) {
    super.printResult(configuration, result)
    val root = (result.executionConsole as? SMTRunnerConsoleView)?.resultsViewer?.root ?: return
    root.children.forEach { print(it, 0) }
    val tests = root.allTests.filter { !it.isSuite }
    println("${tests.size} tests, ${tests.count { it.isDefect }} failed, ${tests.count { it.isIgnored }} ignored")
  }

  private fun print(proxy: SMTestProxy, depth: Int) {
    val message = proxy.errorMessage?.takeIf { !proxy.isSuite && it.isNotBlank() }?.let { ": ${it.trim().lines().first()}" } ?: ""
    println("${"  ".repeat(depth)}${proxy.name} ${proxy.state}$message")
    proxy.children.forEach { print(it, depth + 1) }
  }
}
