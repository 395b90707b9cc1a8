package com.jetbrains.php.phpunit;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpIcons;

import org.jetbrains.annotations.NotNull;

/**
 * The PHPUnit run configuration type: its one factory makes configurations that run PHPUnit tests with a local or
 * remote interpreter.
 */
public final class PhpUnitLocalRunConfigurationType extends ConfigurationTypeBase implements DumbAware {
  public PhpUnitLocalRunConfigurationType() {
    // the type and factory ids are stored with the configurations, so they stay as they are
    super("PhpUnitLocalRunConfigurationType", PhpUnitLocalRunConfiguration.PHPUNIT, PhpUnitLocalRunConfiguration.PHPUNIT,
          PhpIcons.PHPUNIT);
    // This is the only factory, and the producer takes it as index 0.
    addFactory(new ConfigurationFactory(this) {
      @Override
      public @NotNull RunConfiguration createTemplateConfiguration(@NotNull Project project) {
        return new PhpUnitLocalRunConfiguration(project, this, PhpUnitLocalRunConfiguration.PHPUNIT);
      }

      @Override
      public @NotNull String getId() {
        // The same id as the name passed to super, so stored configurations find this factory.
        return PhpUnitLocalRunConfiguration.PHPUNIT;
      }
    });
  }

  public static @NotNull PhpUnitLocalRunConfigurationType getInstance() {
    // The instance the platform registered, not a new one.
    return ConfigurationTypeUtil.findConfigurationType(PhpUnitLocalRunConfigurationType.class);
  }
}
