// Stand-in for the platform's Toggleable: an action shown as on or off; the state is kept in its presentation.
package com.intellij.openapi.actionSystem;

public interface Toggleable {
  String SELECTED_KEY = "selected";

  static boolean isSelected(Presentation presentation) {
    return Boolean.TRUE.equals(presentation.getClientProperty(SELECTED_KEY));
  }

  static void setSelected(Presentation presentation, boolean selected) {
    presentation.putClientProperty(SELECTED_KEY, selected);
  }
}
