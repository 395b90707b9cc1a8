// Stand-in for the platform's Presentation: how an action shows in one place (here whether it is enabled).
package com.intellij.openapi.actionSystem;

public final class Presentation {
  private boolean enabled = true;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
