package com.jetbrains.php.tools.quality;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Namer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Names the configurations of a quality tool in its list editor by their presentable names (the interpreter or
 * "Local" they run with); a configuration's name follows from what it runs with, so it cannot be renamed.
 */
public class QualityToolConfigurationNamer<C extends QualityToolConfiguration> implements Namer<C> {
  private final @Nullable Project myProject;

  public QualityToolConfigurationNamer(@Nullable Project project) {
    myProject = project;
  }

  @Override
  public String getName(@NotNull C configuration) {
    // The project may be null; the name still comes from the configuration itself.
    return configuration.getPresentableName(myProject);
  }

  @Override
  public boolean canRename(@NotNull C item) {
    // Names are derived, so the list editor offers no rename and setName is never needed.
    return false;
  }

  @Override
  public void setName(@NotNull C configuration, String name) {
  }
}
