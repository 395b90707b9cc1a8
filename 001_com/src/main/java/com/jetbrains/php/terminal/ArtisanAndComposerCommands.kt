/*
 * Registers `artisan` and `composer` as subcommands of `php`, each with a localized description,
 * through the provider's addCommand.
 */
package com.jetbrains.php.terminal

import com.intellij.terminal.completion.spec.ShellRuntimeContext
import com.jetbrains.php.PhpBundle
import org.jetbrains.plugins.terminal.block.completion.spec.dsl.ShellChildCommandsContext

class ArtisanAndComposerCommands(
  private val  provider: PhpShellCommandSpecsProvider
) {
  suspend operator fun invoke(subcommands: ShellChildCommandsContext, runtime: ShellRuntimeContext){

    // addCommand also gives each script a subcommand generator keyed by the full command line,
    // here "php artisan".
    provider.addCommand(subcommands, "php", "artisan", PhpBundle.message("php.terminal.artisan.command.description"))
    provider.addCommand(subcommands, "php", "composer", PhpBundle.message("php.terminal.composer.command.description"))
  }
}
