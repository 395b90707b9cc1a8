// Stand-in for the platform's RunManager: a project's run configurations (a project service); the one added first is selected.
package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service(Service.Level.PROJECT)
public final class RunManager {
  private final Project myProject;
  /**
   * Configurations are held only in memory here, while the platform's RunManager also saves them
   * with the project and loads them back.
   */
  private final List<RunnerAndConfigurationSettings> mySettings = new CopyOnWriteArrayList<>();
  private volatile RunnerAndConfigurationSettings mySelected;

  public RunManager(@NotNull Project project) {
    myProject = project;
  }

  public static RunManager getInstance(@NotNull Project project) {
    return project.getService(RunManager.class);
  }

  /** A new configuration of the factory's type under the name; it is the manager's once added. */
  @NotNull
  public RunnerAndConfigurationSettings createConfiguration(@NotNull String name, @NotNull ConfigurationFactory factory) {
    RunConfiguration configuration = factory.createTemplateConfiguration(myProject).clone();
    configuration.setName(name);
    return new RunnerAndConfigurationSettings(configuration);
  }

  public void addConfiguration(@NotNull RunnerAndConfigurationSettings settings) {
    mySettings.add(settings);
    if (mySelected == null) mySelected = settings;
  }

  @Nullable
  public RunnerAndConfigurationSettings getSelectedConfiguration() {
    return mySelected;
  }

  public void setSelectedConfiguration(@Nullable RunnerAndConfigurationSettings settings) {
    mySelected = settings;
  }

  @NotNull
  public List<RunnerAndConfigurationSettings> getAllSettings() {
    return List.copyOf(mySettings);
  }

  @NotNull
  public List<RunConfiguration> getAllConfigurationsList() {
    List<RunConfiguration> configurations = new ArrayList<>();
    for (RunnerAndConfigurationSettings settings : mySettings) configurations.add(settings.getConfiguration());
    return configurations;
  }
}
