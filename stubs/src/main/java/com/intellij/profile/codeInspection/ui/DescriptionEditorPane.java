// Stand-in for the platform's DescriptionEditorPane: a read-only HTML pane for inspection descriptions.
package com.intellij.profile.codeInspection.ui;

import javax.swing.JEditorPane;

public class DescriptionEditorPane extends JEditorPane {
  public DescriptionEditorPane() {
    super("text/html", "");
    setEditable(false);
  }
}
