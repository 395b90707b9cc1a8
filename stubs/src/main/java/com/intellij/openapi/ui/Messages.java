// Stand-in for the platform's Messages: plain Swing message dialogs; without a screen the message goes to the log.
package com.intellij.openapi.ui;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import javax.swing.JOptionPane;
import java.awt.GraphicsEnvironment;

public final class Messages {
  private static final Logger LOG = Logger.getInstance(Messages.class);

  private Messages() {
  }

  public static void showErrorDialog(String message, String title) {
    show(message, title, JOptionPane.ERROR_MESSAGE);
  }

  public static void showInfoMessage(Project project, String message, String title) {
    show(message, title, JOptionPane.INFORMATION_MESSAGE);
  }

  private static void show(String message, String title, int type) {
    if (GraphicsEnvironment.isHeadless()) {
      LOG.info(title + ": " + message);
    }
    else {
      JOptionPane.showMessageDialog(null, message, title, type);
    }
  }
}
