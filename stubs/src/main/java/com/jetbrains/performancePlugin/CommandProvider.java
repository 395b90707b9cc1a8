// Stand-in for the performance-testing plug-in's CommandProvider: an extension (com.jetbrains.performancePlugin.commandProvider)
// that names script commands ('%name') and how each is made from its script line; the host's perfScript command reads them.
package com.jetbrains.performancePlugin;

import com.intellij.openapi.extensions.ExtensionPointName;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface CommandProvider {
  ExtensionPointName<CommandProvider> EP_NAME = ExtensionPointName.create("com.jetbrains.performancePlugin.commandProvider");

  @NotNull Map<String, CreateCommand> getCommands();
}
