// Stand-in for the terminal's ShellRuntimeContext: the session a completion runs in, with its current folder, where a
// generator's shell commands run (through `sh -c`, standard error merged into the output, as a terminal shows both).
package com.intellij.terminal.completion.spec

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class ShellRuntimeContext(val currentDirectory: String) {
  suspend fun runShellCommand(command: String): ShellCommandResult = withContext(Dispatchers.IO) {
    val process = ProcessBuilder("sh", "-c", command).directory(File(currentDirectory)).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    ShellCommandResult(output, process.waitFor())
  }
}
