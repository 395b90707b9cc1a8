// Stand-in for the platform's LoadingState: the stages of the IDE start. Part code runs after the launcher stand-in
// has loaded everything, so each stage has occurred by then.
package com.intellij.diagnostic;

public enum LoadingState {
  CONFIGURATION_STORE_INITIALIZED;

  public boolean isOccurred() {
    return true;
  }
}
