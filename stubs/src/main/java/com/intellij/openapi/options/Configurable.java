// Stand-in for the platform's Configurable: a page of settings with its Swing component.
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface Configurable {
  String getDisplayName();

  JComponent createComponent();

  default boolean isModified() {
    return false;
  }

  default void apply() throws ConfigurationException {
  }

  default void disposeUIResources() {
  }
}
