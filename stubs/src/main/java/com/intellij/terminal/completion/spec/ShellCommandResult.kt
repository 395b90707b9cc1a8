// Stand-in for the terminal's ShellCommandResult: what a shell command run for completion printed, and its exit code.
package com.intellij.terminal.completion.spec

class ShellCommandResult(val output: String, val exitCode: Int)
