/*
 * Base Swing panel for a quality tool's settings, holding the project, a validation callback and
 * the tool type, plus helpers that subclasses build on. The combo box's selected configuration id
 * is resolved to a PHP interpreter through the tool type's project configuration and the
 * interpreters manager. The browse action uses that interpreter: a remote one gets the remote
 * manager's browser, and anything else gets a local file chooser that writes the picked path into
 * the text field. reset, isModified, apply, validatePath, containsRulesetXml and updateStandards
 * are defaults for subclasses to override.
 */
package com.jetbrains.php.tools.quality;

import com.google.common.util.concurrent.Runnables;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.run.remote.PhpInvalidSdkTypeException;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QualityToolsOptionsPanel extends JPanel {
  private static final Logger LOG = Logger.getInstance(QualityToolsOptionsPanel.class);
  protected Project myProject;
  /**
   * Callback the panel runs to trigger validation; the two-argument constructor sets it to a
   * no-op, so it is not null after either constructor.
   */
  protected Runnable myValidate;
  private final QualityToolType myQualityToolType;
  protected boolean updated;

  public QualityToolsOptionsPanel(@Nullable Project project, Runnable validate, QualityToolType qualityToolType) {
    myProject = project;
    myValidate = validate;
    myQualityToolType = qualityToolType;
  }

  public QualityToolsOptionsPanel(@Nullable Project project, QualityToolType qualityToolType) {
    myProject = project;
    // A no-op Runnable keeps myValidate non-null when no callback is passed.
    myValidate = Runnables.doNothing();
    myQualityToolType = qualityToolType;
  }

  /**
   * Default returns a new empty panel on each call; subclasses supply the real controls.
   */
  public JPanel getOptionsPanel() {
    return new JPanel();
  }

  protected @Nullable PhpSdkAdditionalData getSdkAdditionalData(@NotNull Project project,
                                                                QualityToolConfigurationComboBox comboBox) {
    // Null when no interpreter resolves for the selection, hence the nullable result.
    PhpInterpreter id = getSelectedInterpreter(project, comboBox);
    return id != null ? id.getPhpSdkAdditionalData() :
           null;
  }

  protected @NotNull QualityToolProjectConfiguration getProjectConfiguration(Project project) {
    return myQualityToolType.getProjectConfiguration(project);
  }

  protected PhpInterpreter getSelectedInterpreter(@NotNull Project project, String selectedConfigurationItem) {
    try {
      // The configuration holder is taken for the myProject field, while the lookup and the
      // interpreter search use the project argument.
      QualityToolConfiguration configuration = getProjectConfiguration(myProject).findConfiguration(project, selectedConfigurationItem);
      // A missing configuration or an empty interpreter id returns null without asking the
      // interpreters manager.
      if (configuration == null || StringUtil.isEmpty(configuration.getInterpreterId())) {
        return null;
      }
      return PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(configuration.getInterpreterId());
    }
    catch (QualityToolValidationException exception) {
      return null;
    }
  }

  protected PhpInterpreter getSelectedInterpreter(@NotNull Project project, QualityToolConfigurationComboBox comboBox) {
    return getSelectedInterpreter(project, comboBox.getSelectedItemId());
  }

  protected ActionListener createBrowserAction(@Nullable final Project project,
                                               @NotNull final Component parent,
                                               @NotNull final TextFieldWithBrowseButton pathField,
                                               QualityToolConfigurationComboBox comboBox,
                                               String rulesetPath) throws PhpInvalidSdkTypeException {
    PhpInterpreter interpreter = getSelectedInterpreter(project, comboBox);
    // Only a remote interpreter gets the remote browser; a local or unresolved one falls through
    // to the local file chooser below.
    if (interpreter != null && interpreter.isRemote()) {
      PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
      if (manager != null) {
        try {
          return manager.createRemoteBrowserAction(project, interpreter.getPhpSdkAdditionalData(), "Set Path", pathField.getTextField(), false);
        }
        catch (PhpInvalidSdkTypeException e) {
          // An SDK whose data does not suit the remote browser is logged and handled by the local
          // chooser instead of failing.
          LOG.warn(e.getMessage());
        }
      }
      else {
        // With the remote interpreter plugin disabled, a warning is logged and the local chooser
        // is used.
        LOG.warn(PhpRemoteInterpreterManager.getRemoteInterpreterPluginIsDisabledErrorMessage());
      }
    }
    // rulesetPath is captured when the action is created, so later changes to it are not seen by
    // this listener.
    return event -> chooseFile(parent, rulesetPath, pathField);
  }

  private void chooseFile(Component parent, String rulesetPath, @NotNull TextFieldWithBrowseButton pathField) {
    VirtualFile currFile = null;

    // Preselects the current ruleset only when the path is non-empty and exists on disk; otherwise
    // the chooser opens with no preselection.
    if (rulesetPath != null && !rulesetPath.isEmpty()) {
      File physicalFile = new File(rulesetPath);

      if (physicalFile.exists()) {
        // Passing true refreshes the virtual file system, so a file created outside the IDE can
        // still be found.
        currFile = VfsUtil.findFileByIoFile(physicalFile, true);
      }
    }

    // Allows a single file or folder; which entries are shown is decided by containsRulesetXml,
    // which accepts everything by default.
    FileChooserDescriptor fileChooserDescriptor = FileChooserDescriptorFactory.createSingleFileOrFolderDescriptor()
                                                                               .withFileFilter(virtualFile -> containsRulesetXml(virtualFile));
    // Cancelling returns null, leaving the path field unchanged.
    VirtualFile file = FileChooser.chooseFile(fileChooserDescriptor, parent, null, currFile);
    if (file != null) {
      pathField.setText(file.getPath());
    }
  }

  /**
   * Filter hook for the file chooser; this default accepts every entry.
   */
  protected boolean containsRulesetXml(@Nullable VirtualFile folder) {
    return true;
  }

  public void reset() {
  }

  public boolean isModified() {
    return false;
  }

  public void apply() {
  }

  @Nullable
  protected String validatePath() {
    return null;
  }

  /**
   * Falls back to the default project when the context has none, so the result is never null.
   */
  protected @NotNull Project getCurrentProject(@NotNull DataContext context) {
    Project project = CommonDataKeys.PROJECT.getData(context);
    if (project == null) {
      project = ProjectManager.getInstance().getDefaultProject();
    }
    return project;
  }

  /**
   * No-op hook for subclasses that keep a list of coding standards.
   */
  public void updateStandards() {
  }
}
