// Stand-in for the platform's LocatableConfiguration: a run configuration made from a place in the code, whose name may be generated.
package com.intellij.execution.configurations;

public interface LocatableConfiguration extends RunConfiguration {
  default boolean isGeneratedName() {
    return false;
  }

  default String suggestedName() {
    return null;
  }

  /** The short name run actions show for this configuration. */
  default String getActionName() {
    return getName();
  }
}
