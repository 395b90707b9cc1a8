/*
 * Builds terminal completion entries for a command's subcommands by running the command with JSON
 * output and reading its "commands" list. addSubcommands runs the shell command and parses the
 * JSON. addSubcommandDetails turns each listed command's definition into options and arguments.
 * addOptionDetails and addArgumentDetails then attach value suggestions, but only for a "--model"
 * option, for composer, and for commands ending in "artisan".
 */
package com.jetbrains.php.terminal

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.intellij.terminal.completion.spec.ShellRuntimeContext
import org.jetbrains.plugins.terminal.block.completion.spec.dsl.ShellArgumentContext
import org.jetbrains.plugins.terminal.block.completion.spec.dsl.ShellChildCommandsContext
import org.jetbrains.plugins.terminal.block.completion.spec.dsl.ShellCommandContext
import org.jetbrains.plugins.terminal.block.completion.spec.dsl.ShellOptionContext
import java.io.StringReader

internal suspend fun PhpShellCommandSpecsProvider.addSubcommands(command: String, subcommands: ShellChildCommandsContext, runTimeContext: ShellRuntimeContext) {
  logger.debug("subcommands for: $command")
  val mailerDnsEnvVar = findMailerDns(runTimeContext)
  // MAILER_DSN is exported in the same shell line before the command, so that the command runs
  // with this value set.
  val cmd = "export MAILER_DSN=$mailerDnsEnvVar; $command --format=json"
  val result = runTimeContext.runShellCommand(cmd)

  logger.debug("Result output: ${result.output}")

  // Drops any text before the first "{", such as warning lines. If the output has no "{", the
  // fallback "}" yields "{}", and the lookup below then finds no "commands" and returns.
  val errorLinesRemoved = "{${result.output.substringAfter("{", "}")}"
  val jsonReader = JsonReader(StringReader(errorLinesRemoved))
  jsonReader.isLenient = true
  val jsonObject = JsonParser.parseReader(jsonReader) as JsonObject
  // available commands listing
  val availableCommandsJson = jsonObject.asMap()["commands"] ?: return

  logger.debug("availableCommandsJson: $availableCommandsJson")

  for (subCommand in availableCommandsJson.asJsonArray) {
    val name = (subCommand as JsonObject).get("name").asString ?: continue
    val description = subCommand.get("description").asString ?: continue
    subcommands.subcommand(name) {
      addSubcommandDetails(command, name, description, subCommand, this)
    }
  }
}

/**
 * Reads the entry's "definition" object: option values are keyed by name, and so are argument
 * values.
 */
private fun PhpShellCommandSpecsProvider.addSubcommandDetails(
  command: String,
  name: String,
  description: String,
  subCommand: JsonElement,
  subcommand: ShellCommandContext,
) {
  logger.debug("adding subcommand for $command: $name")
  subcommand.description(description)
  // options
  val options = ((subCommand as JsonObject).get("definition") as JsonObject).get("options")
  // A JSON array here ends the whole method, so the arguments below are not read either.
  if (options is JsonArray) return
  for (it in (options as JsonObject).asMap().values) {
    val long = (it as JsonObject).get("name").asString ?: continue
    val optionDescription = it.get("description").asString ?: continue
    val shortcut = it.get("shortcut").asString
    // A shortcut such as "-v|-vv|" becomes ["-v", "-vv"]. A null shortcut gives no short names.
    val short = shortcut?.split("|")?.filter { it.isNotEmpty() } ?: emptyList()
    val isValueRequired = it.get("is_value_required").asBoolean
    subcommand.option(long, *short.toTypedArray()) {
      addOptionDetails(optionDescription, isValueRequired, long, command, this)
    }
  }
  // arguments
  val arguments = (subCommand.get("definition") as JsonObject).get("arguments")
  if (arguments is JsonArray) return
  for (it in (arguments as JsonObject).asMap().values) {
    val argumentName = (it as JsonObject).get("name").asString ?: continue
    val isRequired = it.get("is_required").asBoolean
    subcommand.argument {
      addArgumentDetails(argumentName, isRequired, command, name, this)
    }
  }
}

private fun PhpShellCommandSpecsProvider.addOptionDetails(
  optionDescription: String,
  isValueRequired: Boolean,
  long: String,
  command: String,
  option: ShellOptionContext,
) {
  option.description(optionDescription)
  if (isValueRequired) {
    // Completing the option inserts its name followed by "=", ready for the value.
    option.insertValue = "${option.displayName}="
  }
  // Only an option named exactly "--model" gets value suggestions, and those are built from the
  // command.
  if (long == "--model") {
    option.argument {
      suggestModels(this, command)
    }
  }
}

private fun PhpShellCommandSpecsProvider.addArgumentDetails(
  argumentName: String,
  isRequired: Boolean,
  command: String,
  name: String,
  argument: ShellArgumentContext,
) {
  argument.displayName(argumentName)
  // The argument may be left out whenever the JSON says "is_required" is false.
  argument.isOptional = !isRequired

  if (command == "composer") {
    suggestComposerPackagesToInstall(argument, name)
    suggestComposerPackagesToUninstall(argument, name)
  }

  // Matching on the suffix also covers commands like "php artisan".
  if (command.endsWith("artisan")) {
    suggestLaravelQueue(argument, name)
  }
}
