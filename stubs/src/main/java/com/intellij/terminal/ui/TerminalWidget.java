// Stand-in for the platform's TerminalWidget: one terminal tab, with its title and component.
package com.intellij.terminal.ui;

import com.intellij.terminal.TerminalTitle;

import javax.swing.JComponent;

public interface TerminalWidget {
  TerminalTitle getTerminalTitle();

  JComponent getComponent();
}
