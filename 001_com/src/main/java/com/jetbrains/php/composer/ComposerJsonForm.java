/*
 * Builds a Swing settings panel for the Composer integration and moves values between it and a
 * ComposerDataService. The constructor lays out every widget through setupUI, then, only for a
 * visible form, wires a file chooser and a text listener onto the path field so configPathUpdated
 * keeps the dependent options enabled or disabled as the path changes. reset copies stored values
 * into the widgets, isModified compares widgets against the service, validate checks the path, and
 * apply writes the values back and restarts code analysis. For a form built invisible, those
 * methods and setChangeListener return early and the panel stays hidden.
 */
package com.jetbrains.php.composer;

import com.intellij.DynamicBundle;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.components.ActionLink;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerJsonForm {
  private JPanel myConfigPanel;
  private TextFieldWithBrowseButton myConfigPathTextField;
  private JBCheckBox myAddPackagesAsLibrariesCheckBox;
  private JBCheckBox mySyncComposerConfigCheckBox;
  private JBLabel myUserSettingsStateLabel;
  private ActionLink myOpenJsonLink;
  private JBCheckBox myLoadUpdateAvailabilityCheckBox;
  private JPanel myConfigPathPanel;
  private JBCheckBox myShowQuickActionCheckBox;
  private JBCheckBox myNotifyAboutMissingVendor;
  private JBCheckBox myIgnorePlatformReqs;
  /**
   * Fixed at construction; false turns isModified, apply, reset, setChangeListener and validate
   * into no-ops.
   */
  private final boolean isVisible;
  /**
   * Assigned only on the visible path of the constructor, so it stays null for an invisible form.
   */
  private Project myProject;

  /**
   * setupUI must run before anything else here, because it creates every component the rest of the
   * constructor touches.
   */
  public ComposerJsonForm(@NotNull Project project, boolean isVisible, boolean showComposerJsonPath) {
    this.isVisible = isVisible;
    setupUI();
    if (!isVisible) {
      myConfigPanel.setVisible(false);
      return;
    }

    // Only the path row is hidden here; the option checkboxes remain, so the default project still
    // gets them without a path.
    if (!showComposerJsonPath || project.isDefault()) {
      myConfigPathPanel.setVisible(false);
    }

    myProject = project;
    myUserSettingsStateLabel.setFont(UIUtil.getLabelFont(UIUtil.FontSize.MINI));

    FileChooserDescriptor fileChooserDescriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor().
      withTitle(PhpBundle.message("framework.composer.path.dialog.path.to.composer.json")).
      withDescription(PhpBundle.message("framework.composer.path.dialog.specify.composer.json"));
    myConfigPathTextField.addActionListener(
      new ComponentWithBrowseButton.BrowseFolderActionListener<>(myConfigPathTextField, null, fileChooserDescriptor,
                                                                 TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT) {
        // When the field is empty, the chooser opens at a composer.json found in the project; any
        // other text, or no such file, falls back to the default starting point.
        @Override
        protected @Nullable VirtualFile getInitialFile() {
          String text = myConfigPathTextField.getText();
          if (StringUtil.isEmpty(text)) {
            VirtualFile composerJsonFile = ComposerUtils.findFileInProject(myConfigPanel, "composer.json");
            if (composerJsonFile != null) {
              return composerJsonFile;
            }
          }
          return super.getInitialFile();
        }
      }
    );
    // Re-evaluates enabled states on every edit of the path, including edits made by setText.
    myConfigPathTextField.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(final @NotNull DocumentEvent e) {
        configPathUpdated();
      }
    });
  }

  /**
   * Options are enabled when the path has non-blank text, or always for the default project, which
   * has no path to enter. The open link is enabled only when validation returns null: "/tmp"
   * enables the checkboxes (text is non-blank) but disables the link (it is a directory).
   */
  private void configPathUpdated() {
    final boolean isEnabled = !StringUtil.isEmptyOrSpaces(myConfigPathTextField.getText()) || myProject.isDefault();

    myAddPackagesAsLibrariesCheckBox.setEnabled(isEnabled);
    mySyncComposerConfigCheckBox.setEnabled(isEnabled);
    myUserSettingsStateLabel.setEnabled(isEnabled);
    myLoadUpdateAvailabilityCheckBox.setEnabled(isEnabled);
    myShowQuickActionCheckBox.setEnabled(isEnabled);
    myOpenJsonLink.setEnabled(ComposerJsonForm.validateComposerJsonPath(myConfigPathTextField.getText(), myConfigPathTextField.getChildComponent(), myProject) == null);
  }

  boolean isModified(@NotNull ComposerDataService composerDataService) {
    if (!isVisible) {
      return false;
    }
    // nullize maps empty text to null, so an empty field and an empty stored path compare as equal
    // rather than as a change.
    final String oldConfigPath = StringUtil.nullize(composerDataService.getConfigPath());
    final String newConfigPath = StringUtil.nullize(myConfigPathTextField.getText());
    // Null-safe inequality: both null means unchanged, exactly one null means changed.
    if (oldConfigPath == null ? newConfigPath != null : !oldConfigPath.equals(newConfigPath)) return true;

    // The checkbox reflects only SYNCHRONIZE, so NOT_INITIALIZED and DONT_SYNCHRONIZE both match
    // an unchecked box.
    final boolean oldSyncSettings =
      (composerDataService.getSynchronizationState()) == ComposerDataService.SynchronizationState.SYNCHRONIZE;
    if (mySyncComposerConfigCheckBox.isSelected() != oldSyncSettings) return true;
    if (myAddPackagesAsLibrariesCheckBox.isSelected() != composerDataService.isUpdateLibrary()) return true;
    if (myLoadUpdateAvailabilityCheckBox.isSelected() != composerDataService.isLoadUpdateAvailability()) return true;
    if (myShowQuickActionCheckBox.isSelected() != composerDataService.isShowQuickActionsPanel()) return true;
    if (myNotifyAboutMissingVendor.isSelected() != composerDataService.isNotifyAboutMissingVendor()) return true;
    if (myIgnorePlatformReqs.isSelected() != composerDataService.isRequirePlatformReqs()) return true;

    return false;
  }

  void apply(@NotNull ComposerDataService composerDataService) {
    if (!isVisible) {
      return;
    }
    // A blank path is stored as null, matching how isModified and reset normalise it.
    composerDataService.setConfigPathAndLibraryUpdateStatus(StringUtil.nullize(myConfigPathTextField.getText()),
                                                            myAddPackagesAsLibrariesCheckBox.isSelected());
    // Maps the checkbox to one of two states, so after apply the service is never left
    // NOT_INITIALIZED.
    if (!mySyncComposerConfigCheckBox.isSelected()) {
      composerDataService.setSynchronizationState(ComposerDataService.SynchronizationState.DONT_SYNCHRONIZE);
    }
    else {
      composerDataService.setSynchronizationState(ComposerDataService.SynchronizationState.SYNCHRONIZE);
    }

    composerDataService.setLoadUpdateAvailability(myLoadUpdateAvailabilityCheckBox.isSelected());
    composerDataService.setShowQuickActionsPanel(myShowQuickActionCheckBox.isSelected());
    composerDataService.setNotifyAboutMissingVendor(myNotifyAboutMissingVendor.isSelected());
    composerDataService.setRequirePlatformReqs(myIgnorePlatformReqs.isSelected());

    // Restarts analysis so highlighting is recomputed under the new settings.
    DaemonCodeAnalyzer.getInstance(myProject).restart();
  }

  void reset(@NotNull ComposerDataService composerDataService) {
    if (!isVisible) {
      return;
    }

    @NlsSafe String configPath = StringUtil.nullize(composerDataService.getConfigPath());
    myConfigPathTextField.setText(configPath);
    // Called directly so enabled states follow the loaded path without depending on a document
    // event from setText.
    configPathUpdated();

    myAddPackagesAsLibrariesCheckBox.setSelected(composerDataService.isUpdateLibrary());

    // First-run initialization
    if ((composerDataService.getSynchronizationState()) == ComposerDataService.SynchronizationState.NOT_INITIALIZED) {
      // Promotes NOT_INITIALIZED to SYNCHRONIZE in the service itself when isDefaultAllSettings
      // holds; otherwise the state stays NOT_INITIALIZED and the box below ends up unchecked.
      if (ComposerSettingSyncConfigClient.isDefaultAllSettings(myProject)) {
        composerDataService.setSynchronizationState(ComposerDataService.SynchronizationState.SYNCHRONIZE);
      }
    }

    mySyncComposerConfigCheckBox.setSelected(
      composerDataService.getSynchronizationState() == ComposerDataService.SynchronizationState.SYNCHRONIZE);

    // Unsupported only when the state is still NOT_INITIALIZED and isDefaultAllSettings is false;
    // then the label shows the overwritten text with a warning icon.
    final boolean supported = ComposerSettingSyncConfigClient.isDefaultAllSettings(myProject) ||
                              composerDataService.getSynchronizationState() != ComposerDataService.SynchronizationState.NOT_INITIALIZED;
    myUserSettingsStateLabel.setText(supported ? getSupported() : getOverwritten());
    if (!supported) {
      myUserSettingsStateLabel.setIcon(UIUtil.getBalloonWarningIcon());
    }

    myLoadUpdateAvailabilityCheckBox .setSelected(composerDataService.isLoadUpdateAvailability());
    myShowQuickActionCheckBox.setSelected(composerDataService.isShowQuickActionsPanel());
    myNotifyAboutMissingVendor.setSelected(composerDataService.isNotifyAboutMissingVendor());
    myIgnorePlatformReqs.setSelected(composerDataService.isRequirePlatformReqs());
  }

  /**
   * Only path edits reach the caller's adapter; checkbox toggles are not reported through it.
   */
  void setChangeListener(@NotNull DocumentAdapter documentAdapter) {
    if (!isVisible) {
      return;
    }
    myConfigPathTextField.getTextField().getDocument().addDocumentListener(documentAdapter);
  }

  @Nullable
  ValidationInfo validate() {
    if (!isVisible) return null;
    String path = myConfigPathTextField.getText();
    return validateComposerJsonPath(path, myConfigPathTextField.getChildComponent(), myProject);
  }

  /**
   * Runs first inside setupUI, because the path row adds myOpenJsonLink when it is laid out.
   */
  private void createUIComponents() {
    myOpenJsonLink = new ActionLink(PhpBundle.message("action.detect.composer.json.open"), e -> {
      // Ignores clicks while the link is disabled, which configPathUpdated sets when the path
      // fails validation.
      if (!myOpenJsonLink.isEnabled()) {return;}

      String composerJsonPath = myConfigPathTextField.getText();
      // Refreshes the virtual file system first, so a file created outside the IDE is still found.
      VirtualFile composerJson = LocalFileSystem.getInstance().refreshAndFindFileByPath(composerJsonPath);
      if (composerJson == null) {
        final String title = PhpBundle.message("action.detect.composer.json.not.found.title");
        final String message = PhpBundle.message("action.detect.composer.json.not.found", composerJsonPath);
        Messages.showMessageDialog(myProject, message, title, Messages.getWarningIcon());
        return;
      }

      FileEditorManager fileEditorManager = FileEditorManager.getInstance(myProject);
      // Opens the file and gives its editor focus.
      if (fileEditorManager != null) {
        fileEditorManager.openFile(composerJson, true);
      }
    });
    myOpenJsonLink.setRolloverEnabled(false);
  }

  /**
   * Checks run in a fixed order and the first failure wins: default project passes, then blank,
   * missing, directory, and finally a name other than composer.json. An existing "/p/package.json"
   * passes the first three and fails on its name. A relative path resolves against the process
   * working directory, as java.io.File does.
   */
  @Nullable
  public static ValidationInfo validateComposerJsonPath(@NotNull String configPath, @Nullable JComponent component, Project project) {
    if (project.isDefault()) return null;
    if (StringUtil.isEmptyOrSpaces(configPath)) {
      return new ValidationInfo(PhpBundle.message("framework.composer.path.form.empty.path.to.composer.json"), component);
    }

    File composerJson = new File(configPath);

    if (!composerJson.exists()) {
      return new ValidationInfo(PhpBundle.message("framework.composer.file.0.is.not.found", configPath), component);
    }

    if (composerJson.isDirectory()) {
      return new ValidationInfo(PhpBundle.message("framework.composer.path.validation.0.is.a.directory", configPath), component);
    }

    if (!"composer.json".equals(composerJson.getName())) {
      return new ValidationInfo(PhpBundle.message("framework.composer.selected.file.is.not.composer.json"), component);
    }

    return null;
  }

  private static @Nls String getOverwritten() {
    return PhpBundle.message("action.detect.user.settings.state.overwritten");
  }

  private static @Nls String getSupported() {
    return PhpBundle.message("action.detect.user.settings.state.supported");
  }

  /**
   * Lays out a 9-row, 3-column grid: row 0 holds the path row, rows 1 to 7 the options and state
   * label, and row 8 a spacer taking leftover height. Texts come from PhpBundle and pass through
   * loadButtonText or loadLabelText to strip mnemonic markers.
   */
  private void setupUI() {
    createUIComponents();
    JPanel configPanel = new JPanel();
    myConfigPanel = configPanel;
    configPanel.setLayout(new GridLayoutManager(9, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    configPanel.add(new Spacer(), new GridConstraints(8, 0, 1, 3, 0, 2, 1, 6, null, null, null));
    JBCheckBox syncCheckBox = new JBCheckBox();
    mySyncComposerConfigCheckBox = syncCheckBox;
    syncCheckBox.setContentAreaFilled(true);
    loadButtonText(syncCheckBox,
                   DynamicBundle.getBundle("messages/PhpBundle", ComposerJsonForm.class)
                     .getString("composer.checkbox.synchronize.ide.settings.with.composer.json"));
    configPanel.add(syncCheckBox, new GridConstraints(2, 0, 1, 2, 8, 0, 0, 0, null, null, null, 1));
    JBLabel settingsStateLabel = new JBLabel();
    myUserSettingsStateLabel = settingsStateLabel;
    // This text is only the initial one; reset replaces it with the supported or overwritten
    // message.
    loadLabelText(settingsStateLabel,
                  DynamicBundle.getBundle("messages/PhpBundle", ComposerJsonForm.class)
                    .getString("composer.label.the.settings.php.language.level.directories.may.be.updated"));
    settingsStateLabel.setVisible(true);
    configPanel.add(settingsStateLabel, new GridConstraints(3, 0, 1, 2, 8, 0, 0, 0, null, null, null, 2));
    JBCheckBox librariesCheckBox = new JBCheckBox();
    myAddPackagesAsLibrariesCheckBox = librariesCheckBox;
    loadButtonText(librariesCheckBox,
                   DynamicBundle.getBundle("messages/PhpBundle", ComposerJsonForm.class)
                     .getString("checkbox.add.packages.as.libraries"));
    configPanel.add(librariesCheckBox, new GridConstraints(1, 0, 1, 3, 8, 0, 0, 0, null, null, null, 1));
    JPanel configPathPanel = new JPanel();
    myConfigPathPanel = configPathPanel;
    configPathPanel.setLayout(new BorderLayout(7, 0));
    configPanel.add(configPathPanel, new GridConstraints(0, 0, 1, 3, 0, 3, 3, 3, null, null, null));
    JLabel configPathLabel = new JLabel();
    loadLabelText(configPathLabel,
                  DynamicBundle.getBundle("messages/PhpBundle", ComposerJsonForm.class)
                    .getString("composer.label.path.to.composer.json"));
    configPathPanel.add(configPathLabel, "West");
    TextFieldWithBrowseButton configPathTextField = new TextFieldWithBrowseButton();
    myConfigPathTextField = configPathTextField;
    configPathPanel.add(configPathTextField, "Center");
    configPathPanel.add(myOpenJsonLink, "East");
    JBCheckBox updateAvailabilityCheckBox = new JBCheckBox();
    myLoadUpdateAvailabilityCheckBox = updateAvailabilityCheckBox;
    loadButtonText(updateAvailabilityCheckBox,
                   DynamicBundle.getBundle("messages/PhpBundle", ComposerJsonForm.class)
                     .getString("framework.composer.load.update.availability"));
    configPanel.add(updateAvailabilityCheckBox, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null, 1));
    JBCheckBox quickActionCheckBox = new JBCheckBox();
    myShowQuickActionCheckBox = quickActionCheckBox;
    loadButtonText(quickActionCheckBox,
                   DynamicBundle.getBundle("messages/PhpBundle", ComposerJsonForm.class)
                     .getString("frameworl.composer.show.quick.actions"));
    configPanel.add(quickActionCheckBox, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, null, null, 1));
    JBCheckBox missingVendorCheckBox = new JBCheckBox();
    myNotifyAboutMissingVendor = missingVendorCheckBox;
    loadButtonText(missingVendorCheckBox,
                   DynamicBundle.getBundle("messages/PhpBundle", ComposerJsonForm.class)
                     .getString("framework.composer.notify.about.missing.vendor"));
    configPanel.add(missingVendorCheckBox, new GridConstraints(6, 0, 1, 1, 8, 0, 0, 0, null, null, null, 1));
    JBCheckBox platformReqsCheckBox = new JBCheckBox();
    myIgnorePlatformReqs = platformReqsCheckBox;
    loadButtonText(platformReqsCheckBox,
                   DynamicBundle.getBundle("messages/PhpBundle", ComposerJsonForm.class)
                     .getString("run.install.update.with.platform.reqs"));
    configPanel.add(platformReqsCheckBox, new GridConstraints(7, 0, 1, 1, 8, 0, 0, 0, null, null, null, 1));
    // Lets the label's mnemonic move focus into the path field.
    configPathLabel.setLabelFor(configPathTextField);
  }

  /**
   * Returns the panel even when it was hidden by the constructor.
   */
  public JComponent getRootComponent() {
    return myConfigPanel;
  }
  /**
   * Removes '&' markers and takes the first '&' followed by another character as the mnemonic, at
   * its index in the stripped text. "Path to &composer.json:" gives "Path to composer.json:" with
   * 'c' at index 8. "&&" yields a literal '&' and no mnemonic; a trailing lone '&' is dropped.
   */
  private void loadLabelText(JLabel component, String text) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for(int i=0; i<text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) break;
        // Only the first marker counts; later ones are stripped but ignored.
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

  /**
   * Same marker parsing as loadLabelText, but sets the button's own mnemonic: "&Add" becomes "Add"
   * with 'A' at index 0.
   */
  private void loadButtonText(AbstractButton component, String text) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for(int i=0; i<text.length(); i++) {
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
      component.setMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
