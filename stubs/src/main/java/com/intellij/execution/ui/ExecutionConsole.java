// Stand-in for the platform's ExecutionConsole: the component that shows a run's output.
package com.intellij.execution.ui;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

public interface ExecutionConsole extends Disposable, com.intellij.openapi.ui.ComponentContainer {
  @Override
  JComponent getComponent();

  @Override
  default JComponent getPreferredFocusableComponent() {
    return getComponent();
  }
}
