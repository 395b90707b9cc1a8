// Stand-in for the platform's CommandLineProcessor: a command line handed to the running IDE goes to the
// app starter its first word names, else its first argument is opened as a project folder.
package com.intellij.ide

import com.intellij.openapi.project.ProjectManager
import java.io.File

object CommandLineProcessor {
  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CommandLineProcessorResult {
    val command = args.firstOrNull() ?: return CommandLineProcessorResult(null, CliResult.OK)
    val starter = findStarter(command)
    if (starter != null && starter.canProcessExternalCommandLine()) {
      return CommandLineProcessorResult(null, starter.processExternalCommandLine(args, currentDirectory))
    }
    val path = File(currentDirectory ?: ".").resolve(command).absoluteFile.normalize()
    val project = ProjectManager.getInstance().loadAndOpenProject(path.path)
      ?: return CommandLineProcessorResult(null, CliResult(1, "Not a project folder: $path"))
    return CommandLineProcessorResult(project, CliResult.OK)
  }
}
