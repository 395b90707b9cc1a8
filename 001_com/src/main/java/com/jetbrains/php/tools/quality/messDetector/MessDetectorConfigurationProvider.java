package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.jetbrains.php.tools.quality.QualityToolConfigurationProvider;

import org.jetbrains.annotations.Nullable;

/**
 * Extension point that supplies remote PHP Mess Detector configurations.
 */
public abstract class MessDetectorConfigurationProvider extends QualityToolConfigurationProvider<MessDetectorConfiguration> {
  /**
   * Reports, as an error, a setup with more than one registered provider.
   */
  private static final Logger LOG = Logger.getInstance(MessDetectorConfigurationProvider.class);

  /**
   * The id must match the extension point declared in the plugin descriptor. Providers registered
   * under any other name are never found here.
   */
  private static final ExtensionPointName<MessDetectorConfigurationProvider> EP_NAME =
    ExtensionPointName.create("com.jetbrains.php.tools.quality.messDetector.messDetectorConfigurationProvider");

  /** The registered provider, or null when there is none; with several, the first is used and an error logged. */
  public static @Nullable MessDetectorConfigurationProvider getInstances() {
    MessDetectorConfigurationProvider[] extensions = EP_NAME.getExtensions();
    // Several providers are a setup error, but the error is only logged. Callers still get the
    // first one.
    if (extensions.length > 1) {
      LOG.error("Several providers for remote PHP Mess Detector configuration were found");
    }
    return extensions.length == 0 ? null : extensions[0];
  }
}
