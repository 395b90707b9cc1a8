/*
 * Wraps a configuration-option map that comes paired with PhpInfo. The map is stored and returned
 * as given, without copying.
 */
package com.jetbrains.php.config.phpInfo;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PhpNonPersistedInfo {

  @NotNull private final Map<String, String> myConfigurationOptions;

  public PhpNonPersistedInfo(@NotNull final Map<String, String> configurationOptions) {
    myConfigurationOptions = configurationOptions;
  }

  @NotNull
  public Map<String, String> getConfigurationOptions() {
    return myConfigurationOptions;
  }
}
