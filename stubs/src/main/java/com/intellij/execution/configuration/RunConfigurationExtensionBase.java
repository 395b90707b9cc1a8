// Stand-in for the platform's RunConfigurationExtensionBase: an extension that adds settings (stored in the configuration's XML)
// and an editor to run configurations of type T.
package com.intellij.execution.configuration;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.options.SettingsEditor;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RunConfigurationExtensionBase<T extends RunConfiguration> {
  /** The name the extension's settings are stored under. */
  protected @NotNull String getSerializationId() {
    return getClass().getName();
  }

  protected void readExternal(@NotNull T runConfiguration, @NotNull Element element) {
  }

  protected void writeExternal(@NotNull T runConfiguration, @NotNull Element element) {
  }

  /** The editor of the extension's settings, or null when it has none. */
  public @Nullable <P extends T> SettingsEditor<P> createEditor(@NotNull P configuration) {
    return null;
  }

  /** Changes the command line the configuration is about to run (nothing, unless the extension says so). */
  protected void patchCommandLine(@NotNull T configuration, com.intellij.execution.configurations.RunnerSettings runnerSettings,
                                  @NotNull com.intellij.execution.configurations.GeneralCommandLine cmdLine, @NotNull String runnerId,
                                  @NotNull com.intellij.execution.Executor executor) throws com.intellij.execution.ExecutionException {
  }

  /** Adds the extension's settings to a configuration just made from a place in the code (nothing, unless it says so). */
  protected void extendCreatedConfiguration(@NotNull T configuration, @NotNull com.intellij.execution.Location<?> location) {
  }
}
