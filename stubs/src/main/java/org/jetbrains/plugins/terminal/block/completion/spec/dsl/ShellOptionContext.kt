// Stand-in for the terminal's command-spec DSL: an option of a command (its names, the first one shown), with the text
// its completion inserts and the arguments it takes.
package org.jetbrains.plugins.terminal.block.completion.spec.dsl

class ShellOptionContext(val names: List<String>) {
  var description: String? = null
    private set
  val displayName: String get() = names.first()
  var insertValue: String? = null
  val arguments: MutableList<ShellArgumentContext> = mutableListOf()

  fun description(text: String) {
    description = text
  }

  fun argument(content: ShellArgumentContext.() -> Unit = {}) {
    arguments.add(ShellArgumentContext().apply(content))
  }
}
