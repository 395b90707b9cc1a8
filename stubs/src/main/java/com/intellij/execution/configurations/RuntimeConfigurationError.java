// Stand-in for the platform's RuntimeConfigurationError: a run configuration cannot be run as set up.
package com.intellij.execution.configurations;

public class RuntimeConfigurationError extends RuntimeConfigurationException {
  public RuntimeConfigurationError(String message) {
    super(message);
  }
}
