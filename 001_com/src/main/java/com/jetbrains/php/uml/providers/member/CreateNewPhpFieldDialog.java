/*
 * Dialog with a single text field where the user types a field declaration; the caller reads the
 * typed text through getNewFieldText.
 */
package com.jetbrains.php.uml.providers.member;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Asks for the declaration of a field to add to a class, e.g. {@code private $name;}.
 */
public class CreateNewPhpFieldDialog extends DialogWrapper {
  private final JTextField myFieldText = new JTextField("private $field;", 30);

  public CreateNewPhpFieldDialog(Project project, PhpClass phpClass) {
    super(project);
    setTitle(PhpBundle.message("create.new.field.dialog.title"));
    // init() builds the dialog through createCenterPanel, which works here because the text field
    // is set by its initializer before the constructor body runs.
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    return myFieldText;
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    return myFieldText;
  }

  public String getNewFieldText() {
    // Returns the text as typed, with no check that it is a valid declaration.
    return myFieldText.getText();
  }
}
