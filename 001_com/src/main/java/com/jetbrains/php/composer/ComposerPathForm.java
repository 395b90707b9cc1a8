package com.jetbrains.php.composer;

import com.intellij.DynamicBundle;
import com.intellij.execution.process.ScriptRunnerUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.IdeBorderFactory.PlainSmallWithIndent;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpComposerFilesView;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerPathForm {
  @NotNull private final Project myProject;
  @Nullable private final Runnable myValidationListener;
  private JPanel myMainPanel;

  private final boolean myShowJsonForm;
  private ComposerJsonForm myJsonForm;
  private final boolean myShowComposerFiles;
  private final boolean myShowExecutionForm;
  private final boolean myShowDownloadOption;
  @NotNull private final Disposable myDisposable;

  private JPanel myExecutionPanel;
  private ComposerExecutionForm myExecutionForm;
  private JLabel myErrorLabel;
  private JPanel myComposerFilesPanel;
  private PhpComposerFilesView myPhpComposerFilesView;

  public ComposerPathForm(@NotNull Project project,
                          @Nullable Runnable validationListener,
                          boolean showComposerFiles,
                          boolean showConfig,
                          boolean showExecution, boolean showDownloadOption,
                          @NotNull Disposable disposable) {
    myProject = project;
    myValidationListener = validationListener;
    myShowJsonForm = showConfig;
    myShowComposerFiles = showComposerFiles;
    myShowExecutionForm = showExecution;
    myShowDownloadOption = showDownloadOption;
    myDisposable = disposable;
    setupUI();
    myErrorLabel.setVisible(true);
    myErrorLabel.setFont(UIUtil.getLabelFont(UIUtil.FontSize.MINI));
    myErrorLabel.setIcon(UIUtil.getBalloonWarningIcon());
    validatePaths();

    myExecutionForm.addDataListener(this::validatePaths);

    DocumentAdapter documentAdapter = new DocumentAdapter() {
      @Override
      protected void textChanged(@NotNull DocumentEvent e) {
        validatePaths();
        if (validationListener != null) {
          validationListener.run();
        }
      }
    };
    myJsonForm.setChangeListener(documentAdapter);
    if (!myShowJsonForm || !myShowExecutionForm) {
      myExecutionPanel.setBorder(null);
    }
    if (showComposerFiles) {
      myComposerFilesPanel.setVisible(true);
      myComposerFilesPanel.add(myPhpComposerFilesView.getComponent());
    }
    else {
      myComposerFilesPanel.setVisible(false);
    }
  }

  private void createUIComponents() {
    myExecutionForm = new ComposerExecutionForm(myProject, myValidationListener, myShowExecutionForm,
                                                myShowDownloadOption, false, myDisposable);
    myJsonForm = new ComposerJsonForm(myProject, myShowJsonForm, !myShowComposerFiles);
    myPhpComposerFilesView = new PhpComposerFilesView(myProject, myDisposable);
  }

  private void validatePaths() {
    ValidationInfo info = validate();
    myErrorLabel.setText(info != null ? info.message : "");
    myErrorLabel.setVisible(info != null);
  }

  public JComponent getContentPane() {
    return myMainPanel;
  }

  public boolean isModified(ComposerDataService dataService) {
    if (myExecutionForm.isModified(dataService)) return true;
    if (myShowComposerFiles && myPhpComposerFilesView.isModified()) return true;
    return myJsonForm.isModified(dataService);
  }

  public void apply(ComposerDataService dataService) {
    myExecutionForm.apply(dataService);
    myJsonForm.apply(dataService);
    if (myShowComposerFiles) {
      myPhpComposerFilesView.apply();
    }
  }

  public void reset(ComposerDataService dataService) {
    myExecutionForm.reset(dataService);
    myJsonForm.reset(dataService);
    if (myShowComposerFiles) {
      myPhpComposerFilesView.reset();
    }
  }

  public void resetOrGuessDefaults(ComposerDataService dataService) {
    myExecutionForm.resetOrGuessDefaults(dataService);
    myJsonForm.reset(dataService);
    if (myShowComposerFiles) {
      myPhpComposerFilesView.reset();
    }
  }

  public ValidationInfo validate() {
    ValidationInfo jsonInfo = myJsonForm.validate();
    if (jsonInfo != null) {
      return jsonInfo;
    }
    ValidationInfo executionInfo = myExecutionForm.validate();
    if (executionInfo != null) {
      return new ValidationInfo(PhpBundle.message("framework.composer.path.form.execution.validation.wrapper", executionInfo.message));
    }
    return null;
  }

  public static ValidationInfo validateComposerPharPath(TextFieldWithBrowseButton textFieldWithBrowseButton) {
    String composerPath = textFieldWithBrowseButton.getText();
    JComponent childComponent = textFieldWithBrowseButton.getChildComponent();
    if (StringUtil.isEmptyOrSpaces(composerPath)) {
      return new ValidationInfo(PhpBundle.message("framework.composer.path.form.empty.path.to.composer.phar"), childComponent);
    }

    File file = new File(composerPath);
    if (!file.exists()) {
      return new ValidationInfo(PhpBundle.message("framework.composer.file.0.is.not.found", composerPath), childComponent);
    }
    if (file.isDirectory()) {
      return new ValidationInfo(PhpBundle.message("framework.composer.path.validation.0.is.a.directory", composerPath), childComponent);
    }
    return null;
  }

  public static ValidationInfo validateComposerExecutablePath(TextFieldWithBrowseButton textFieldWithBrowseButton) {
    String composerPath = textFieldWithBrowseButton.getText();
    JComponent childComponent = textFieldWithBrowseButton.getChildComponent();
    if (StringUtil.isEmptyOrSpaces(composerPath)) {
      return new ValidationInfo(PhpBundle.message("framework.composer.path.form.empty.path.to.composer.executable"), childComponent);
    }

    if (composerPath.contains("/") || composerPath.contains("\\")) {
      File file = new File(composerPath);
      if (!file.exists()) {
        return new ValidationInfo(PhpBundle.message("framework.composer.file.0.is.not.found", composerPath), childComponent);
      }
      if (file.isDirectory()) {
        return new ValidationInfo(PhpBundle.message("framework.composer.path.validation.0.is.a.directory", composerPath), childComponent);
      }
      return null;
    }

    String message = validateExecutableFromPath(composerPath);
    return message == null ? null : new ValidationInfo(message, childComponent);
  }

  @Nullable
  @NlsContexts.DialogMessage
  static String validateExecutableFromPath(@NotNull String composerExecutablePath) {
    boolean existsInPath = ScriptRunnerUtil.isExecutableInPath(composerExecutablePath);
    if (existsInPath) return null;
    HtmlBuilder htmlBuilder = new HtmlBuilder();
    if (SystemInfo.isWindows) {
      return htmlBuilder.append(
        PhpBundle.message("executable.0.was.not.found.in.path.please.make.sure.it.s.there.possible.solutions", composerExecutablePath))
        .br().append(" - ").append(PhpBundle.message("if.you.ve.changed.the.path.recently.restart.the.ide")).br()
        .append(" - ").append(PhpBundle.message("provide.the.full.path.to.executable")).br()
        .append(" - ").append(PhpBundle.message(
          "select.composer.phar.and.provide.the.full.path.to.it.or.select.download.composer.stable.phar.from.getcomposer.org")).wrapWith(
        "html").toString();
    }
    return htmlBuilder
      .append(PhpBundle.message("executable.0.was.not.found.in.path.please.make.sure.it.s.there.possible.solutions1", composerExecutablePath))
      .br().append(" - ").append(
        PhpBundle.message("if.you.ve.changed.the.path.recently.restart.the.ide1")).br()
      .append(" - ").append(PhpBundle.message("provide.the.full.path.to.executable")).br()
      .append(" - ").append(PhpBundle.message("select.composer.phar.and.provide.the.full.path.to.it.or.select.download.composer.stable.phar.from.getcomposer.org1")).wrapWith("html")
      .toString();
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * <b>DO NOT EDIT THIS METHOD</b> or autogenerated content may be overwritten!!
   */
  private void setupUI() {
    createUIComponents();
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(5, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myErrorLabel = new JLabel();
    loadLabelText(myErrorLabel, DynamicBundle.getBundle("messages/PhpBundle", ComposerPathForm.class).getString("composer.label.label"));
    myMainPanel.add(myErrorLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_SOUTHWEST,
                                                      GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                                                 GridConstraints.SIZEPOLICY_CAN_GROW |
                                                                                 GridConstraints.SIZEPOLICY_WANT_GROW,
                                                      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW |
                                                      GridConstraints.SIZEPOLICY_WANT_GROW,
                                                      null, null, null, 0, false));
    final Spacer spacer1 = new Spacer();
    myMainPanel.add(spacer1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                                 GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                 GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null,
                                                 null, 0, false));
    myExecutionPanel = new JPanel();
    myExecutionPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myExecutionPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    myMainPanel.add(myExecutionPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                          GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                                                     GridConstraints.SIZEPOLICY_CAN_GROW,
                                                          GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                          null, null, null, 0, false));
    myExecutionPanel.setBorder(PlainSmallWithIndent.createTitledBorder(null,
                                                                DynamicBundle.getBundle("messages/PhpBundle", ComposerPathForm.class)
                                                                  .getString("composer.border.title.execution"), TitledBorder.DEFAULT_JUSTIFICATION,
                                                                TitledBorder.DEFAULT_POSITION, null, null));
    myExecutionPanel.add(
      myExecutionForm.$$$getRootComponent$$$(), new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                              GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                              GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                              null, null, null, 0, true));
    myMainPanel.add(myJsonForm.getRootComponent(), new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                                       GridConstraints.FILL_HORIZONTAL,
                                                                       GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                       GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                       null, null, null, 0, false));
    myComposerFilesPanel = new JPanel();
    myComposerFilesPanel.setLayout(new BorderLayout(0, 0));
    myComposerFilesPanel.setEnabled(true);
    myComposerFilesPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    myMainPanel.add(myComposerFilesPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                              GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                                                         GridConstraints.SIZEPOLICY_CAN_GROW,
                                                              GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW |
                                                              GridConstraints.SIZEPOLICY_WANT_GROW,
                                                              null, null, null, 0, false));
    myComposerFilesPanel.setBorder(PlainSmallWithIndent.createTitledBorder(null,
                                                                    DynamicBundle.getBundle("messages/PhpBundle", ComposerPathForm.class)
                                                                      .getString("php.project.configurable.composer.configs.tab.name"),
                                                                    TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
                                                                    null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

  private void loadLabelText(JLabel label, String text) {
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
    label.setText(result.toString());
    if (haveMnemonic) {
      label.setDisplayedMnemonic(mnemonic);
      label.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
