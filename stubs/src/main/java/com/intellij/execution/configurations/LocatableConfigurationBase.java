// Stand-in for the platform's LocatableConfigurationBase: a run configuration base for configurations made from a place in the code.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public abstract class LocatableConfigurationBase<T> extends RunConfigurationBase<T> implements LocatableConfiguration {
  protected LocatableConfigurationBase(@NotNull Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }
}
