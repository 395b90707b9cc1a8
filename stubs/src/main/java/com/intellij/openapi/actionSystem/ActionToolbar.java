// Stand-in for the platform's ActionToolbar: a row of buttons for a group's actions, and the component whose context
// they act in.
package com.intellij.openapi.actionSystem;

import javax.swing.JComponent;

public interface ActionToolbar {
  JComponent getComponent();

  void setTargetComponent(JComponent component);
}
