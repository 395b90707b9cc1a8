package com.jetbrains.php.config.interpreters;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.config.phpInfo.PhpDebuggerInfo;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.config.phpInfo.PhpNonPersistedInfo;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.ui.ResultMessage;

import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.Objects;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The editor of one PHP interpreter: where PHP is (local path or remote settings, by the subclass), the debugger
 * extension and configuration options it runs with, whether only this project sees it, and what its phpinfo says
 * (version, configuration file, debuggers) with a button to read phpinfo again. reset fills the fields from an
 * interpreter, isModified compares them with it, apply writes them to it (and keeps the last read phpinfo in the
 * project's phpinfo cache under its name).
 */
public abstract class PhpInterpreterComponent {
  protected final @NotNull Project myProject;
  protected final @NotNull PhpSdkAdditionalData mySdkAdditionalData;

  protected final JPanel myMainPanel = new JPanel(new GridBagLayout());
  protected final TextFieldWithBrowseButton myPathTextField = new TextFieldWithBrowseButton();
  protected final TextFieldWithBrowseButton myDebuggerExtensionTextField = new TextFieldWithBrowseButton();
  protected final PhpConfigurationOptionsComponent myOptionsComponent = new PhpConfigurationOptionsComponent();
  protected final JPanel myPhpDebuggerPanel = new JPanel();
  private final JCheckBox myProjectLevelCheckBox = new JCheckBox("Visible only for this project");
  private final JLabel myVersionLabel = new JLabel();
  private final JLabel myConfigurationFileLabel = new JLabel();
  private final JLabel myDebuggerLabel = new JLabel();
  private final JLabel myReloadResultLabel = new JLabel();
  private final JButton myReloadButton = new JButton("Reload phpinfo");
  private final JButton myShowPhpInfoButton = new JButton("Show phpinfo");

  /**
   * Null until phpinfo has been read. resetPhpInfo then shows "Not installed", and apply puts
   * nothing into the cache.
   */
  protected @Nullable PhpInfo myLastLoadedInfo;
  protected @Nullable PhpNonPersistedInfo myLastLoadedNonPersistedInfo;

  /**
   * The debugger label goes into the panel first, so a subclass can add more after it.
   */
  protected PhpInterpreterComponent(@NotNull Project project, @NotNull PhpSdkAdditionalData data) {
    myProject = project;
    mySdkAdditionalData = data;
    myPhpDebuggerPanel.setLayout(new BoxLayout(myPhpDebuggerPanel, BoxLayout.X_AXIS));
    myPhpDebuggerPanel.add(myDebuggerLabel);
  }

  /** Lays the form out; subclasses call it once their own fields are ready. */
  protected void init(@NotNull String interpreterName) {
    // Each browse button picks a single file; jars are not offered.
    myPathTextField.addBrowseFolderListener(myProject, FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor());
    myDebuggerExtensionTextField.addBrowseFolderListener(myProject, FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor());

    // Rows are laid out top to bottom in this order. Each addRow returns the next free row, and
    // the button row comes last.
    int row = 0;
    row = addRow(row, "PHP executable:", myPathTextField);
    row = addRow(row, "PHP version:", myVersionLabel);
    row = addRow(row, "Configuration file:", myConfigurationFileLabel);
    row = addRow(row, "Debugger:", myPhpDebuggerPanel);
    row = addRow(row, "Debugger extension:", myDebuggerExtensionTextField);
    row = addRow(row, "Configuration options:", myOptionsComponent);
    JPanel buttons = new JPanel();
    buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
    buttons.add(myReloadButton);
    buttons.add(myShowPhpInfoButton);
    buttons.add(myReloadResultLabel);
    addRow(row, "", buttons);

    // Does nothing when reloading is not possible, which covers a click that arrives before
    // resetPhpInfo has disabled the button.
    myReloadButton.addActionListener(e -> {
      if (!canReloadPhpInfo()) return;
      ResultMessage result = reloadPhpInfo();
      myReloadResultLabel.setText(result.getMessage());
      // A null foreground falls back to the parent's colour, so a success after an error is no
      // longer shown in red.
      myReloadResultLabel.setForeground(result.getType() == MessageType.ERROR ? java.awt.Color.RED : null);
    });
    myShowPhpInfoButton.addActionListener(e -> showPhpInfo());
    // Called last, so the labels show whatever phpinfo was read before the form was laid out.
    resetPhpInfo();
  }

  /**
   * The label goes in the first column. The component goes in the second, which takes any extra
   * width.
   */
  private int addRow(int row, @Nls String label, JComponent component) {
    GridBagConstraints c = new GridBagConstraints();
    c.gridy = row;
    c.insets = new Insets(2, 0, 2, 6);
    c.anchor = GridBagConstraints.WEST;
    myMainPanel.add(new JLabel(label), c);
    c.gridx = 1;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    myMainPanel.add(component, c);
    return row + 1;
  }

  /** The interpreter's path as stored (a local path, or what the remote settings give). */
  protected abstract @NlsSafe String getInterpreterPath(@NotNull String name, @NotNull PhpSdkAdditionalData data,
                                                        @NotNull PhpInterpreter interpreter);

  /** The path the form would store. */
  protected abstract @NlsSafe String getNewFullInterpreterPath();

  /** The stored path as the form shows it. */
  protected abstract @NotNull @NlsSafe String getPresentableInterpreterPath(@NotNull String name, @NotNull PhpSdkAdditionalData data,
                                                                             @NotNull PhpInterpreter interpreter);

  /** Runs the interpreter with one argument (e.g. "-i"); null when there is nothing to run. */
  protected abstract @Nullable ProcessOutput executeCommand(@NotNull @Nls String title, @NotNull String command) throws ExecutionException;

  /** Reads phpinfo again (into myLastLoadedInfo) and tells how it went. */
  protected abstract @NotNull ResultMessage reloadPhpInfo();

  protected abstract boolean canReloadPhpInfo();

  /** Shows the last read phpinfo: version, configuration file and debuggers. */
  protected void resetPhpInfo() {
    // Runs on the event dispatch thread, so this may be called from a background reload. It reads
    // myLastLoadedInfo when it runs, not when it is called.
    UIUtil.invokeLaterIfNeeded(() -> {
      PhpInfo info = myLastLoadedInfo;
      myVersionLabel.setText(info == null ? "Not installed" : info.getVersion());
      // A phpinfo without a configuration file shows "Not found". With no phpinfo at all the label
      // is left blank.
      myConfigurationFileLabel.setText(info == null ? "" : StringUtil.notNullize(info.getConfigurationFile(), "Not found"));
      myDebuggerLabel.setText(info == null ? "" : debuggersText(info.getDebuggers()));
      myReloadButton.setEnabled(canReloadPhpInfo());
    });
  }

  /**
   * Entries are joined with ", ", each as the debugger, a space, then its version. A missing
   * version leaves only the trailing space. An empty list shows "Not installed".
   */
  private static String debuggersText(List<PhpDebuggerInfo> debuggers) {
    if (debuggers.isEmpty()) return "Not installed";
    StringBuilder text = new StringBuilder();
    for (PhpDebuggerInfo debugger : debuggers) {
      if (text.length() > 0) text.append(", ");
      text.append(debugger.getDebugger()).append(' ').append(StringUtil.notNullize(debugger.getDebuggerVersion()));
    }
    return text.toString();
  }

  private void showPhpInfo() {
    try {
      // "-i" makes PHP print phpinfo. A non-zero exit shows stderr instead, and no output shows an
      // empty text.
      ProcessOutput output = executeCommand("phpinfo", "-i");
      String text = output == null ? "" : output.getExitCode() == 0 ? output.getStdout() : output.getStderr();
      // The command has already run at this point; only the dialog is skipped without a display.
      if (GraphicsEnvironment.isHeadless()) return;
      JTextArea area = new JTextArea(text, 30, 80);
      area.setEditable(false);
      JOptionPane.showMessageDialog(myMainPanel, new JScrollPane(area), "phpinfo", JOptionPane.PLAIN_MESSAGE);
    }
    catch (ExecutionException e) {
      // A failure to start the command is shown next to the reload button instead of in a dialog.
      myReloadResultLabel.setText(e.getMessage());
    }
  }

  /** The configuration options (-d name=value) the form gives. */
  protected @NotNull List<PhpConfigurationOption> getConfigurationOption() {
    return myOptionsComponent.getConfigurationOptions();
  }

  public @NotNull JPanel getMainPanel() {
    return myMainPanel;
  }

  /** The choice of the interpreter's level: visible only for this project, or for all. */
  public @NotNull JComponent getProjectLevelComboBox() {
    return myProjectLevelCheckBox;
  }

  public @Nullable PhpInfo getLastLoadedPhpInfo() {
    return myLastLoadedInfo;
  }

  public boolean isModified(@NotNull String name, @NotNull PhpSdkAdditionalData data, @NotNull PhpInterpreter interpreter) {
    // Empty and null compare equal here. An empty debugger extension field against a stored null
    // is not a change.
    return !Objects.equals(StringUtil.nullize(getNewFullInterpreterPath()), StringUtil.nullize(getInterpreterPath(name, data, interpreter)))
           || !Objects.equals(StringUtil.nullize(myDebuggerExtensionTextField.getText()), StringUtil.nullize(data.getDebuggerExtension()))
           || !myOptionsComponent.getConfigurationOptionsData().equals(data.getConfigurationOptions())
           || myProjectLevelCheckBox.isSelected() != interpreter.isProjectLevel();
  }

  /** Writes the form to the interpreter. */
  public void apply(@NotNull PhpInterpreter interpreter) throws com.intellij.remote.RemoteSdkException {
    // The cached phpinfo is filed under the interpreter's name as it is when apply runs.
    interpreter.setHomePath(getNewFullInterpreterPath());
    // An empty field is stored as null, matching how isModified compares it.
    mySdkAdditionalData.setDebuggerExtension(StringUtil.nullize(myDebuggerExtensionTextField.getText()));
    mySdkAdditionalData.setConfigurationOptions(PhpSdkAdditionalData.cloneConfigurationOptions(myOptionsComponent.getConfigurationOptionsData()));
    interpreter.setPhpSdkAdditionalData(mySdkAdditionalData);
    interpreter.setIsProjectLevel(myProjectLevelCheckBox.isSelected());
    if (myLastLoadedInfo != null) {
      PhpInterpretersPhpInfoCacheImpl.getInstance(myProject).setPhpInfo(interpreter.getName(), myLastLoadedInfo);
    }
  }

  /** Fills the form from the interpreter. */
  public void reset(@NotNull String name, @NotNull PhpSdkAdditionalData data, @NotNull PhpInterpreter interpreter) {
    // Does not touch myLastLoadedInfo. resetPhpInfo shows whatever was read last.
    myPathTextField.setText(getPresentableInterpreterPath(name, data, interpreter));
    myDebuggerExtensionTextField.setText(StringUtil.notNullize(data.getDebuggerExtension()));
    myOptionsComponent.setConfigurationOptions(PhpSdkAdditionalData.cloneConfigurationOptions(data.getConfigurationOptions()));
    myProjectLevelCheckBox.setSelected(interpreter.isProjectLevel());
    resetPhpInfo();
  }

  public void disposeUIResources() {
    Disposer.dispose(myOptionsComponent);
  }
}
