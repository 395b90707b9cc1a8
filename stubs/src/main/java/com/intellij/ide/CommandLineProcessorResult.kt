// Stand-in for the platform's CommandLineProcessorResult: the project a command line opened, if any, and its result.
package com.intellij.ide

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

class CommandLineProcessorResult(val project: Project?, val future: Deferred<CliResult>) {
  constructor(project: Project?, result: CliResult) : this(project, CompletableDeferred(result))
}
