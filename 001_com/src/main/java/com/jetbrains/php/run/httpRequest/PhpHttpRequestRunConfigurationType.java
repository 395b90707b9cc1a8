package com.jetbrains.php.run.httpRequest;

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
 * The run configuration type of PHP HTTP requests: its one factory makes a {@link PhpHttpRequestRunConfiguration}, which sends
 * its request to its server and shows the response (with a debug session's query when debugged).
 */
public final class PhpHttpRequestRunConfigurationType extends ConfigurationTypeBase implements DumbAware {
  public PhpHttpRequestRunConfigurationType() {
    // The type id is stored with every configuration of this type. Changing it leaves those
    // configurations without a type.
    super("PhpHttpRequestRunConfigurationType", PhpBundle.message("php.http.request.run.configuration.name"),
          PhpBundle.message("php.http.request.run.configuration.description"), PhpIcons.PHP_REMOTE);
    addFactory(new ConfigurationFactory(this) {
      @Override
      public @NotNull RunConfiguration createTemplateConfiguration(@NotNull Project project) {
        return new PhpHttpRequestRunConfiguration(project, this, "");
      }

      @Override
      public @NotNull String getId() {
        // The factory id is also stored with the configurations it made, so it has to stay the
        // same.
        return "PHP HTTP Request";
      }
    });
  }

  public static @NotNull PhpHttpRequestRunConfigurationType getInstance() {
    // Looked up among the registered types rather than constructed, so every caller gets the same
    // instance.
    return ConfigurationTypeUtil.findConfigurationType(PhpHttpRequestRunConfigurationType.class);
  }
}
