// Stand-in for the platform's ConfigurationType: a kind of run configuration, with the factories that make them.
package com.intellij.execution.configurations;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public interface ConfigurationType {
  @NotNull
  String getDisplayName();

  String getConfigurationTypeDescription();

  Icon getIcon();

  @NotNull
  String getId();

  ConfigurationFactory[] getConfigurationFactories();
}
