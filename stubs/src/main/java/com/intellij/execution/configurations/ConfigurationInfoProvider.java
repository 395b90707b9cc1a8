// Stand-in for the platform's ConfigurationInfoProvider: what a runner is told when it makes its settings for a configuration.
package com.intellij.execution.configurations;

public interface ConfigurationInfoProvider {
  RunProfile getConfiguration();
}
