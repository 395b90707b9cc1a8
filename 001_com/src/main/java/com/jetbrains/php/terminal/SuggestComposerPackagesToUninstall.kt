/*
 * Suggests installed Composer packages: runs `composer show -i --format=json` and maps each object
 * of its `installed` array through the provider's suggestComposerPackage.
 */
package com.jetbrains.php.terminal

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.diagnostic.Logger
import com.intellij.terminal.completion.spec.ShellCompletionSuggestion
import com.intellij.terminal.completion.spec.ShellRuntimeContext
import org.jetbrains.plugins.terminal.block.completion.spec.dsl.ShellArgumentContext

class SuggestComposerPackagesToUninstall(
  private val context: ShellArgumentContext,
  private val provider: PhpShellCommandSpecsProvider
) {
  suspend operator fun invoke(runTimeShell: ShellRuntimeContext): List<ShellCompletionSuggestion> {
    val output = runTimeShell.runShellCommand("composer show -i --format=json").output

    try {
      // Text before the first brace is dropped and the brace added back, so output printed ahead
      // of the JSON still parses; without any brace the string becomes "{}".
      val json = JsonParser.parseString("{${output.substringAfter("{", "}")}").asJsonObject
        .get("installed")
      if (json !is JsonArray) return emptyList()
      return json.asJsonArray.map { provider.suggestComposerPackage(it as JsonObject) }
    }
    catch (e: Exception) {
      // Parse or cast failures are logged and give no suggestions.
      Logger.getInstance(context.javaClass).error(e)
      return emptyList()
    }
  }
}
