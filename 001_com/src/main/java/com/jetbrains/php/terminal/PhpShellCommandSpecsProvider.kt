package com.jetbrains.php.terminal

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.terminal.completion.spec.ShellCompletionSuggestion
import com.intellij.terminal.completion.spec.ShellRuntimeContext
import org.jetbrains.plugins.terminal.block.completion.spec.ShellCommandSpec
import org.jetbrains.plugins.terminal.block.completion.spec.ShellCommandSpecsProvider
import org.jetbrains.plugins.terminal.block.completion.spec.ShellCompletionSuggestion
import org.jetbrains.plugins.terminal.block.completion.spec.dsl.ShellArgumentContext
import org.jetbrains.plugins.terminal.block.completion.spec.dsl.ShellChildCommandsContext
import org.jetbrains.plugins.terminal.block.completion.spec.dsl.ShellCommandContext

/**
 * Plain subcommand names; "queue:work" is matched as one token, colon included.
 */
internal val COMPOSER_COMMENDS_INSTALLED_PACKAGES = listOf("show", "remove", "update", "prohibits", "depends")
internal val COMPOSER_COMMENDS_ALL_PACKAGES = listOf("require")
internal val LARAVEL_QUEUE_WORK_COMMAND = listOf("queue:work")

/**
 * The terminal's command specs of PHP's tools: php's scripts (artisan, Symfony's bin/console, composer) and composer,
 * whose subcommands each list themselves (`--format=json`), psalm's options from its help, and phpstan's analyze.
 */
class PhpShellCommandSpecsProvider : ShellCommandSpecsProvider {
  internal val logger: Logger = logger<PhpShellCommandSpecsProvider>()

  override fun getCommandSpecs(): List<ShellCommandContext> = listOf(
    ShellCommandSpec("php") {
      subcommands { _ -> addPhpCommands(this) }
      subcommands { runtime -> ArtisanAndComposerCommands(this@PhpShellCommandSpecsProvider)(this, runtime) }
    },
    ShellCommandSpec("composer") {
      subcommands { runtime -> addSubcommands("composer", this, runtime) }
    },
    ShellCommandSpec("psalm") {
      dynamicOptions { runtime -> buildCommandOptions("psalm", "--help", this, runtime) }
    },
    ShellCommandSpec("phpstan") {
      subcommands { runtime -> ComposerAnalyzeSubcommand()(this, runtime) }
    },
  )

  /** The script run by [command] (e.g. "php artisan"), whose subcommands the script lists when asked. */
  internal fun addCommand(subcommands: ShellChildCommandsContext, command: String, script: String, description: String) {
    subcommands.subcommand(script) {
      description(description)
      subcommands { runtime -> addSubcommands("$command $script", this, runtime) }
    }
  }

  /** The session's MAILER_DSN, else the null transport's, so that a Symfony console that needs one still starts. */
  internal suspend fun findMailerDns(runtime: ShellRuntimeContext): String =
    runtime.runShellCommand("echo \$MAILER_DSN").output.trim().ifEmpty { "null://null" }

  internal fun suggestComposerPackage(json: JsonObject): ShellCompletionSuggestion =
    ShellCompletionSuggestion(json.get("name").asString, json.get("description")?.takeIf { it.isJsonPrimitive }?.asString)

  /** `composer require` suggests the packages its repositories have (`composer show -a`). */
  internal fun suggestComposerPackagesToInstall(argument: ShellArgumentContext, name: String) {
    if (name !in COMPOSER_COMMENDS_ALL_PACKAGES) return
    argument.suggestions { runtime ->
      val output = runtime.runShellCommand("composer show -a --format=json").output
      val available = JsonParser.parseString("{${output.substringAfter("{", "}")}").asJsonObject.get("available")
      (available as? JsonArray)?.map { suggestComposerPackage(it as JsonObject) } ?: emptyList()
    }
  }

  /** `composer remove`, `update` and the others of installed packages suggest those (`composer show -i`). */
  internal fun suggestComposerPackagesToUninstall(argument: ShellArgumentContext, name: String) {
    if (name !in COMPOSER_COMMENDS_INSTALLED_PACKAGES) return
    argument.suggestions(SuggestComposerPackagesToUninstall(argument, this)::invoke)
  }

  /** `artisan queue:work` suggests the queue connections of the project's config/queue.php. */
  internal fun suggestLaravelQueue(argument: ShellArgumentContext, name: String) {
    if (name !in LARAVEL_QUEUE_WORK_COMMAND) return
    argument.suggestions { runtime -> project(runtime)?.let { SuggestLaravelQueue(it)(runtime) } ?: emptyList() }
  }

  /** An option's `--model` value is one of the project's Eloquent models. */
  internal fun suggestModels(argument: ShellArgumentContext, command: String) {
    logger.debug("models for: $command")
    argument.suggestions { runtime -> project(runtime)?.let { SuggestModels(it)(runtime) } ?: emptyList() }
  }

  /** The open project the session's folder is in. */
  private fun project(runtime: ShellRuntimeContext): Project? =
    ProjectManager.getInstance().openProjects.firstOrNull { project -> project.basePath?.let { runtime.currentDirectory.startsWith(it) } == true }
}
