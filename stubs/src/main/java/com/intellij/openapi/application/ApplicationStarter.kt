// Stand-in for the platform's ApplicationStarter: a command of the launcher (registered as an appStarter
// extension whose id is the command), run with the whole argument list.
package com.intellij.openapi.application

import com.intellij.ide.CliResult

interface ApplicationStarter {
  val requiredModality: Int
    get() = NON_MODAL

  val isHeadless: Boolean
    get() = true

  fun premain(args: List<String>) {
  }

  fun main(args: List<String>)

  fun canProcessExternalCommandLine(): Boolean = false

  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    throw UnsupportedOperationException("Class ${javaClass.name} must implement `processExternalCommandLine()`")

  companion object {
    const val NON_MODAL: Int = 1
    const val NOT_IN_EDT: Int = 3
  }
}
