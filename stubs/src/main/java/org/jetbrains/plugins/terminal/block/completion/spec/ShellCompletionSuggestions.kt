// Stand-in for the terminal's ShellCompletionSuggestion factory: a suggestion of the name, with an optional description.
package org.jetbrains.plugins.terminal.block.completion.spec

import com.intellij.terminal.completion.spec.ShellCompletionSuggestion

fun ShellCompletionSuggestion(name: String, description: String? = null): ShellCompletionSuggestion =
  object : ShellCompletionSuggestion {
    override val name = name
    override val description = description
  }
