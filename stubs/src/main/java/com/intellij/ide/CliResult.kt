// Stand-in for the platform's CliResult: the exit code and message of a command handed to a running IDE.
package com.intellij.ide

data class CliResult(val exitCode: Int, val message: String?) {
  companion object {
    @JvmField
    val OK: CliResult = CliResult(0, null)
  }
}
