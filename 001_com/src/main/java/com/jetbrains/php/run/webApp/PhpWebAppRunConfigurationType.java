package com.jetbrains.php.run.webApp;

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
 * The run configuration type of PHP web applications: its one factory makes a {@link PhpWebAppRunConfiguration}, which opens
 * the start page of its server in the browser (with a debug session's query when debugged).
 */
public final class PhpWebAppRunConfigurationType extends ConfigurationTypeBase implements DumbAware {
  public PhpWebAppRunConfigurationType() {
    // The type id is stored with every configuration of this type. Changing it leaves those
    // configurations without a type.
    super("PhpWebAppRunConfigurationType", PhpBundle.message("php.web.app.run.configuration.name"),
          PhpBundle.message("php.web.app.run.configuration.description"), PhpIcons.PHP_REMOTE);
    addFactory(new ConfigurationFactory(this) {
      @Override
      public @NotNull RunConfiguration createTemplateConfiguration(@NotNull Project project) {
        return new PhpWebAppRunConfiguration(project, this, "");
      }

      @Override
      public @NotNull String getId() {
        // The factory id is also stored with the configurations it made, so it has to stay the
        // same.
        return "PHP Web Application";
      }
    });
  }

  public static @NotNull PhpWebAppRunConfigurationType getInstance() {
    // Looked up among the registered types rather than constructed, so every caller gets the same
    // instance.
    return ConfigurationTypeUtil.findConfigurationType(PhpWebAppRunConfigurationType.class);
  }
}
