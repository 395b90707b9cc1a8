// Stand-in for the platform's RunnerSettings: the settings a program runner keeps per configuration.
package com.intellij.execution.configurations;

public interface RunnerSettings {
}
