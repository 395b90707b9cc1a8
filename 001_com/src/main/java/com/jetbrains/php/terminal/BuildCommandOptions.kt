/*
 * Builds option completions from a command's help text. The help command is run, the text after
 * "Basic configuration:" is scanned with one regex, and each match supplies short names, long
 * names, an argument placeholder and a description for one option.
 */
package com.jetbrains.php.terminal

import com.intellij.openapi.util.text.StringUtil
import com.intellij.terminal.completion.spec.ShellRuntimeContext
import org.jetbrains.plugins.terminal.block.completion.spec.dsl.ShellArgumentContext
import org.jetbrains.plugins.terminal.block.completion.spec.dsl.ShellChildOptionsContext
import org.jetbrains.plugins.terminal.block.completion.spec.dsl.ShellOptionContext
import kotlin.text.MatchResult
import kotlin.text.Regex

internal suspend fun PhpShellCommandSpecsProvider.buildCommandOptions(command: String,
                                                                      helpCommand: String,
                                                                      dynamicOptions: ShellChildOptionsContext,
                                                                      runTimeContext: ShellRuntimeContext) {
  val commandResult = runTimeContext.runShellCommand("$command $helpCommand")
  // Without that heading, substringAfter returns the whole output.
  val options = commandResult.output.substringAfter("Basic configuration:")
  val matchResult = Regex("\\s*(?:(?<short>-[\\w|]+),?\\s*)?(?:(?:\\[?[ =]?(?<long>--[^\\s=\\[]+))?)?\\s*\\[?=?(?:<(?<args>\\S*)?>)?]?\\s*(?<text>.*)").findAll(options)
  matchResult.forEach {
    addCommandOption(dynamicOptions, it)
  }
}

private fun addCommandOption(dynamicOptions: ShellChildOptionsContext, match: MatchResult) {
  val short = match.groups["short"]?.value ?: ""
  val long = match.groups["long"]?.value ?: ""
  val text: String = match.groups["text"]?.value ?: return
  val args: String = match.groups["args"]?.value ?: ""
  // Skips matches that have no option name or no description, such as blank lines.
  if ((long.isEmpty() && short.isEmpty()) || text.isEmpty()) {
    return
  }
  // For short "-h|-?" and long "--help", the option names are "--help", "-h" and "-?". Empty
  // pieces are filtered out.
  dynamicOptions.option(*(long.split("|") + short.split("|")).filter { it.isNotEmpty() }.toTypedArray()) {
    addOptionDescription(
      text,
      args,
      this
    )
  }
}

private fun addOptionDescription(
  text: String,
  args: String,
  option: ShellOptionContext,
) {
  // The description is XML-escaped before it is shown.
  option.description(StringUtil.escapeXmlEntities(text))
  if (args.isNotEmpty()) {
    option.argument {
      displayName(args)
    }
  }
}
