// Stand-in for the platform's PossiblyDumbAware: something that tells whether it can work while indexes are being built.
package com.intellij.openapi.project;

public interface PossiblyDumbAware {
  default boolean isDumbAware() {
    return this instanceof DumbAware;
  }
}
