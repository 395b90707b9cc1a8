/*
 * Registers the PHP remote debug run configuration type. Its single factory makes
 * PhpRemoteDebugRunConfiguration templates with an empty name, and getInstance returns the
 * registered instance.
 */
package com.jetbrains.php.run.remoteDebug;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;

import org.jetbrains.annotations.NotNull;

/**
 * The run configuration type of PHP remote debugging: its one factory makes a {@link PhpRemoteDebugRunConfiguration}, which
 * debugs the scripts that connect with its IDE key through its server.
 */
public final class PhpRemoteDebugRunConfigurationType extends ConfigurationTypeBase implements DumbAware {
  public PhpRemoteDebugRunConfigurationType() {
    // The first argument is the type's id. The two bundle messages give its display name and
    // description, and the last argument is its icon.
    super("PhpRemoteDebugRunConfigurationType", PhpBundle.message("php.remote.debug.run.configuration.name"),
          PhpBundle.message("php.remote.debug.run.configuration.description"), PhpIcons.PHP_REMOTE_DEBUG);
    addFactory(new ConfigurationFactory(this) {
      @Override
      public @NotNull RunConfiguration createTemplateConfiguration(@NotNull Project project) {
        // The template configuration is created with an empty name.
        return new PhpRemoteDebugRunConfiguration(project, this, "");
      }

      @Override
      public @NotNull String getId() {
        // The factory id identifies this factory in stored run configurations, so changing it
        // would leave saved configurations unmatched.
        return "PHP Remote Debug";
      }
    });
  }

  public static @NotNull PhpRemoteDebugRunConfigurationType getInstance() {
    // Finds the instance the platform registered instead of constructing a new one, so every
    // caller gets the same object.
    return ConfigurationTypeUtil.findConfigurationType(PhpRemoteDebugRunConfigurationType.class);
  }
}
