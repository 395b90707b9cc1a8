/*
 * The form holds no execution of its own. reset copies a PharComposerExecution into the combo box,
 * the path field and the radios. getExecution builds a new execution from those widgets on every
 * call, and isModified and the settings page compare against that. The download choice counts only
 * while its radio is visible, so hideDownload and isDownloadPhar decide together what
 * getExecution, validate and the path field's enabled state see. apply is empty because no state
 * lives outside the widgets.
 */
package com.jetbrains.php.composer.execution.phar;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.composer.ComposerPathForm;
import com.jetbrains.php.composer.execution.ComposerExecution;
import com.jetbrains.php.composer.execution.ComposerExecutionProvider;
import com.jetbrains.php.config.interpreters.PhpInterpreterComboBox;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Settings form for running Composer as composer.phar through a PHP interpreter: the interpreter (none chosen means
 * the project's interpreter) and either an existing composer.phar or one to download from getcomposer.org. The
 * download choice can be hidden (then only an existing phar can be given).
 */
public class ComposerPharForm implements ComposerExecutionProvider.Form {
  /**
   * Needed to reach the project's interpreters manager, which converts between interpreter ids and
   * combo box names.
   */
  private final Project myProject;
  private final JPanel myMainPanel = new JPanel(new GridBagLayout());
  private final PhpInterpreterComboBox myInterpreterComboBox;
  private final JRadioButton myExistingPharRadio = new JRadioButton("Use existing composer.phar:");
  private final JRadioButton myDownloadRadio = new JRadioButton("Download composer.phar from getcomposer.org");
  private final TextFieldWithBrowseButton myPharPathField = new TextFieldWithBrowseButton();

  public ComposerPharForm(@NotNull Project project) {
    myProject = project;
    // The combo box works with interpreter names, not ids. The "no item" entry stands for the
    // project's interpreter.
    myInterpreterComboBox = new PhpInterpreterComboBox(project, null);
    myInterpreterComboBox.setNoItemAllowed(true);
    myInterpreterComboBox.setNoItemText("Project interpreter");
    myInterpreterComboBox.reset(null);

    FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor().withTitle("Path to composer.phar");
    myPharPathField.addBrowseFolderListener(null, descriptor);

    // The group makes the two radios exclusive, and each listener refreshes the path field
    // whenever the choice changes.
    ButtonGroup group = new ButtonGroup();
    group.add(myExistingPharRadio);
    group.add(myDownloadRadio);
    myExistingPharRadio.setSelected(true);
    myExistingPharRadio.addActionListener(e -> updateEnabled());
    myDownloadRadio.addActionListener(e -> updateEnabled());

    // The one constraints object is reused, so any field not reset carries over to the next cell.
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(2, 0, 2, 4);
    c.anchor = GridBagConstraints.WEST;
    c.gridy = 0;
    c.gridx = 0;
    myMainPanel.add(new JLabel("CLI interpreter:"), c);
    c.gridx = 1;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    myMainPanel.add(myInterpreterComboBox, c);
    c.gridy = 1;
    c.gridx = 0;
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    myMainPanel.add(myExistingPharRadio, c);
    c.gridx = 1;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    myMainPanel.add(myPharPathField, c);
    // Row 2 keeps weightx 1 and the horizontal fill from the path field's cell, and spans both
    // columns.
    c.gridy = 2;
    c.gridx = 0;
    c.gridwidth = 2;
    myMainPanel.add(myDownloadRadio, c);
    // Existing-phar starts selected, so the path field starts enabled.
    updateEnabled();
  }

  /**
   * The path field is editable only when the existing-phar choice is in effect.
   */
  private void updateEnabled() {
    myPharPathField.setEnabled(!isDownloadPhar());
  }

  /** Leaves only the existing-phar choice. */
  public void hideDownload() {
    // Reselecting existing-phar keeps the visible radio selected. A hidden download radio is
    // ignored by isDownloadPhar either way.
    myDownloadRadio.setVisible(false);
    myExistingPharRadio.setSelected(true);
    updateEnabled();
  }

  /**
   * If the download radio is hidden, it still gets selected, but isDownloadPhar stays false and
   * the path field stays enabled.
   */
  public void selectDownload() {
    myDownloadRadio.setSelected(true);
    updateEnabled();
  }

  public boolean isDownloadPhar() {
    // Checking visibility means that after hideDownload a download selection never counts.
    return myDownloadRadio.isVisible() && myDownloadRadio.isSelected();
  }

  @Override
  public @NotNull JComponent getComponent() {
    return myMainPanel;
  }

  @Override
  public boolean isModified(@NotNull ComposerExecution execution) {
    // Builds a new execution from the current fields and compares it with the given one using
    // equals.
    return !getExecution().equals(execution);
  }

  @Override
  public boolean reset(@NotNull ComposerExecution execution) {
    if (execution instanceof PharComposerExecution phar) {
      // The execution stores an interpreter id; the combo box needs the matching name, and
      // getExecution converts it back.
      myInterpreterComboBox.reset(PhpInterpretersManagerImpl.getInstance(myProject).findInterpreterName(phar.getInterpreterId()));
      myPharPathField.setText(phar.getPharPath());
      // A saved download choice falls back to existing-phar when the download radio is hidden. The
      // saved path is shown either way.
      if (phar.isShouldDownload() && myDownloadRadio.isVisible()) myDownloadRadio.setSelected(true);
      else myExistingPharRadio.setSelected(true);
      updateEnabled();
      return true;
    }
    // Not a phar execution: the form is cleared to its defaults, and false tells the caller the
    // execution belongs to another kind of form.
    myInterpreterComboBox.reset(null);
    myPharPathField.setText("");
    myExistingPharRadio.setSelected(true);
    updateEnabled();
    return false;
  }

  /** Nothing to apply: the fields are turned into an execution on demand by getExecution. */
  @Override
  public void apply() {
  }

  @Override
  public @NotNull ComposerExecution getExecution() {
    String interpreterId = PhpInterpretersManagerImpl.getInstance(myProject).findInterpreterId(myInterpreterComboBox.getSelectedItemName());
    boolean download = isDownloadPhar();
    // A download gets an empty path, as createDefaultPharExecution has. Otherwise, for example, "
    // /opt/composer.phar " becomes "/opt/composer.phar", and a null text becomes "".
    return new PharComposerExecution(interpreterId, download ? "" : StringUtil.notNullize(myPharPathField.getText()).trim(), download);
  }

  /**
   * Only an existing phar's path is checked, through the shared check in ComposerPathForm.
   */
  @Override
  public @Nullable ValidationInfo validate() {
    // A phar still to be downloaded has no path yet.
    return isDownloadPhar() ? null : ComposerPathForm.validateComposerPharPath(myPharPathField);
  }
}
