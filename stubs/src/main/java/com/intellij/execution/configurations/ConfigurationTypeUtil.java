// Stand-in for the platform's ConfigurationTypeUtil: finds the registered run configuration type of a class.
package com.intellij.execution.configurations;

import com.intellij.openapi.extensions.ExtensionPointName;

import org.jetbrains.annotations.NotNull;

public final class ConfigurationTypeUtil {
  private static final ExtensionPointName<ConfigurationType> CONFIGURATION_TYPE_EP =
    ExtensionPointName.create("com.intellij.configurationType");

  private ConfigurationTypeUtil() {
  }

  /** The instance of the type that the descriptors register under configurationType; fails when none is registered. */
  public static @NotNull <T extends ConfigurationType> T findConfigurationType(@NotNull Class<T> configurationTypeClass) {
    for (ConfigurationType type : CONFIGURATION_TYPE_EP.getExtensionList()) {
      if (configurationTypeClass.isInstance(type)) return configurationTypeClass.cast(type);
    }
    throw new IllegalStateException("configuration type " + configurationTypeClass.getName() + " is not registered");
  }
}
