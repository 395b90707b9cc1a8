// Stand-in for the terminal's command-spec DSL: where a command's options are added.
package org.jetbrains.plugins.terminal.block.completion.spec.dsl

class ShellChildOptionsContext {
  val options: MutableList<ShellOptionContext> = mutableListOf()

  fun option(vararg names: String, content: ShellOptionContext.() -> Unit = {}) {
    options.add(ShellOptionContext(names.toList()).apply(content))
  }
}
