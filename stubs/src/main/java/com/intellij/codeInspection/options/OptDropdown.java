// Stand-in for the platform's OptDropdown: a choice among named values bound to an option.
package com.intellij.codeInspection.options;

import java.util.List;

public record OptDropdown(String bindId, String label, List<Option> options) implements OptRegularComponent {
  public record Option(String key, String label) {
  }
}
