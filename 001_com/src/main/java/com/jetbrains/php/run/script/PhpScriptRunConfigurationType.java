/*
 * Registers the PHP script run configuration type. Its single factory makes
 * PhpScriptRunConfiguration templates with an empty name. getInstance returns the registered type
 * and getFactory returns that factory.
 */
package com.jetbrains.php.run.script;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;

import icons.PhpIcons;

import org.jetbrains.annotations.NotNull;

/**
 * The run configuration type of PHP scripts: its one factory makes a {@link PhpScriptRunConfiguration}, which runs a script
 * file with the project's PHP interpreter.
 */
public final class PhpScriptRunConfigurationType extends ConfigurationTypeBase implements DumbAware {
  public PhpScriptRunConfigurationType() {
    // The first argument is the type's id. The two bundle messages give its display name and
    // description, and the last argument is its icon.
    super("PhpScriptRunConfigurationType", PhpBundle.message("php.script.run.configuration.name"),
          PhpBundle.message("php.script.run.configuration.description"), PhpIcons.PhpIcon);
    addFactory(new ConfigurationFactory(this) {
      @Override
      public @NotNull RunConfiguration createTemplateConfiguration(@NotNull Project project) {
        // The template configuration is created with an empty name.
        return new PhpScriptRunConfiguration(project, this, "");
      }

      @Override
      public @NotNull String getId() {
        // The factory id identifies this factory in stored run configurations, so changing it
        // would leave saved configurations unmatched.
        return "PHP Script";
      }
    });
  }

  public static @NotNull PhpScriptRunConfigurationType getInstance() {
    // Finds the instance the platform registered instead of constructing a new one.
    return ConfigurationTypeUtil.findConfigurationType(PhpScriptRunConfigurationType.class);
  }

  public ConfigurationFactory getFactory() {
    // Index 0 is the factory added in the constructor. Only one factory is added, so it is the
    // only entry.
    return getConfigurationFactories()[0];
  }
}
