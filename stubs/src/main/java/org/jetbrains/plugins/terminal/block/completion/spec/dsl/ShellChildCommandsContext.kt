// Stand-in for the terminal's command-spec DSL: where a command's subcommands are added.
package org.jetbrains.plugins.terminal.block.completion.spec.dsl

class ShellChildCommandsContext {
  val commands: MutableList<ShellCommandContext> = mutableListOf()

  fun subcommand(vararg names: String, content: ShellCommandContext.() -> Unit = {}) {
    commands.add(ShellCommandContext(names.toList()).apply(content))
  }
}
