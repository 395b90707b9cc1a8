/*
 * Builds one GridBagLayout panel of labelled rows, shows only the rows the selected scope reads,
 * and copies values between the fields and PhpTestRunnerSettings. init must run once before
 * anything else: it fills the scope list, wires the listeners and lays out the rows.
 * resetEditorFrom and applyEditorTo copy every field whatever scope is selected, so fields in
 * hidden rows keep their values.
 */
package com.jetbrains.php.testFramework.run;

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.ui.EditorTextField;
import com.intellij.util.TextFieldCompletionProvider;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * The test runner part of a test framework's run configuration page: the scope (offered as the framework names them,
 * all but the type scope when it names none), the path, method or type the scope needs, an alternative configuration
 * file and the runner's options.
 */
public class PhpTestRunnerConfigurationEditor {
  private final JPanel myMainPanel = new JPanel(new GridBagLayout());
  private final JComboBox<PhpTestRunnerSettings.Scope> myScopeComboBox = new JComboBox<>();
  private final JComboBox<String> myTypeComboBox = new JComboBox<>();
  private final TextFieldWithBrowseButton myDirectoryField = new TextFieldWithBrowseButton();
  private final TextFieldWithBrowseButton myFileField = new TextFieldWithBrowseButton();
  private final EditorTextField myMethodField = new EditorTextField();
  private final JCheckBox myUseAlternativeConfigurationFile = new JCheckBox("Use alternative configuration file:");
  private final TextFieldWithBrowseButton myConfigurationFileField = new TextFieldWithBrowseButton();
  private final JTextField myTestRunnerOptionsField = new JTextField();
  /**
   * Display names supplied by the framework and read by the scope renderer; a scope missing from
   * this map is shown by its toString.
   */
  private final Map<PhpTestRunnerSettings.Scope, String> myScopeNames = new EnumMap<>(PhpTestRunnerSettings.Scope.class);

  public void init(@NotNull Project project,
                   @NotNull Map<PhpTestRunnerSettings.Scope, @Nls String> scopes,
                   @NotNull TextFieldCompletionProvider methodCompletionProvider,
                   @NotNull PhpTestFrameworkType frameworkType,
                   @NotNull Supplier<String> interpreterName) {
    myScopeNames.putAll(scopes);
    final List<PhpTestRunnerSettings.Scope> offered = new ArrayList<>(scopes.keySet());
    // If the framework names no scopes, every scope except Type is offered.
    if (offered.isEmpty()) {
      for (PhpTestRunnerSettings.Scope scope : PhpTestRunnerSettings.Scope.values()) {
        if (scope != PhpTestRunnerSettings.Scope.Type) offered.add(scope);
      }
    }
    myScopeComboBox.setModel(new DefaultComboBoxModel<>(offered.toArray(new PhpTestRunnerSettings.Scope[0])));
    myScopeComboBox.setRenderer(new DefaultListCellRenderer() {
      @Override
      public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index, boolean selected,
                                                             boolean focused) {
        // Scope values are replaced by their display names; any other value, including null, is
        // passed through unchanged.
        final Object text = value instanceof PhpTestRunnerSettings.Scope ? myScopeNames.getOrDefault(value, value.toString()) : value;
        return super.getListCellRendererComponent(list, text, index, selected, focused);
      }
    });
    // Row visibility is recomputed each time the user picks a scope.
    myScopeComboBox.addActionListener(e -> showScope(getScope()));
    myDirectoryField.addBrowseFolderListener(project, FileChooserDescriptorFactory.createSingleFolderDescriptor());
    myFileField.addBrowseFolderListener(project, FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor());
    myConfigurationFileField.addBrowseFolderListener(project, FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor());
    // Hands the method field to the framework's completion provider.
    methodCompletionProvider.apply(myMethodField, "");
    // The configuration file field is enabled only while the checkbox is selected.
    myUseAlternativeConfigurationFile.addActionListener(e -> myConfigurationFileField.setEnabled(myUseAlternativeConfigurationFile.isSelected()));

    // The row indices set the vertical order; every row gets a label, even an empty one, and that
    // label is what setRowVisible looks for.
    addRow(0, "Test scope:", myScopeComboBox);
    addRow(1, "Type:", myTypeComboBox);
    addRow(2, "Directory:", myDirectoryField);
    addRow(3, "File:", myFileField);
    addRow(4, "Method:", myMethodField);
    addRow(5, "", myUseAlternativeConfigurationFile);
    addRow(6, "", myConfigurationFileField);
    addRow(7, "Test runner options:", myTestRunnerOptionsField);
    // Sets the starting visibility for whichever scope the combo box selected first.
    showScope(getScope());
  }

  private void addRow(int row, @NotNull String label, @NotNull JComponent component) {
    // The panel copies the constraints when each component is added. Changing gridx, weightx and
    // fill after adding the label therefore affects only the component: the label keeps its
    // natural width in the first column while the component stretches across the second.
    final GridBagConstraints c = new GridBagConstraints();
    c.gridy = row;
    c.insets = new Insets(2, 2, 2, 2);
    c.anchor = GridBagConstraints.WEST;
    final JLabel rowLabel = new JLabel(label);
    // This link lets setRowVisible hide the label together with its field.
    rowLabel.setLabelFor(component);
    myMainPanel.add(rowLabel, c);
    c.gridx = 1;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    myMainPanel.add(component, c);
  }

  private @NotNull PhpTestRunnerSettings.Scope getScope() {
    final Object selected = myScopeComboBox.getSelectedItem();
    // Falls back to Directory when no Scope is selected.
    return selected instanceof PhpTestRunnerSettings.Scope ? (PhpTestRunnerSettings.Scope)selected : PhpTestRunnerSettings.Scope.Directory;
  }

  /** Shows the fields the scope reads, with their labels. */
  private void showScope(@NotNull PhpTestRunnerSettings.Scope scope) {
    // The File row is shown for the Method scope too, because the method is read from that file.
    // ConfigurationFile hides all four of these rows, since its path sits in the configuration
    // file row, which is always shown.
    setRowVisible(myTypeComboBox, scope == PhpTestRunnerSettings.Scope.Type);
    setRowVisible(myDirectoryField, scope == PhpTestRunnerSettings.Scope.Directory);
    setRowVisible(myFileField, scope == PhpTestRunnerSettings.Scope.File || scope == PhpTestRunnerSettings.Scope.Method);
    setRowVisible(myMethodField, scope == PhpTestRunnerSettings.Scope.Method);
  }

  private void setRowVisible(@NotNull JComponent component, boolean visible) {
    component.setVisible(visible);
    // Each call scans every child of the panel to find labels attached to the component.
    for (java.awt.Component child : myMainPanel.getComponents()) {
      if (child instanceof JLabel && ((JLabel)child).getLabelFor() == component) {
        child.setVisible(visible);
      }
    }
  }

  public void setSupportedTypes(@NotNull List<@Nls String> types) {
    // A new model selects its first entry, so a type chosen earlier is lost; call this before
    // resetEditorFrom so the saved type can be restored.
    myTypeComboBox.setModel(new DefaultComboBoxModel<>(types.toArray(new String[0])));
  }

  public void setRunnerOptionsDocumentation(@NotNull String documentation) {
    myTestRunnerOptionsField.setToolTipText(documentation);
  }

  /** The path field the scope reads: the folder, the file (also the method's file) or the configuration file. */
  public @NotNull TextFieldWithBrowseButton getByScope(@NotNull PhpTestRunnerSettings.Scope scope) {
    // Type has no path field, so asking for it throws IllegalArgumentException.
    return switch (scope) {
      case Directory -> myDirectoryField;
      case File, Method -> myFileField;
      case ConfigurationFile -> myConfigurationFileField;
      case Type -> throw new IllegalArgumentException("The type scope has no path field");
    };
  }

  public void resetEditorFrom(@NotNull PhpTestRunnerSettings settings) {
    // A scope that is not in the list leaves the selection unchanged, because a non-editable combo
    // box ignores such items.
    myScopeComboBox.setSelectedItem(settings.getScope());
    myTypeComboBox.setSelectedItem(settings.getSelectedType());
    myDirectoryField.setText(settings.getDirectoryPath());
    myFileField.setText(settings.getFilePath());
    myMethodField.setText(settings.getMethodName());
    myUseAlternativeConfigurationFile.setSelected(settings.isUseAlternativeConfigurationFile());
    myConfigurationFileField.setText(settings.getConfigurationFilePath());
    // setSelected fires no action event, so the enabled state must be set here directly rather
    // than through the checkbox listener.
    myConfigurationFileField.setEnabled(settings.isUseAlternativeConfigurationFile());
    myTestRunnerOptionsField.setText(settings.getTestRunnerOptions());
    // Makes the rows match the restored scope even if the selection did not change and no event
    // fired.
    showScope(getScope());
  }

  public void applyEditorTo(@NotNull PhpTestRunnerSettings settings) {
    settings.setScope(getScope());
    // The model holds only strings; the value is null when the type list is empty.
    settings.setSelectedType((String)myTypeComboBox.getSelectedItem());
    settings.setDirectoryPath(myDirectoryField.getText());
    settings.setFilePath(myFileField.getText());
    settings.setMethodName(myMethodField.getText());
    settings.setUseAlternativeConfigurationFile(myUseAlternativeConfigurationFile.isSelected());
    settings.setConfigurationFilePath(myConfigurationFileField.getText());
    settings.setTestRunnerOptions(myTestRunnerOptionsField.getText());
  }

  /**
   * Returns the panel that init fills, so init must run before the panel is shown.
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }
}
