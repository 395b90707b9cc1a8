// Stand-in for the platform's RunConfigurationWithSuppressedDefaultRunAction: a marker for configurations that are not run by the plain run action.
package com.intellij.execution.runners;

public interface RunConfigurationWithSuppressedDefaultRunAction {
}
