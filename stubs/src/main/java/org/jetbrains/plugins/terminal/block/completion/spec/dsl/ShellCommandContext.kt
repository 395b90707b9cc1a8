// Stand-in for the terminal's command-spec DSL: a command (or subcommand) of the spec tree, with its subcommands (made by
// generators when completion asks), options (given, or made by generators) and its positional arguments.
package org.jetbrains.plugins.terminal.block.completion.spec.dsl

import com.intellij.terminal.completion.spec.ShellRuntimeContext

class ShellCommandContext(val names: List<String>) {
  var description: String? = null
    private set
  private val commandGenerators = mutableListOf<suspend ShellChildCommandsContext.(ShellRuntimeContext) -> Unit>()
  private val childOptions = ShellChildOptionsContext()
  private val optionGenerators = mutableListOf<suspend ShellChildOptionsContext.(ShellRuntimeContext) -> Unit>()
  val arguments: MutableList<ShellArgumentContext> = mutableListOf()

  fun description(text: String) {
    description = text
  }

  /** Subcommands made when completion asks, in the session it runs in. */
  fun subcommands(content: suspend ShellChildCommandsContext.(ShellRuntimeContext) -> Unit) {
    commandGenerators.add(content)
  }

  fun option(vararg names: String, content: ShellOptionContext.() -> Unit = {}) = childOptions.option(*names, content = content)

  /** Options made when completion asks, in the session it runs in. */
  fun dynamicOptions(content: suspend ShellChildOptionsContext.(ShellRuntimeContext) -> Unit) {
    optionGenerators.add(content)
  }

  fun argument(content: ShellArgumentContext.() -> Unit = {}) {
    arguments.add(ShellArgumentContext().apply(content))
  }

  /** The subcommands the generators make. */
  suspend fun allSubcommands(runtime: ShellRuntimeContext): List<ShellCommandContext> {
    val generated = ShellChildCommandsContext()
    for (generator in commandGenerators) generated.generator(runtime)
    return generated.commands
  }

  /** The given options, then those the generators make. */
  suspend fun allOptions(runtime: ShellRuntimeContext): List<ShellOptionContext> {
    val generated = ShellChildOptionsContext()
    for (generator in optionGenerators) generated.generator(runtime)
    return childOptions.options + generated.options
  }
}
