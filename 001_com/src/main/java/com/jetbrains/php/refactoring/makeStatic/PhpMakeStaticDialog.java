/*
 * Lets the user choose how a method that uses its instance is made static, and hands the choice to
 * the processor. The constructor seeds the checkboxes from the preprocessed data: the object
 * option follows whether the object is needed, and each field starts from its passAsParameter
 * flag. On OK the field choices are written back into those shared parameter infos before
 * PhpMakeStaticProcessor runs with this dialog as its settings. getAllParametersList turns any
 * settings into the arguments to pass for a given receiver.
 */
package com.jetbrains.php.refactoring.makeStatic;

import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.refactoring.RefactoringBundle;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Asks how a method that needs its instance is made static: pass the object as a parameter (under a name), and/or pass
 * chosen fields as parameters. OK runs the refactoring with the answers.
 */
public final class PhpMakeStaticDialog extends DialogWrapper implements PhpMakeStaticSettings {
  private final Method myMethod;
  private final PhpMethodPreprocessedData myData;
  private final JCheckBox myPassObjectCheckBox = new JCheckBox(RefactoringBundle.message("add.object.as.a.parameter.with.name"));
  private final JTextField myObjectNameField = new JTextField("instance", 20);
  private final JCheckBox myPassFieldsCheckBox = new JCheckBox(RefactoringBundle.message("add.parameters.for.fields"));
  /**
   * LinkedHashMap keeps the fields in the order the data lists them, which is also their order in
   * the panel.
   */
  private final Map<PhpMakeStaticParameterInfo, JCheckBox> myFieldCheckBoxes = new LinkedHashMap<>();

  private PhpMakeStaticDialog(@NotNull Method method, @NotNull PhpMethodPreprocessedData data) {
    super(true);
    myMethod = method;
    myData = data;
    // The object is preselected only when the body needs it.
    myPassObjectCheckBox.setSelected(data.isObjectIsNeeded());
    // The fields option starts ticked whenever there is at least one field.
    myPassFieldsCheckBox.setSelected(data.getParameterInfo().length > 0);
    for (PhpMakeStaticParameterInfo info : data.getParameterInfo()) {
      myFieldCheckBoxes.put(info, new JCheckBox("$" + info.getName(), info.passAsParameter));
    }
    setTitle(PhpBundle.message("refactoring.make.method.static"));
    // init() must come after the checkboxes exist, because it builds the center panel from them.
    init();
  }

  public static PhpMakeStaticDialog createForm(@NotNull Method method, @NotNull PhpMethodPreprocessedData data) {
    return new PhpMakeStaticDialog(method, data);
  }

  /**
   * The arguments a call of the method gets after it was made static, for a call on the given receiver: the receiver
   * itself when the object is passed, and the receiver's field for each field passed.
   */
  public static @NotNull List<PhpParameterInfo> getAllParametersList(@NotNull PhpMakeStaticSettings settings, @NotNull String receiverText) {
    List<PhpParameterInfo> parameters = new ArrayList<>();
    if (settings.isPassedByObject()) {
      PhpParameterInfo object = new PhpParameterInfo(PhpParameterInfo.NEW_PARAMETER, settings.getObjectName());
      object.setDefaultValue(receiverText);
      parameters.add(object);
    }
    if (settings.isPassedByFields()) {
      // Only fields whose passAsParameter flag is set are turned into arguments.
      for (PhpMakeStaticParameterInfo info : settings.getSelectedParameterInfos()) {
        PhpParameterInfo field = new PhpParameterInfo(PhpParameterInfo.NEW_PARAMETER, info.getName());
        field.setDefaultValue(receiverText + "->" + info.getName());
        parameters.add(field);
      }
    }
    return parameters;
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.add(myPassObjectCheckBox);
    panel.add(myObjectNameField);
    // Without fields the fields option is not shown at all.
    if (!myFieldCheckBoxes.isEmpty()) {
      panel.add(myPassFieldsCheckBox);
      myFieldCheckBoxes.values().forEach(panel::add);
    }
    return panel;
  }

  @Override
  protected void doOKAction() {
    // Writes the ticks into the shared infos first, because getSelectedParameterInfos reads
    // passAsParameter from them.
    myFieldCheckBoxes.forEach((info, checkBox) -> info.passAsParameter = checkBox.isSelected());
    // The dialog is closed before the processor starts.
    super.doOKAction();
    new PhpMakeStaticProcessor(myMethod.getProject(), myMethod, this).run();
  }

  @Override
  public Method getMethod() {
    return myMethod;
  }

  @Override
  public PhpMethodPreprocessedData getData() {
    return myData;
  }

  @Override
  public boolean isPassedByObject() {
    return myPassObjectCheckBox.isSelected();
  }

  @Override
  public boolean isPassedByFields() {
    return myPassFieldsCheckBox.isSelected();
  }

  @Override
  public String getObjectName() {
    // Trimmed, so surrounding spaces from the text field never reach the parameter name.
    return myObjectNameField.getText().trim();
  }
}
