// Stand-in for the terminal plug-in's LocalTerminalCustomizer: a plug-in's say in how a local terminal session starts (its
// command and environment; a variable named _INTELLIJ_FORCE_PREPEND_<NAME> is put in front of NAME), with an optional part
// on the terminal's settings page. Registered under org.jetbrains.plugins.terminal.localTerminalCustomizer.
package org.jetbrains.plugins.terminal;

import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;

import java.util.Map;

public abstract class LocalTerminalCustomizer {
  /** The command to start, changed as the customizer needs; the environment may be changed in place. */
  public String[] customizeCommandAndEnvironment(Project project, String workingDirectory, String[] command, Map<String, String> envs) {
    return command;
  }

  public UnnamedConfigurable getConfigurable(Project project) {
    return null;
  }
}
