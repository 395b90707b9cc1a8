/*
 * Registers the PHP playback commands with the performance plugin, mapping each script keyword to
 * the constructor that builds its command.
 */
package org.jetbrains.php.performanceTesting;

import com.jetbrains.performancePlugin.CommandProvider;
import com.jetbrains.performancePlugin.CreateCommand;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PhpCommandProvider implements CommandProvider {
  @Override
  public @NotNull Map<String, CreateCommand> getCommands() {
    // Map.of returns an immutable map and throws if a keyword appears twice.
    return Map.of("%phpExtractMethod", PhpExtractMethodCommand::new,
                  "%phpExtractMethodTest", PhpExtractMethodTestCommand::new,
                  "%phpInlineMethodTest", PhpInlineMethodTestCommand::new,
                  "%phpInlineMethod", PhpInlineMethodCommand::new,
                  "%runPhpRunConfiguration", RunPhpRunConfigurationCommand::new);
  }
}
