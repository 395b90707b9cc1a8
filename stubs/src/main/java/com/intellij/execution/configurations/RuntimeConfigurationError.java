// Stand-in for the platform's RuntimeConfigurationError: a run configuration cannot be run as set up.
package com.intellij.execution.configurations;

public class RuntimeConfigurationError extends RuntimeConfigurationException {
  public RuntimeConfigurationError(String message) {
    super(message);
  }

  /** A problem with a fix the settings page offers. */
  public RuntimeConfigurationError(String message, Runnable quickFix) {
    super(message);
    setQuickFix(quickFix);
  }
}
