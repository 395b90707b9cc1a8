// Stand-in for the platform's DescriptionEditorPaneKt: fills an HTML pane with text.
package com.intellij.profile.codeInspection.ui;

import javax.swing.JEditorPane;

public final class DescriptionEditorPaneKt {
  private DescriptionEditorPaneKt() {
  }

  public static void readHTML(JEditorPane pane, String text) {
    pane.setText(text);
    pane.setCaretPosition(0);
  }
}
