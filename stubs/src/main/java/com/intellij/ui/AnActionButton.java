// Stand-in for the platform's AnActionButton: an action shown as a button of a toolbar decorator; the button runs it.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import javax.swing.Icon;
import javax.swing.JComponent;

public class AnActionButton extends AnAction {
  private final AnActionButtonRunnable myRunnable;
  private JComponent myContextComponent;

  public AnActionButton(String text, Icon icon, AnActionButtonRunnable runnable) {
    super(text, null, icon);
    myRunnable = runnable;
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    myRunnable.run(this);
  }

  /** The component the decorator's buttons work on. */
  public JComponent getContextComponent() {
    return myContextComponent;
  }

  void setContextComponent(JComponent contextComponent) {
    myContextComponent = contextComponent;
  }
}
