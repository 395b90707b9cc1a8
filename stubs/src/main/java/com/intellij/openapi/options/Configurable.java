// Stand-in for the platform's Configurable: a named page of settings with its Swing component.
package com.intellij.openapi.options;


public interface Configurable extends UnnamedConfigurable {
  String getDisplayName();

  default String getHelpTopic() {
    return null;
  }

  /** A page that makes no scroll pane of its own. */
  interface NoScroll {
  }

  /** A page that is rebuilt when extensions of the named points come or go. */
  interface WithEpDependencies {
    java.util.Collection<com.intellij.openapi.extensions.BaseExtensionPointName<?>> getDependencies();
  }
}
