// Stand-in for the platform's ComponentContainer: something that holds a Swing component and is disposed with it.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

public interface ComponentContainer extends Disposable {
  JComponent getComponent();

  JComponent getPreferredFocusableComponent();
}
