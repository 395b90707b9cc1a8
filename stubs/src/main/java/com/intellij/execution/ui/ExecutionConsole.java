// Stand-in for the platform's ExecutionConsole: the component that shows a run's output.
package com.intellij.execution.ui;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

public interface ExecutionConsole extends Disposable {
  JComponent getComponent();

  default JComponent getPreferredFocusableComponent() {
    return getComponent();
  }
}
