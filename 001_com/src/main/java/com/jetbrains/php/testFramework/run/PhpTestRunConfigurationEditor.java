package com.jetbrains.php.testFramework.run;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.Function;
import com.intellij.util.TextFieldCompletionProvider;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.run.PhpCommandLineConfigurationEditor;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;

import java.awt.Insets;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpTestRunConfigurationEditor extends SettingsEditor<PhpTestRunConfiguration> {
  private JPanel myMainPanel;
  private PhpCommandLineConfigurationEditor myCommandLineConfigurationEditor;
  private PhpTestRunnerConfigurationEditor myTestRunnerConfigurationEditor;

  private final Project myProject;

  public PhpTestRunConfigurationEditor(@NotNull Project project, @NotNull PhpTestFrameworkType frameworkType,
                                       @NotNull Map<PhpTestRunnerSettings.Scope, @Nls String> scopes,
                                       @NotNull Function<? super PhpTestRunnerConfigurationEditor, ? extends TextFieldCompletionProvider> methodCompletionProviderCreator) {
    myProject = project;

    $$$setupUI$$$();

    myTestRunnerConfigurationEditor.init(project, scopes,
                                         methodCompletionProviderCreator.fun(myTestRunnerConfigurationEditor), frameworkType,
                                         myCommandLineConfigurationEditor.getInterpreterName());
    myCommandLineConfigurationEditor.init(project, true);

    myCommandLineConfigurationEditor.getPhpInterpreterComboBox().getComboBox().addItemListener(e -> fireEditorStateChanged());
  }

  public void setSupportedTypes(@NotNull List<@Nls String> types) {
    myTestRunnerConfigurationEditor.setSupportedTypes(types);
  }

  public void setRunnerOptionsDocumentation(@NotNull String documentation) {
    myTestRunnerConfigurationEditor.setRunnerOptionsDocumentation(documentation);
  }

  public @NotNull TextFieldWithBrowseButton getByScope(@NotNull PhpTestRunnerSettings.Scope scope) {
    return myTestRunnerConfigurationEditor.getByScope(scope);
  }

  @Override
  protected void resetEditorFrom(@NotNull PhpTestRunConfiguration runConfiguration) {
    final PhpTestRunConfigurationSettings settings = runConfiguration.getSettings();
    myTestRunnerConfigurationEditor.resetEditorFrom(settings.getRunnerSettings());
    myCommandLineConfigurationEditor.resetEditorFrom(settings.getCommandLineSettings());
  }

  @Override
  protected void applyEditorTo(@NotNull PhpTestRunConfiguration runConfiguration) throws ConfigurationException {
    final PhpTestRunConfigurationSettings settings = runConfiguration.getSettings();
    myTestRunnerConfigurationEditor.applyEditorTo(settings.getRunnerSettings());
    myCommandLineConfigurationEditor.applyEditorTo(settings.getCommandLineSettings());
  }

  @Override
  protected @NotNull JComponent createEditor() {
    return myMainPanel;
  }

  public PhpInterpreter getInterpreter() {
    PhpInterpretersManagerImpl interpretersManager = PhpInterpretersManagerImpl.getInstance(myProject);
    return interpretersManager.findInterpreter(myCommandLineConfigurationEditor.getInterpreterName().get());
  }

  // $$$setupUI$$$ generated method. DO NOT edit this code!
  @SuppressWarnings({"ALL", "MethodDoesntCallSuperMethod"})
  private void $$$setupUI$$$() {
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel.add(new Spacer(), new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                                      1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                      null, null, null, 0, false));
    myTestRunnerConfigurationEditor = new PhpTestRunnerConfigurationEditor();
    myMainPanel.add(myTestRunnerConfigurationEditor.$$$getRootComponent$$$(),
                    new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                        null, null, null, 0, false));
    myCommandLineConfigurationEditor = new PhpCommandLineConfigurationEditor();
    myMainPanel.add(myCommandLineConfigurationEditor.$$$getRootComponent$$$(),
                    new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                        null, null, null, 0, false));
    final ButtonGroup buttonGroup;
    buttonGroup = new ButtonGroup();
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }
}
