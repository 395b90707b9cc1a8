/*
 * Picks the form that edits a PHP interpreter config: createForm asks the first registered
 * extension for it and falls back to the base PhpInterpreterConfigurationForm when none is
 * registered.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Extension point to allow override main php-specific UI form.
 */
public abstract class PhpInterpreterFormProvider {

  private static final Logger LOG = Logger.getInstance(PhpInterpreterFormProvider.class);
  private static final ExtensionPointName<PhpInterpreterFormProvider> EP_NAME =
    ExtensionPointName.create("com.jetbrains.php.config.interpreterFormProvider");

  public static PhpInterpreterConfigurationForm createForm(final @NotNull Project project, final @NotNull PhpInterpreterBasedConfig config) {
    final PhpInterpreterFormProvider[] providers = EP_NAME.getExtensions();
    // Extra providers only trigger a warning; all but the first are ignored.
    if (providers.length > 1) {
      LOG.warn("Too many php interpreter ui providers registered (" + Arrays.asList(providers) + ")");
    }

    // A null first entry also falls back to the default form.
    if (providers.length != 0 && providers[0] != null) {
      return providers[0].create(project, config);
    }
    else {
      return new PhpInterpreterConfigurationForm(project, config);
    }
  }

  public abstract PhpInterpreterConfigurationForm create(final @NotNull Project project, final @NotNull PhpInterpreterBasedConfig config);
}
