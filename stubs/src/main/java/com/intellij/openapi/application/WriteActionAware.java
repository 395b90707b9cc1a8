// Stand-in for the platform's WriteActionAware: something whose work runs inside a write action unless it says not.
package com.intellij.openapi.application;

public interface WriteActionAware {
  default boolean startInWriteAction() {
    return true;
  }
}
