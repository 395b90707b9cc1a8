/*
 * Builds a labelled PHP editor field whose class-name completion offers only the classes the
 * condition accepts, and reads the typed name back. createPanel must run first: until then
 * getClassText gives "" and getPreferredFocusedComponent gives null, and each later call replaces
 * the field they read.
 */
package com.jetbrains.php.refactoring.move;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.ui.EditorTextField;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * The field a move refactoring asks its target class in: a label and the class's name, completed from the classes the
 * condition accepts.
 */
public class MoveToClassChooser {
  private final Project myProject;
  /**
   * The completion installed on the field is given this as its disposable.
   */
  private final Disposable myDisposable;
  private final Condition<? super PhpClass> myClassCondition;
  private final String myLabelText;
  /**
   * Created by createPanel; while null, the getters fall back to an empty name or no focus target.
   */
  private EditorTextField myClassField;

  public MoveToClassChooser(@NotNull Project project, @NotNull Disposable disposable, @NotNull Condition<? super PhpClass> classCondition,
                            @NotNull String labelText) {
    myProject = project;
    myDisposable = disposable;
    myClassCondition = classCondition;
    myLabelText = labelText;
  }

  public @NotNull JComponent createPanel() {
    // Starts empty and uses the PHP file type, not a plain Swing text field.
    myClassField = new EditorTextField("", myProject, PhpFileType.INSTANCE);
    PhpCompletionUtil.installClassCompletion(myClassField, null, myDisposable, myClassCondition);
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    JLabel label = new JLabel(myLabelText);
    // Ties the label to the field in Swing, so a mnemonic or screen reader reaches the field
    // through it.
    label.setLabelFor(myClassField);
    panel.add(label);
    panel.add(myClassField);
    return panel;
  }

  /** The class name as typed. */
  public @NotNull String getClassText() {
    // Surrounding spaces are dropped, so "  Foo " reads as "Foo".
    return myClassField == null ? "" : myClassField.getText().trim();
  }

  public JComponent getPreferredFocusedComponent() {
    return myClassField;
  }
}
