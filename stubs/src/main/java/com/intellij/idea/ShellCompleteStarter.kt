// Stand-in for the terminal's shell command completion, as a host command: `shellComplete <project> <command line…>`
// opens the project (as the IDE starter does) and takes the command specs of the registered providers
// (org.jetbrains.plugins.terminal.commandSpecsProvider). It walks the typed words through the spec tree (a word names a
// subcommand, an option, an option's value or the next argument; a generator runs, in the project's folder, when its
// command is reached) and prints the suggestions for the last word (empty when the line ends with a space): the
// subcommands and the next argument's values, or the options after a "-", or the option's values after an option.
package com.intellij.idea

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.ProjectManager
import com.intellij.terminal.completion.spec.ShellRuntimeContext
import org.jetbrains.plugins.terminal.block.completion.spec.ShellCommandSpecsProvider
import org.jetbrains.plugins.terminal.block.completion.spec.dsl.ShellArgumentContext

class ShellCompleteStarter : IdeStarter() {
  override suspend fun start(args: List<String>) {
    if (args.size < 3) throw IllegalArgumentException("usage: shellComplete <project> <command line…>")
    super.start(listOf(args[1]))
    val project = ProjectManager.getInstance().openProjects.last()
    val parts = args.drop(2).joinToString(" ").split(' ')
    for (suggestion in suggest(ShellRuntimeContext(project.basePath!!), parts.dropLast(1).filter { it.isNotEmpty() }, parts.last())) {
      println(suggestion)
    }
  }

  companion object {
    private val PROVIDERS = ExtensionPointName.create<ShellCommandSpecsProvider>("org.jetbrains.plugins.terminal.commandSpecsProvider")

    /** The names suggested for the word typed after the words before it. */
    suspend fun suggest(runtime: ShellRuntimeContext, words: List<String>, typed: String): List<String> {
      val specs = PROVIDERS.extensionList.flatMap { it.getCommandSpecs() }
      val names = if (words.isEmpty()) specs.flatMap { it.names }
      else {
        var command = specs.firstOrNull { words[0] in it.names } ?: return emptyList()
        var argumentIndex = 0
        var optionArgument: ShellArgumentContext? = null
        for (word in words.drop(1)) {
          when {
            optionArgument != null -> optionArgument = null
            word.startsWith("-") -> if (!word.contains('=')) {
              optionArgument = command.allOptions(runtime).firstOrNull { word in it.names }?.arguments?.firstOrNull()
            }
            else -> {
              val subcommand = if (argumentIndex == 0) command.allSubcommands(runtime).firstOrNull { word in it.names } else null
              if (subcommand != null) command = subcommand else argumentIndex++
            }
          }
        }
        when {
          optionArgument != null -> values(optionArgument, runtime)
          typed.startsWith("-") -> command.allOptions(runtime).flatMap { it.names }
          else -> (if (argumentIndex == 0) command.allSubcommands(runtime).flatMap { it.names } else emptyList()) +
                  (command.arguments.getOrNull(argumentIndex)?.let { values(it, runtime) } ?: emptyList())
        }
      }
      return names.filter { it.isNotEmpty() && it.startsWith(typed) }.distinct()
    }

    private suspend fun values(argument: ShellArgumentContext, runtime: ShellRuntimeContext): List<String> =
      argument.generators.flatMap { it(runtime) }.map { it.name }
  }
}
