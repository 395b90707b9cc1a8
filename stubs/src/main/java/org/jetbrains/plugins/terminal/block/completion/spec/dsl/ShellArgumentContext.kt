// Stand-in for the terminal's command-spec DSL: an argument of a command or option, with the generators that suggest
// its values when completion asks.
package org.jetbrains.plugins.terminal.block.completion.spec.dsl

import com.intellij.terminal.completion.spec.ShellCompletionSuggestion
import com.intellij.terminal.completion.spec.ShellRuntimeContext

class ShellArgumentContext {
  var displayName: String? = null
    private set
  var isOptional: Boolean = false
  val generators: MutableList<suspend (ShellRuntimeContext) -> List<ShellCompletionSuggestion>> = mutableListOf()

  fun displayName(name: String) {
    displayName = name
  }

  fun suggestions(generator: suspend (ShellRuntimeContext) -> List<ShellCompletionSuggestion>) {
    generators.add(generator)
  }
}
