package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.DynamicBundle;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.ui.HideableDecorator;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.PathUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.run.remote.PhpInvalidSdkTypeException;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.tools.quality.QualityToolCustomSettings;
import com.jetbrains.php.tools.quality.QualityToolProcessCreator;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCSCustomOptionsForm extends QualityToolCustomSettings {
  private final Project myProject;
  private final PhpCSConfiguration myConfiguration;

  private TextFieldWithBrowseButton myBeautifierPathField;
  private JPanel myPhpcsbfPanel;
  private JPanel myTopPanel;

  public PhpCSCustomOptionsForm(@NotNull Project project, PhpCSConfiguration configuration) {
    myProject = project;
    myConfiguration = configuration;

    FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
      .withFileFilter((VirtualFile file) -> isValidBeautifierTool(file.getPath()))
      .withTitle(PhpBundle.message("quality.tool.phpcbf.location"))
      .withDescription(PhpBundle.message("quality.tool.phpcbf.location.descr"));

    if (configuration.isLocal()) {
      myBeautifierPathField.addBrowseFolderListener(null, descriptor);
    }
    else {
      final PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
      assert manager != null;
      try {
        final PhpSdkAdditionalData sdkAdditionalData =
          PhpInterpretersManagerImpl.getInstance(myProject).findInterpreterDataById(myConfiguration.getInterpreterId());
        if (sdkAdditionalData instanceof RemoteSdkAdditionalData) {
          myBeautifierPathField.addActionListener(manager.createRemoteBrowserAction(myProject, (RemoteSdkAdditionalData)sdkAdditionalData,
                                                                                   "Select path", myBeautifierPathField.getTextField(), false));
        }
        else {
          myBeautifierPathField.addBrowseFolderListener(null, descriptor);
        }
      }
      catch (PhpInvalidSdkTypeException e) {
        myBeautifierPathField.getButton().setVisible(false);
      }
    }

    HideableDecorator decorator = new HideableDecorator(myTopPanel, PhpBundle.message("quality.tool.phpcbf.settings"), false);
    decorator.setContentComponent(myPhpcsbfPanel);
    decorator.setOn(!StringUtil.isEmpty(myConfiguration.getPhpCodeBeautifierPath()));
  }

  private static boolean isValidBeautifierTool(String value) {
    final String fileName = PathUtil.getFileName(value);
    return fileName.equals("phpcbf") || fileName.equals("phpcbf.bat");
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Title) String getDisplayName() {
    return PhpBundle.message("quality.tool.phpcbf.settings");
  }

  @Override
  public @Nullable JComponent createComponent() {
    return myTopPanel;
  }

  @Override
  public boolean isModified() {
    return !myConfiguration.getPhpCodeBeautifierPath().equals(myBeautifierPathField.getText());
  }

  @Override
  public void reset() {
    myBeautifierPathField.setText(myConfiguration.getPhpCodeBeautifierPath());
  }

  @Override
  public void apply() throws ConfigurationException {
    myConfiguration.setPhpCodeBeautifierPath(myBeautifierPathField.getText());
  }

  @Override
  public @NotNull Pair<Boolean, String> validate() {
    String tool = myBeautifierPathField.getText();
    if (StringUtil.isEmptyOrSpaces(tool)) {
      return Pair.create(true, "");
    }

    if (!isValidBeautifierTool(tool)) {
      return Pair.create(false, PhpBundle.message("quality.tool.selected.file.is.not.phpcbf"));
    }

    try {
      ProcessOutput output = QualityToolProcessCreator.getToolOutput(myProject, myConfiguration.getInterpreterId(), tool,
                                                                     myConfiguration.getTimeout(), PhpBundle.message("validating1"), myTopPanel,
                                                                     "--version");
      String version = output.getStdout();

      if (StringUtil.isEmpty(version)) {
        version = output.getStderr();
      }

      return PhpCSConfigurableForm.doValidation(version);
    }
    catch (ExecutionException ex) {
      return Pair.create(false, ex.getMessage());
    }
  }

  {
// GUI initializer generated by IntelliJ IDEA GUI Designer
// >>> IMPORTANT!! <<<
// DO NOT EDIT OR ADD ANY CODE HERE!
    $$$setupUI$$$();
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    myTopPanel = new JPanel();
    myTopPanel.setLayout(new BorderLayout(0, 0));
    myPhpcsbfPanel = new JPanel();
    myPhpcsbfPanel.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 2, new Insets(5, 0, 0, 0), -1, -1, false, false));
    myTopPanel.add(myPhpcsbfPanel, BorderLayout.CENTER);
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myPhpcsbfPanel.add(panel1, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW,
                                                                             com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, true));
    myBeautifierPathField = new TextFieldWithBrowseButton();
    panel1.add(myBeautifierPathField, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 2, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW,
                                                                                  com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JBLabel jBLabel1 = new JBLabel();
    this.$$$loadLabelText$$$(jBLabel1, DynamicBundle.getBundle("messages/PhpBundle", PhpCSCustomOptionsForm.class).getString("quality.tool.phpcbf.path"));
    myPhpcsbfPanel.add(jBLabel1, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED,
                                                                                  com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myTopPanel;
  }

  /**
   * @noinspection ALL
   */
  private void $$$loadLabelText$$$(JLabel component, String text) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) break;
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    if (haveMnemonic) {
      component.setDisplayedMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
