// Stand-in for the platform's RunConfiguration: a named, saved way of running something in a project.
package com.intellij.execution.configurations;

import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public interface RunConfiguration extends RunProfile, Cloneable {
  ConfigurationFactory getFactory();

  default ConfigurationType getType() {
    return getFactory().getType();
  }

  @NotNull
  Project getProject();

  void setName(String name);

  @NotNull
  SettingsEditor<? extends RunConfiguration> getConfigurationEditor();

  default void checkConfiguration() throws RuntimeConfigurationException {
  }

  void readExternal(@NotNull Element element) throws InvalidDataException;

  void writeExternal(@NotNull Element element) throws WriteExternalException;

  RunConfiguration clone();
}
