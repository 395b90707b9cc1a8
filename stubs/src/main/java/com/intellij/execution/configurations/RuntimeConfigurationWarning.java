// Stand-in for the platform's RuntimeConfigurationWarning: a run configuration may run, but something looks wrong.
package com.intellij.execution.configurations;

public class RuntimeConfigurationWarning extends RuntimeConfigurationException {
  public RuntimeConfigurationWarning(String message) {
    super(message);
  }
}
