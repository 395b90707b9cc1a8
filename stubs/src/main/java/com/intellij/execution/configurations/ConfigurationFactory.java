// Stand-in for the platform's ConfigurationFactory: makes run configurations of its type.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public abstract class ConfigurationFactory {
  private final ConfigurationType myType;

  protected ConfigurationFactory(@NotNull ConfigurationType type) {
    myType = type;
  }

  @NotNull
  public abstract RunConfiguration createTemplateConfiguration(@NotNull Project project);

  @NotNull
  public ConfigurationType getType() {
    return myType;
  }

  @NotNull
  public String getId() {
    return getName();
  }

  @NotNull
  public String getName() {
    return myType.getDisplayName();
  }
}
