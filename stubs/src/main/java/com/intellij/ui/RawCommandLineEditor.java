// Stand-in for the platform's RawCommandLineEditor: a one-line field for command-line arguments (its dialog caption is kept for the
// expanded editor, which this host does not open).
package com.intellij.ui;

import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.BorderLayout;

public class RawCommandLineEditor extends JPanel {
  private final com.intellij.ui.components.fields.ExtendableTextField myTextField = new com.intellij.ui.components.fields.ExtendableTextField();
  private final java.util.function.Function<String, java.util.List<String>> myLineParser;
  private final java.util.function.Function<java.util.List<String>, String> myLineJoiner;
  private String myDialogCaption = "";

  public RawCommandLineEditor() {
    this(com.intellij.util.execution.ParametersListUtil::parse, parts -> String.join(" ", parts));
  }

  /** An editor whose text splits into lines (for the expanded editor) and joins back with the given functions. */
  public RawCommandLineEditor(java.util.function.Function<String, java.util.List<String>> lineParser,
                              java.util.function.Function<java.util.List<String>, String> lineJoiner) {
    super(new BorderLayout());
    myLineParser = lineParser;
    myLineJoiner = lineJoiner;
    add(myTextField, BorderLayout.CENTER);
  }

  public com.intellij.ui.components.fields.ExtendableTextField getEditorField() {
    return myTextField;
  }

  /** The text as the parts the parser splits it into. */
  public java.util.List<String> getLines() {
    return myLineParser.apply(getText());
  }

  public void setLines(java.util.List<String> lines) {
    setText(myLineJoiner.apply(lines));
  }

  public String getText() {
    return myTextField.getText();
  }

  public void setText(String text) {
    myTextField.setText(text);
  }

  public JTextField getTextField() {
    return myTextField;
  }

  public String getDialogCaption() {
    return myDialogCaption;
  }

  public void setDialogCaption(String dialogCaption) {
    myDialogCaption = dialogCaption != null ? dialogCaption : "";
  }
}
