package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.jetbrains.php.tools.quality.QualityToolConfigurationProvider;

import org.jetbrains.annotations.Nullable;

/**
 * Extension point that supplies remote PHP CS Fixer configurations.
 */
public abstract class PhpCSFixerConfigurationProvider extends QualityToolConfigurationProvider<PhpCSFixerConfiguration> {
  private static final Logger LOG = Logger.getInstance(PhpCSFixerConfigurationProvider.class);

  /**
   * The id must match the extension point declared in the plugin descriptor. Providers registered
   * under any other name are never found.
   */
  private static final ExtensionPointName<PhpCSFixerConfigurationProvider> EP_NAME =
    ExtensionPointName.create("com.jetbrains.php.tools.quality.phpCSFixer.phpCSFixerConfigurationProvider");

  /** The registered provider, or null when there is none; with several, the first is used and an error logged. */
  public static @Nullable PhpCSFixerConfigurationProvider getInstances() {
    PhpCSFixerConfigurationProvider[] extensions = EP_NAME.getExtensions();
    // Several providers are a setup error, but the error is only logged. Callers still get the
    // first one.
    if (extensions.length > 1) {
      LOG.error("Several providers for remote PHP CS Fixer configuration were found");
    }
    return extensions.length == 0 ? null : extensions[0];
  }
}
