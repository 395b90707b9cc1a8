// Stand-in for the platform's OptTab: one tab of an options pane; its controls' option ids may take a prefix.
package com.intellij.codeInspection.options;

import java.util.List;

public record OptTab(String label, List<OptRegularComponent> children, String prefix) {
  /** The tab whose options are read and set as "prefix.id" (see OptionController.onPrefix). */
  public OptTab prefix(String bindPrefix) {
    return new OptTab(label, children, bindPrefix);
  }
}
