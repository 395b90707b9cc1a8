// Stand-in for the platform's RefreshableOnComponent: an option of the commit dialog, with its component; the dialog
// restores it from the settings when shown and saves it to them when the commit is made.
package com.intellij.openapi.vcs.ui;

import javax.swing.JComponent;

public interface RefreshableOnComponent {
  JComponent getComponent();

  void saveState();

  void restoreState();
}
