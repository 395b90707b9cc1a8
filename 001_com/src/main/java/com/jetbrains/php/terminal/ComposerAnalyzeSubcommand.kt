/*
 * Offers `analyze` as the only subcommand, with no description, options or arguments; phpstan's
 * spec uses it.
 */
package com.jetbrains.php.terminal

import com.intellij.terminal.completion.spec.ShellRuntimeContext
import org.jetbrains.plugins.terminal.block.completion.spec.dsl.ShellChildCommandsContext

class ComposerAnalyzeSubcommand {
    suspend operator fun invoke(subcommands: ShellChildCommandsContext, runtime: ShellRuntimeContext) {
        subcommands.subcommand("analyze")

    }

}
