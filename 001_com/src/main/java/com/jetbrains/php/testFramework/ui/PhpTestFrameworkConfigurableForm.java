/*
 * Derives the display name, help topic and description of a test framework settings page from the
 * configuration that an implementing form returns. Each default method calls getConfiguration()
 * afresh on every call.
 */
package com.jetbrains.php.testFramework.ui;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.ui.PhpConfigurableWithDescription;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PhpTestFrameworkConfigurableForm<C extends PhpTestFrameworkConfiguration> extends PhpConfigurableWithDescription, Configurable {
  @Override
  default @Nls String getDisplayName() {
    return getConfiguration().getFrameworkType().getDisplayName();
  }

  @Override
  default @Nullable String getHelpTopic() {
    return getConfiguration().getFrameworkType().getHelpTopic();
  }

  @NotNull C getConfiguration();

  @Nullable
  String getLastDetectedVersion();

  @Nullable
  String getExecutablePath();

  @NotNull
  Project getProject();

  @Override
  default @Nullable @Nls String getDescription() {
    // With the registry flag on, the text is the configuration's own description for the project,
    // with the application-level suffix message appended when the configuration is not
    // project-level. With the flag off, only project-level configurations get a text and all
    // others return null.
    if (Registry.is("php.multiple.testframework.configs.per.interpreter")) {
      C configuration = getConfiguration();
      String configurationDescription = configuration.getDescription(getProject());
      return getConfiguration().isProjectLevel()
             ? configurationDescription
             : configurationDescription + PhpBundle.message("php.test.frameworks.form.application");
    }

    if (getConfiguration().isProjectLevel()) {
      return PhpBundle.message("php.test.framework.project.level");
    }

    return null;
  }
}
