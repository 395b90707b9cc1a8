// Stand-in for the terminal's ShellCommandSpec builder: the spec tree of a command, built by the DSL's content.
package org.jetbrains.plugins.terminal.block.completion.spec

import org.jetbrains.plugins.terminal.block.completion.spec.dsl.ShellCommandContext

fun ShellCommandSpec(name: String, content: ShellCommandContext.() -> Unit = {}): ShellCommandContext =
  ShellCommandContext(listOf(name)).apply(content)
