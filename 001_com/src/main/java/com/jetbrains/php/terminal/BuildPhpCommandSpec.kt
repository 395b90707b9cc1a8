/*
 * Registers "php artisan" and "php bin/console" as PHP subcommands, each with a localized
 * description taken from PhpBundle.
 */
package com.jetbrains.php.terminal

import com.jetbrains.php.PhpBundle
import org.jetbrains.plugins.terminal.block.completion.spec.dsl.ShellChildCommandsContext

internal fun PhpShellCommandSpecsProvider.addPhpCommands(subcommands: ShellChildCommandsContext) {
    addCommand(subcommands, "php", "artisan", PhpBundle.message("php.terminal.artisan.command.description"))
    addCommand(subcommands, "php", "bin/console", PhpBundle.message("php.terminal.symfony.command.description"))
}
