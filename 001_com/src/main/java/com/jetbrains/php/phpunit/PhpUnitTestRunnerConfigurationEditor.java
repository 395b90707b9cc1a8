package com.jetbrains.php.phpunit;

import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;

import java.awt.GridLayout;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The test runner part of a PHPUnit run configuration's editor: what to run (the scope with its folder, file, class, method
 * or configuration file), the alternative configuration and bootstrap files and the runner's options; a warning shows when
 * PHPUnit is not configured for the chosen interpreter. The test patterns of a configuration are kept as they are.
 */
public class PhpUnitTestRunnerConfigurationEditor {
  /**
   * Zero rows means as many rows as needed, with two columns. Components fill left to right, so
   * the order of the add calls pairs each label with its field.
   */
  private final JPanel myPanel = new JPanel(new GridLayout(0, 2));
  private final JComboBox<PhpUnitTestRunnerSettings.Scope> myScope = new JComboBox<>(PhpUnitTestRunnerSettings.Scope.values());
  private final JTextField myDirectory = new JTextField();
  private final JTextField myFile = new JTextField();
  private final JTextField myClass = new JTextField();
  private final JTextField myMethod = new JTextField();
  private final JCheckBox myUseConfigurationFile = new JCheckBox("Use alternative configuration file");
  private final JTextField myConfigurationFile = new JTextField();
  private final JCheckBox myUseBootstrapFile = new JCheckBox("Use alternative bootstrap file");
  private final JTextField myBootstrapFile = new JTextField();
  private final JTextField myRunnerOptions = new JTextField();
  private final JLabel myWarning = new JLabel();
  /**
   * Until init or resetEditorFrom supplies one, the name is null.
   */
  private Supplier<String> myInterpreterName = () -> null;

  public PhpUnitTestRunnerConfigurationEditor() {
    myPanel.add(new JLabel("Test scope:"));
    myPanel.add(myScope);
    myPanel.add(new JLabel("Directory:"));
    myPanel.add(myDirectory);
    myPanel.add(new JLabel("File:"));
    myPanel.add(myFile);
    myPanel.add(new JLabel("Class:"));
    myPanel.add(myClass);
    myPanel.add(new JLabel("Method:"));
    myPanel.add(myMethod);
    myPanel.add(myUseConfigurationFile);
    myPanel.add(myConfigurationFile);
    myPanel.add(myUseBootstrapFile);
    myPanel.add(myBootstrapFile);
    myPanel.add(new JLabel("Test runner options:"));
    myPanel.add(myRunnerOptions);
    // The warning takes the last row alone.
    myPanel.add(myWarning);
  }

  public void init(@NotNull Project project, @NotNull SettingsEditor<?> owner, @NotNull Supplier<String> interpreterName) {
    myInterpreterName = interpreterName;
    validate(project);
  }

  /** Shows a warning when no PHPUnit settings are there (or can be made) for the chosen interpreter. */
  public void validate(@NotNull Project project) {
    // The name may be null. An interpreter that is not found is treated as local.
    String name = myInterpreterName.get();
    PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreter(name);
    boolean remote = interpreter != null && interpreter.isRemote();
    PhpUnitSettings settings = PhpUnitLocalRunConfiguration.getOrCreateOnTheFlySettings(project, name, remote, null);
    myWarning.setText(settings == null ? "PHPUnit is not configured for the interpreter" : "");
  }

  public void resetEditorFrom(@NotNull PhpUnitTestRunnerSettings settings, @NotNull Supplier<String> interpreterName, @NotNull Project project) {
    // The supplier is replaced before validate, so the check uses the interpreter of the
    // configuration being reset.
    myInterpreterName = interpreterName;
    myScope.setSelectedItem(settings.getScope());
    // Null values show as empty fields.
    myDirectory.setText(StringUtil.notNullize(settings.getDirectoryPath()));
    myFile.setText(StringUtil.notNullize(settings.getFilePath()));
    myClass.setText(StringUtil.notNullize(settings.getClassName()));
    myMethod.setText(StringUtil.notNullize(settings.getMethodName()));
    myUseConfigurationFile.setSelected(settings.isUseAlternativeConfigurationFile());
    myConfigurationFile.setText(StringUtil.notNullize(settings.getConfigurationFilePath()));
    myUseBootstrapFile.setSelected(settings.isUseAlternativeBootstrapFile());
    myBootstrapFile.setText(StringUtil.notNullize(settings.getBootstrapFilePath()));
    myRunnerOptions.setText(StringUtil.notNullize(settings.getTestRunnerOptions()));
    validate(project);
  }

  public void applyEditorTo(@NotNull PhpUnitTestRunnerSettings settings) {
    settings.setScope((PhpUnitTestRunnerSettings.Scope)myScope.getSelectedItem());
    // An empty field is stored as null, so a null value survives a reset followed by an apply.
    settings.setDirectoryPath(StringUtil.nullize(myDirectory.getText()));
    settings.setFilePath(StringUtil.nullize(myFile.getText()));
    settings.setClassName(myClass.getText());
    settings.setMethodName(StringUtil.nullize(myMethod.getText()));
    settings.setUseAlternativeConfigurationFile(myUseConfigurationFile.isSelected());
    settings.setConfigurationFilePath(StringUtil.nullize(myConfigurationFile.getText()));
    settings.setUseAlternativeBootstrapFile(myUseBootstrapFile.isSelected());
    settings.setBootstrapFilePath(StringUtil.nullize(myBootstrapFile.getText()));
    settings.setTestRunnerOptions(StringUtil.nullize(myRunnerOptions.getText()));
  }

  /**
   * The panel that holds every field of this editor.
   */
  public JComponent $$$getRootComponent$$$() {
    return myPanel;
  }

  /** Makes the file or folder the base path of the settings' test patterns: a folder as the directory, a file as the file. */
  public static void setCommonPath(@NotNull PhpUnitTestRunnerSettings settings, @Nullable VirtualFile common) {
    // At most one of directory and file is set. Null clears both.
    settings.setDirectoryPath(common != null && common.isDirectory() ? common.getPath() : null);
    settings.setFilePath(common != null && !common.isDirectory() ? common.getPath() : null);
  }

  /** The one file all the patterns are in, else the deepest folder that holds all their files (null: no file is found). */
  public static @Nullable VirtualFile getCommonFileOrDirectory(@NotNull List<PhpUnitTestPattern> patterns) {
    // Patterns whose file is not on the local disk are dropped. When one file remains, that file
    // is the result.
    return VfsUtil.getCommonAncestor(
      ContainerUtil.mapNotNull(patterns, pattern -> LocalFileSystem.getInstance().findFileByPath(pattern.getContainingFileAbsolutePath())));
  }
}
