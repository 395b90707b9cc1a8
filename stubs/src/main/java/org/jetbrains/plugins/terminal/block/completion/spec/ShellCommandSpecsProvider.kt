// Stand-in for the terminal's ShellCommandSpecsProvider: a plug-in's command specs for shell command completion,
// registered under org.jetbrains.plugins.terminal.commandSpecsProvider.
package org.jetbrains.plugins.terminal.block.completion.spec

import org.jetbrains.plugins.terminal.block.completion.spec.dsl.ShellCommandContext

interface ShellCommandSpecsProvider {
  fun getCommandSpecs(): List<ShellCommandContext>
}
