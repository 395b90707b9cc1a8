// Stand-in for the platform's ContextHelpLabel: a help icon whose tooltip gives a title and a description; one with a
// link runs the link's action when clicked.
package com.intellij.ui;

import javax.swing.JLabel;
import javax.swing.UIManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class ContextHelpLabel extends JLabel {
  private ContextHelpLabel(String title, String description, String linkText) {
    super(UIManager.getIcon("OptionPane.questionIcon"));
    setToolTipText("<html><b>" + title + "</b><br>" + description + (linkText == null ? "" : "<br><a href=''>" + linkText + "</a>") + "</html>");
  }

  public static ContextHelpLabel create(String title, String description) {
    return new ContextHelpLabel(title, description, null);
  }

  public static ContextHelpLabel createWithLink(String title, String description, String linkText, Runnable linkAction) {
    ContextHelpLabel label = new ContextHelpLabel(title, description, linkText);
    label.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        linkAction.run();
      }
    });
    return label;
  }
}
