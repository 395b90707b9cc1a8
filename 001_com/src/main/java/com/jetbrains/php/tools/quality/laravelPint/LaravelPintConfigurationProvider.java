/*
 * Finds the single provider of remote Pint configurations, registered through the
 * laravelPintConfigurationProvider extension point.
 */
package com.jetbrains.php.tools.quality.laravelPint;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.jetbrains.php.tools.quality.QualityToolConfigurationProvider;

import org.jetbrains.annotations.Nullable;

public abstract class LaravelPintConfigurationProvider extends QualityToolConfigurationProvider<LaravelPintConfiguration> {
  private final static Logger LOG = Logger.getInstance(LaravelPintConfigurationProvider.class);

  private final static ExtensionPointName<LaravelPintConfigurationProvider> EP_NAME =
    ExtensionPointName.create("com.jetbrains.php.tools.quality.laravelPint.laravelPintConfigurationProvider");

  /**
   * Returns null when no provider is registered. With several providers it logs an error but still
   * returns the first one.
   */
  @Nullable
  public static LaravelPintConfigurationProvider getInstances() {
    LaravelPintConfigurationProvider[] extensions = EP_NAME.getExtensions();
    if (extensions.length > 1) {
      LOG.error("Several providers for remote Laravel Pint configuration was found");
    }
    return extensions.length == 0 ? null : extensions[0];
  }
}
