// Stand-in for the terminal's ShellCompletionSuggestion: one completion variant, its name and description.
package com.intellij.terminal.completion.spec

interface ShellCompletionSuggestion {
  val name: String
  val description: String?
}
