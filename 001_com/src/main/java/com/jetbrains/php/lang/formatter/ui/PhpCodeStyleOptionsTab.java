/*
 * Renders one tab of PHP code style options from a list of field names and moves values between
 * its controls and PhpCodeStyleSettings by reflection. The constructor resolves each name to a
 * public field and picks a control by the field's type. resetImpl copies settings into the
 * controls, isModified compares the two, and apply writes the controls back, all through one
 * field-to-control map.
 */
package com.jetbrains.php.lang.formatter.ui;

import com.intellij.application.options.CodeStyleAbstractPanel;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import java.awt.FlowLayout;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A tab of PHP code style options: one control per named field of {@link PhpCodeStyleSettings} — a check box for a
 * flag, a number field for a count, a choice for an enum value.
 */
final class PhpCodeStyleOptionsTab extends CodeStyleAbstractPanel {
  private final String myTitle;
  private final JPanel myPanel = new JPanel();
  /**
   * Maps each field to its control, in the order of the names given, which is also the order apply
   * writes them and isModified checks them.
   */
  private final Map<Field, JComponent> myControls = new LinkedHashMap<>();

  PhpCodeStyleOptionsTab(@NotNull CodeStyleSettings settings, @NotNull String title, @NotNull List<String> fieldNames) {
    super(settings);
    myTitle = title;
    myPanel.setLayout(new BoxLayout(myPanel, BoxLayout.Y_AXIS));
    for (String name : fieldNames) {
      Field field;
      try {
        // getField finds public fields only, inherited ones included; a name with no such field is
        // skipped, with no control and no error.
        field = PhpCodeStyleSettings.class.getField(name);
      }
      catch (NoSuchFieldException e) {
        continue;
      }
      JComponent control = createControl(field);
      myControls.put(field, control);
      // A check box carries its own label, so only the other controls get a label, in a row of
      // their own.
      if (control instanceof JCheckBox) {
        myPanel.add(control);
      }
      else {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        row.add(new JLabel(label(name) + ":"));
        row.add(control);
        myPanel.add(row);
      }
    }
  }

  private static JComponent createControl(Field field) {
    Class<?> type = field.getType();
    if (type == boolean.class) return new JCheckBox(label(field.getName()));
    // The spinner starts at 0 with no bounds and a step of 1; resetImpl then sets the stored
    // value.
    if (type == int.class) return new JSpinner(new SpinnerNumberModel(0, Integer.MIN_VALUE, Integer.MAX_VALUE, 1));
    if (type.isEnum()) return new JComboBox<>(type.getEnumConstants());
    // Any other field type gets an empty label, for which valueOf gives null, so apply and
    // isModified skip it and resetImpl leaves it as it is.
    return new JLabel();
  }

  /** "GETTERS_SETTERS_ORDER_STYLE" as "Getters setters order style". */
  private static String label(String fieldName) {
    String words = fieldName.toLowerCase(Locale.ROOT).replace('_', ' ');
    // Lower-cases the name, turns underscores into spaces and capitalises the first letter, so
    // "FIELDS_DEFAULT_VISIBILITY" becomes "Fields default visibility"; an empty name comes back
    // empty instead of failing on charAt(0).
    return words.isEmpty() ? words : Character.toUpperCase(words.charAt(0)) + words.substring(1);
  }

  /**
   * Values come back boxed: a Boolean, the spinner's Integer or the selected enum constant.
   * Field.set unboxes them when apply writes a primitive field.
   */
  private static Object valueOf(JComponent control) {
    if (control instanceof JCheckBox checkBox) return checkBox.isSelected();
    if (control instanceof JSpinner spinner) return spinner.getValue();
    if (control instanceof JComboBox<?> comboBox) return comboBox.getSelectedItem();
    return null;
  }

  @Override
  protected String getTabTitle() {
    return myTitle;
  }

  @Override
  public void apply(CodeStyleSettings settings) {
    PhpCodeStyleSettings phpSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
    myControls.forEach((field, control) -> {
      Object value = valueOf(control);
      if (value == null) return;
      try {
        field.set(phpSettings, value);
      }
      catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    });
  }

  @Override
  public boolean isModified(CodeStyleSettings settings) {
    PhpCodeStyleSettings phpSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
    for (Map.Entry<Field, JComponent> entry : myControls.entrySet()) {
      Object value = valueOf(entry.getValue());
      try {
        // Both sides are boxed, so equals compares an Integer with an Integer or a Boolean with a
        // Boolean; the first difference ends the scan with true.
        if (value != null && !Objects.equals(value, entry.getKey().get(phpSettings))) return true;
      }
      catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    return false;
  }

  @Override
  public JComponent getPanel() {
    return myPanel;
  }

  @Override
  protected void resetImpl(CodeStyleSettings settings) {
    PhpCodeStyleSettings phpSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
    myControls.forEach((field, control) -> {
      try {
        Object value = field.get(phpSettings);
        // For a boolean field, field.get returns a boxed Boolean, which the cast unboxes for
        // setSelected.
        if (control instanceof JCheckBox checkBox) checkBox.setSelected((Boolean)value);
        else if (control instanceof JSpinner spinner) spinner.setValue(value);
        else if (control instanceof JComboBox<?> comboBox) comboBox.setSelectedItem(value);
      }
      catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    });
  }
}
