/*
 * A panel with a "target class" checkbox above a PHP text field that offers class and interface
 * completion. Ticking the checkbox enables the field. getTargetClassFqn, validate and
 * findTargetClass all return null while the box is unticked. Otherwise they turn the trimmed text
 * into a fully qualified name and look it up in the PHP index, where only a single match counts as
 * valid.
 */
package com.jetbrains.php.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.LanguageTextField;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.awt.Component;
import java.util.Collection;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTargetClassChooser {
  private final JPanel myPanel;
  private final JBCheckBox myTargetClassCheckBox;
  private final LanguageTextField myTargetClassTextField;

  public PhpTargetClassChooser(Project project, String initialValue, boolean checkBoxEnabled, Disposable parentDisposable) {
    myTargetClassTextField = createTextField(project, initialValue, parentDisposable);
    // The text field must exist before this call, because the checkbox listener reads
    // myTargetClassTextField. The box starts ticked only for a non-empty initial value.
    myTargetClassCheckBox = createCheckBox(checkBoxEnabled, StringUtil.isNotEmpty(initialValue));
    myPanel = createPanel();
  }

  @NotNull
  public LanguageTextField createTextField(Project project, String initialValue, Disposable parentDisposable) {
    final LanguageTextField textField = new LanguageTextField(PhpLanguage.INSTANCE, project, initialValue);
    // The filter accepts every class, so completion is not narrowed.
    PhpCompletionUtil.installClassInterfaceCompletion(textField, initialValue, parentDisposable, aClass -> true);
    return textField;
  }

  @NotNull
  public JBCheckBox createCheckBox(boolean checkBoxEnabled, boolean isSelected) {
    final JBCheckBox checkBox = new JBCheckBox(PhpBundle.message("target.class"));
    checkBox.addChangeListener(e -> myTargetClassTextField.setEnabled(checkBox.isSelected()));
    // The listener is registered before setSelected, so a ticked initial state passes through it
    // to the text field.
    checkBox.setSelected(isSelected);
    checkBox.setEnabled(checkBoxEnabled);
    return checkBox;
  }

  @NotNull
  private JPanel createPanel() {
    final JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

    panel.add(myTargetClassCheckBox);
    myTargetClassCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
    panel.add(myTargetClassTextField);
    myTargetClassTextField.setAlignmentX(Component.LEFT_ALIGNMENT);
    return panel;
  }

  public JPanel getPanel() {
    return myPanel;
  }

  @Nullable
  public String getTargetClassFqn() {
    if (!myTargetClassCheckBox.isSelected()) return null;
    String text = myTargetClassTextField.getText().trim();
    // Blank or whitespace-only text gives null; other text is passed through PhpLangUtil.toFQN.
    return StringUtil.isEmpty(text) ? null : PhpLangUtil.toFQN(text);
  }

  @Nullable
  public ValidationInfo validate(Project project) {
    if (!myTargetClassCheckBox.isSelected()) return null;
    // A null name becomes an empty string, so the index lookup always gets a non-null key.
    String fqn = StringUtil.notNullize(getTargetClassFqn());
    Collection<PhpClass> classes = PhpIndex.getInstance(project).getAnyByFQN(fqn);
    // Exactly one match is valid. No match reports an invalid class name, and several matches
    // report an ambiguity that names the fqn.
    if (classes.size() == 1) return null;
    return classes.isEmpty()
           ? new ValidationInfo(PhpBundle.message("invalid.class.name"))
           : new ValidationInfo(PhpBundle.message("refactoring.move.members.there.are.several.classes.with.specified.name",
                                                   fqn));
  }

  @Nullable
  public PhpClass findTargetClass(Project project) {
    if (!myTargetClassCheckBox.isSelected()) return null;
    final PhpIndex index = PhpIndex.getInstance(project);
    // ContainerUtil.getOnlyItem returns null unless exactly one class matches, which agrees with
    // validate.
    return ContainerUtil.getOnlyItem(index.getAnyByFQN(StringUtil.notNullize(getTargetClassFqn())));
  }

  public JBCheckBox getTargetClassCheckBox() {
    return myTargetClassCheckBox;
  }

  /**
   * Returns the field's inner focus target, for callers that set the initial focus.
   */
  public JComponent getTargetClassFocusable() {
    return myTargetClassTextField.getFocusTarget();
  }
}
