package com.jetbrains.php.config;

/**
 * Told when the project's PHP interpreter is changed in its settings.
 */
@FunctionalInterface
public interface PhpProjectWorkspaceConfigurationListener {
  /**
   * Subscribed to through PhpProjectWorkspaceConfiguration.TOPIC; the call carries no data.
   */
  void interpreterChanged();
}
