/*
 * Builds and drives a Swing settings form for PHPUnit run settings: the library is loaded either
 * through a custom loader script or a phpunit.phar, with optional configuration and bootstrap
 * files and a ParaTest binary path. The constructor builds the widget tree with setupUI, selects
 * the load method and paths from the settings, and wires listeners. Afterwards reset copies
 * settings into the widgets and then refreshes visibility and warnings, isModified compares
 * widgets with the settings, and apply writes them back into the same mySettings object. The inner
 * PhpUnitVersionLabel runs version detection on a pooled thread through an Alarm, debounced by 200
 * ms, and keeps a per-project version cache in step on reset and apply. disposeUIResources
 * detaches the shared document listener from its three path fields and disposes the version label.
 */
package com.jetbrains.php.phpunit;

import com.intellij.DynamicBundle;
import com.intellij.execution.ExecutionException;
import com.intellij.ide.trustedProjects.TrustedProjects;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.TextBrowseFolderListener;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.Alarm;
import com.intellij.util.PathUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.statistics.ComposerPackageVersion;
import com.jetbrains.php.composer.statistics.ComposerPackageVersionParser;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkDependentConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkVersionCache;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkBaseConfigurableForm;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkConfigurableForm;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkConfigurationInfoComponent;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkVersionComponent;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkVersionLabel;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.ui.ResultMessage;
import com.jetbrains.php.util.PhpConfigurationUtil;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitConfigurableForm<S extends PhpUnitSettings> implements PhpTestFrameworkConfigurableForm<S>, Iconable {
  /**
   * The log category is PhpTestFrameworkVersionComponent rather than this class; in this class
   * only reloadVersion writes to it, logging a warning when version detection throws.
   */
  private static final Logger LOG = Logger.getInstance(PhpTestFrameworkVersionComponent.class);
  /**
   * Parsed once when the class is initialised; requireNonNull makes that initialisation fail at
   * once if the parser returns null instead of a version constraint.
   */
  public static final @NotNull ComposerPackageVersion PARATEST_SUPPORTED_VERSION = Objects.requireNonNull(ComposerPackageVersionParser.parseVersion(">=6.5.0"));

  private JPanel myMainPanel;
  private JBCheckBox myUseConfigurationFileJBCheckBox;
  private JBCheckBox myUseBootstrapFileJBCheckBox;
  /**
   * Package-private, unlike the neighbouring widget fields, so code in the same package can reach
   * the configuration file field directly.
   */
  TextFieldWithBrowseButton myConfigurationFileTextField;
  private TextFieldWithBrowseButton myBootstrapFileTextField;
  private JBRadioButton myCustomLoaderRadioButton;
  private TextFieldWithBrowseButton myCustomLoaderPathTextField;
  private JPanel myCustomLoaderPanel;
  private JPanel myPhpUnitPharPanel;
  private JPanel myPhpUnitPharPathPanel;
  private TextFieldWithBrowseButton myPhpUnitPharPathTextField;
  private JBRadioButton myPhpUnitPharRadioButton;
  protected HyperlinkLabel myDownloadPharHyperlinkLabel;
  protected HyperlinkLabel myWarningLabel;
  private JPanel myVersionPanel;
  private JPanel myInfoPanel;
  private TextFieldWithBrowseButton myParaTestPathTextField;
  /**
   * Its validatePath result decides whether myParaTestValidationPanel is shown; see
   * validateConfiguration.
   */
  private final PhpParaTestValidationLabel myPhpParaTestValidationLabel;
  private JPanel myParaTestValidationPanel;

  /**
   * Stays null when the settings are not local; setAdditionalInfoComponent then hides the info
   * panel instead, and every use checks for null.
   */
  @Nullable PhpTestFrameworkConfigurationInfoComponent<?> myInfoComponent;

  /**
   * Null when isVersionDetectSupported returns false, so no version row, reload toolbar or version
   * cache handling exists; every use checks for null.
   */
  protected @Nullable PhpUnitVersionLabel myVersionLabel = null;

  /**
   * Notified with the chosen path when a file is picked through the browse dialog of the custom
   * loader or phar field; the version label adds a listener that reschedules detection, and its
   * dispose clears this list.
   */
  private final List<PhpTestFrameworkBaseConfigurableForm.PhpFilePathUpdateListener> myExecutionPathChangeListeners = new SmartList<>();

  protected final @NotNull Project myProject;

  /**
   * Edited in place: apply writes the widget values into it, and validateConfiguration already
   * pushes the current executable path into it before apply.
   */
  protected S mySettings;

  /**
   * Kept in a field so disposeUIResources can remove this exact instance from the three documents
   * it is added to.
   */
  private final DocumentAdapter myConfigurationChangeListener;

  public PhpUnitConfigurableForm(final @NotNull Project project, final @NotNull S settings) {
    // Must run first: every widget field is null until setupUI creates it.
    setupUI();
    myProject = project;
    mySettings = settings;

    JBRadioButton loadMethodButton;
    PhpUnitSettings.LoadMethod loadMethod = settings.getLoadMethod();
    // The two radio buttons share a ButtonGroup, so selecting one clears the other; the default
    // branch throws for any LoadMethod constant not mapped here.
    switch (loadMethod) {
      case CUSTOM_LOADER -> loadMethodButton = myCustomLoaderRadioButton;
      case PHPUNIT_PHAR -> loadMethodButton = myPhpUnitPharRadioButton;
      default -> throw new IncompatibleClassChangeError();
    }
    loadMethodButton.setSelected(true);

    myCustomLoaderPathTextField.setText(settings.getCustomLoaderPath());
    myPhpUnitPharPathTextField.setText(settings.getPhpUnitPharPath());

    // One listener instance is registered on both radio buttons and both check boxes, so each of
    // these four toggles leads to the same handling.
    final ActionListener updateStateActionListener = new PhpUnitConfigurableFormUpdateStateListener(this);
    myCustomLoaderRadioButton.addActionListener(updateStateActionListener);
    myPhpUnitPharRadioButton.addActionListener(updateStateActionListener);
    myUseConfigurationFileJBCheckBox.addActionListener(updateStateActionListener);
    myUseBootstrapFileJBCheckBox.addActionListener(updateStateActionListener);

    // The link text and the download target use the same URL; the click handler itself is
    // installed by setUpDownloadLink.
    myDownloadPharHyperlinkLabel.setHyperlinkText(PhpBundle.message("PhpUnitConfigurableForm.download.phpunit.phar.link.text", "https://phar.phpunit.de/phpunit.phar"));
    setUpDownloadLink(project, "https://phar.phpunit.de/phpunit.phar", "phpunit.phar");

    // One shared document listener for the custom loader, phar and ParaTest fields; the
    // configuration file field gets its own listener below, which disposeUIResources does not
    // remove.
    myConfigurationChangeListener = new PhpUnitConfigurationChangeListener(this);

    myCustomLoaderPathTextField.getTextField().getDocument().addDocumentListener(myConfigurationChangeListener);
    myPhpUnitPharPathTextField.getTextField().getDocument().addDocumentListener(myConfigurationChangeListener);
    myParaTestPathTextField.getTextField().getDocument().addDocumentListener(myConfigurationChangeListener);

    myConfigurationFileTextField.getTextField().getDocument().addDocumentListener(new PhpUnitConfigurationFileChangeListener(this));

    // Passing false to reset only shows the cached version, if any, and never starts detection
    // while the form is still being built.
    if (isVersionDetectSupported()) {
      myVersionLabel = new PhpUnitVersionLabel();
      myVersionPanel.add(myVersionLabel);
      myVersionLabel.reset(settings, false);
    }
    myPhpParaTestValidationLabel = new PhpParaTestValidationLabel(myProject, myParaTestPathTextField.getText());
    myParaTestValidationPanel.add(myPhpParaTestValidationLabel);
    // A fresh info component is passed in, but it is kept only for local settings; otherwise it is
    // dropped and the info panel is hidden.
    setAdditionalInfoComponent(new PhpUnitInfoComponent(project, null));
  }

  /**
   * Each call adds another hyperlink listener rather than replacing one, so listeners from earlier
   * calls stay attached and run too.
   */
  public void setUpDownloadLink(@Nullable Project project, @NotNull String downloadUrl, @NotNull String fileName) {
    myDownloadPharHyperlinkLabel.addHyperlinkListener(new HyperlinkListener() {
      @Override
      public void hyperlinkUpdate(HyperlinkEvent e) {
        // The download dialog is parented to the main panel; a null result leaves the phar field
        // and the version label untouched.
        final VirtualFile result = PhpConfigurationUtil.downloadFile(project, myMainPanel, null, downloadUrl, fileName);
        if (result == null) return;
        myPhpUnitPharPathTextField.setText(result.getPresentableUrl());

        // The phar path just changed, so detection is rescheduled for the new file; the label is
        // null when version detection is not supported.
        if (myVersionLabel != null) {
          myVersionLabel.scheduleInfoComputation();
        }
      }
    });
  }

  /**
   * Protected hook; returning false keeps myVersionLabel null, which removes version detection,
   * the reload toolbar and version caching from the form.
   */
  protected boolean isVersionDetectSupported() {
    return true;
  }

  /**
   * Reads mySettings, so it must only be called after the field is set; the constructor calls it
   * last. Only one info component is kept, and the panel is hidden for non-local settings.
   */
  protected void setAdditionalInfoComponent(@NotNull PhpTestFrameworkConfigurationInfoComponent<?> infoComponent) {
    if (mySettings.isLocal()) {
      myInfoComponent = infoComponent;
      myInfoPanel.add(myInfoComponent.getComponent(), BorderLayout.CENTER);
    }
    else {
      myInfoPanel.setVisible(false);
    }
  }

  /**
   * Validates whichever load method is selected and shows at most one warning. Example: custom
   * loader selected with an empty field gives the empty-loader message; with
   * "/app/vendor/autoload.php" missing on disk it gives the not-found message; a directory gives
   * its own message. The selected path is also pushed into the settings as the immediate
   * executable path.
   */
  protected void validateConfiguration() {
    if (myCustomLoaderRadioButton.isSelected()) {
      final String path = myCustomLoaderPathTextField.getText();
      mySettings.setImmediateExecutablePath(path);
      if (StringUtil.isNotEmpty(path)) {
        setPhpUnitWarning(validateAutoloader(path));
      }
      else {
        setPhpUnitWarning(PhpBundle.message("PhpUnitConfigurableForm.custom.loader.is.empty"));
      }
    }
    else if (myPhpUnitPharRadioButton.isSelected()) {
      final String path = myPhpUnitPharPathTextField.getText();
      mySettings.setImmediateExecutablePath(path);
      setPhpUnitWarning(StringUtil.isEmpty(path) ? PhpBundle.message("PhpUnitConfigurableForm.phpunit.phar.is.empty")
                                                 : validatePhpUnitPhar(path));
    }
    else {
      setPhpUnitWarning(null);
    }
    // The ParaTest validation panel is shown only when validatePath reports a failure and hidden
    // when the path passes.
    myParaTestValidationPanel.setVisible(!myPhpParaTestValidationLabel.validatePath(myParaTestPathTextField.getText()));
  }

  @Override
  public @Nullable String getExecutablePath() {
    if (myCustomLoaderRadioButton.isSelected()) {
      return myCustomLoaderPathTextField.getText();
    }
    else if (myPhpUnitPharRadioButton.isSelected()) {
      return myPhpUnitPharPathTextField.getText();
    }
    return null;
  }

  @Override
  public @NotNull Project getProject() {
    return myProject;
  }

  @Override
  public @Nullable String getLastDetectedVersion() {
    // Null either when the form has no version label or when the label holds no version.
    return myVersionLabel != null ? myVersionLabel.getVersion() : null;
  }

  @NlsContexts.LinkLabel
  protected String validateAutoloader(@NotNull String path) {
    final VirtualFile customLoaderFile = LocalFileSystem.getInstance().findFileByPath(path);
    if (customLoaderFile == null) {
      return PhpBundle.message("PhpUnitConfigurableForm.can.not.find.custom.loader", path);
    }
    if (customLoaderFile.isDirectory()) {
      return PhpBundle.message("PhpUnitConfigurableForm.custom.loader.is.directory");
    }
    return null;
  }

  @NlsContexts.LinkLabel
  protected @Nullable String validatePhpUnitPhar(@NotNull String path) {
    final VirtualFile phpUnitPharFile = LocalFileSystem.getInstance().findFileByPath(path);
    if (phpUnitPharFile == null) {
      return PhpBundle.message("PhpUnitConfigurableForm.can.not.find.phpunit.phar", path);
    }
    return null;
  }

  /**
   * A null or empty warning hides the label; any other text is shown as HTML with the balloon
   * error icon and no hyperlink target.
   */
  protected void setPhpUnitWarning(final @NlsContexts.LinkLabel @Nullable String warning) {
    if (StringUtil.isNotEmpty(warning)) {
      myWarningLabel.setVisible(true);
      myWarningLabel.setHtmlText(warning);
      myWarningLabel.setIcon(UIUtil.getBalloonErrorIcon());
      myWarningLabel.setHyperlinkTarget(null);
    }
    else {
      myWarningLabel.setVisible(false);
    }
  }

  @Override
  public @NotNull S getConfiguration() {
    return mySettings;
  }

  /**
   * Uses a single-file chooser that excludes jars. super.onFileChosen runs first so the field
   * already holds the chosen file before the listeners run with its path. The list is iterated at
   * selection time, so listeners added after this call are still notified.
   */
  protected void addBrowseFolderListener(final @NotNull Project project,
                                         final @NotNull TextFieldWithBrowseButton textField,
                                         final @NotNull List<PhpTestFrameworkBaseConfigurableForm.PhpFilePathUpdateListener> listeners) {
    final FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor();
    final TextBrowseFolderListener listener = new TextBrowseFolderListener(descriptor, project) {
      @Override
      protected void onFileChosen(final @NotNull VirtualFile chosenFile) {
        super.onFileChosen(chosenFile);

        for (PhpTestFrameworkBaseConfigurableForm.PhpFilePathUpdateListener l : listeners) {
          l.onFileChosen(chosenFile.getPath());
        }
      }
    };
    textField.addBrowseFolderListener(listener);
  }

  @Override
  public @Nullable JComponent createComponent() {
    // The custom loader and phar fields share the live execution-path listener list; the
    // configuration and bootstrap fields get an empty list, so choosing those files only updates
    // the text. The ParaTest field uses its own chooser descriptor.
    addBrowseFolderListener(myProject, myCustomLoaderPathTextField, myExecutionPathChangeListeners);
    addBrowseFolderListener(myProject, myPhpUnitPharPathTextField, myExecutionPathChangeListeners);
    addBrowseFolderListener(myProject, myConfigurationFileTextField, Collections.emptyList());
    addBrowseFolderListener(myProject, myBootstrapFileTextField, Collections.emptyList());
    myParaTestPathTextField.addBrowseFolderListener(myProject, new PhpParaTestFileChooserDescriptor());

    return myMainPanel;
  }

  @Override
  public boolean isModified() {
    // Compares against the live settings object that apply writes into.
    return isModified(getConfiguration());
  }

  /**
   * True as soon as any widget differs from the configuration. Example: custom loader selected
   * while the configuration holds PHPUNIT_PHAR makes the first term true; with neither radio
   * button selected both load-method terms are false. Each && pair binds before the ||, and the
   * version label and info component count only when present.
   */
  protected boolean isModified(@NotNull PhpUnitSettings configuration) {
    PhpUnitSettings.LoadMethod method = configuration.getLoadMethod();

    return myCustomLoaderRadioButton.isSelected() && method != PhpUnitSettings.LoadMethod.CUSTOM_LOADER ||
           myPhpUnitPharRadioButton.isSelected() && method != PhpUnitSettings.LoadMethod.PHPUNIT_PHAR ||
           PhpConfigurationUtil.isModified(myCustomLoaderPathTextField, configuration.getCustomLoaderPath()) ||
           PhpConfigurationUtil.isModified(myPhpUnitPharPathTextField, configuration.getPhpUnitPharPath()) ||
           myUseConfigurationFileJBCheckBox.isSelected() != configuration.isUseConfigurationFile() ||
           PhpConfigurationUtil.isModified(myConfigurationFileTextField, configuration.getConfigurationFilePath()) ||
           myUseBootstrapFileJBCheckBox.isSelected() != configuration.isUseBootstrapFile() ||
           PhpConfigurationUtil.isModified(myBootstrapFileTextField, configuration.getBootstrapFilePath()) ||
           PhpConfigurationUtil.isModified(myParaTestPathTextField, configuration.getParaTestPath()) ||
           myVersionLabel != null && myVersionLabel.isModified(configuration) ||
           myInfoComponent != null && myInfoComponent.isModified(configuration);
  }

  @Override
  public void apply() throws ConfigurationException {
    // Both checks run before anything is written, so a rejected apply leaves the settings
    // unchanged; for example ticking "use bootstrap file" with an empty path throws with the
    // settings' presentable name in the message.
    if (myUseConfigurationFileJBCheckBox.isSelected() && StringUtil.isEmpty(myConfigurationFileTextField.getText())) {
      final String name = getConfiguration().getPresentableName(myProject);
      throw new ConfigurationException(PhpBundle.message("PhpUnitConfigurableForm.use.configuration.file.validation.warning", name));
    }
    if (myUseBootstrapFileJBCheckBox.isSelected() && StringUtil.isEmpty(myBootstrapFileTextField.getText())) {
      final String name = getConfiguration().getPresentableName(myProject);
      throw new ConfigurationException(PhpBundle.message("PhpUnitConfigurableForm.use.bootstrap.file.validation.warning", name));
    }

    apply(getConfiguration());
  }

  /**
   * The load method stays unchanged when neither radio button is selected. Empty configuration,
   * bootstrap and ParaTest paths are stored as null through nullize, while the loader and phar
   * paths are stored as typed; a null ParaTest path makes the next reset fill in a detected path
   * again.
   */
  protected void apply(@NotNull PhpUnitSettings configuration) {
    if (myCustomLoaderRadioButton.isSelected()) {
      configuration.setLoadMethod(PhpUnitSettings.LoadMethod.CUSTOM_LOADER);
    }
    else if (myPhpUnitPharRadioButton.isSelected()) {
      configuration.setLoadMethod(PhpUnitSettings.LoadMethod.PHPUNIT_PHAR);
    }

    configuration.setCustomLoaderPath(myCustomLoaderPathTextField.getText());
    configuration.setPhpUnitPharPath(myPhpUnitPharPathTextField.getText());
    configuration.setUseConfigurationFile(myUseConfigurationFileJBCheckBox.isSelected());
    configuration.setConfigurationFilePath(StringUtil.nullize(myConfigurationFileTextField.getText()));
    configuration.setUseBootstrapFile(myUseBootstrapFileJBCheckBox.isSelected());
    configuration.setBootstrapFilePath(StringUtil.nullize(myBootstrapFileTextField.getText()));
    configuration.setParaTestPath(StringUtil.nullize(myParaTestPathTextField.getText()));

    if (myVersionLabel != null) {
      myVersionLabel.apply(configuration);
    }
    if (myInfoComponent != null) {
      myInfoComponent.apply(configuration);
    }
  }

  @Override
  public void reset() {
    reset(getConfiguration());
  }

  @Override
  public void disposeUIResources() {
    myCustomLoaderPathTextField.getTextField().getDocument().removeDocumentListener(myConfigurationChangeListener);
    myPhpUnitPharPathTextField.getTextField().getDocument().removeDocumentListener(myConfigurationChangeListener);
    myParaTestPathTextField.getTextField().getDocument().removeDocumentListener(myConfigurationChangeListener);

    if (myVersionLabel != null) {
      Disposer.dispose(myVersionLabel);
    }

    if (myInfoComponent != null) {
      myInfoComponent.disposeUIResources();
    }
  }

  /**
   * Uses the same load-method mapping as the constructor, then copies every path and flag into the
   * widgets.
   */
  protected void reset(@NotNull PhpUnitSettings configuration) {
    PhpUnitSettings.LoadMethod loadMethod = configuration.getLoadMethod();
    JBRadioButton loadMethodButton;
    switch (loadMethod) {
      case CUSTOM_LOADER -> loadMethodButton = myCustomLoaderRadioButton;
      case PHPUNIT_PHAR -> loadMethodButton = myPhpUnitPharRadioButton;
      default -> throw new IncompatibleClassChangeError();
    }
    loadMethodButton.setSelected(true);

    myCustomLoaderPathTextField.setText(configuration.getCustomLoaderPath());
    myPhpUnitPharPathTextField.setText(configuration.getPhpUnitPharPath());
    myUseConfigurationFileJBCheckBox.setSelected(configuration.isUseConfigurationFile());
    myConfigurationFileTextField.setText(configuration.getConfigurationFilePath());
    myUseBootstrapFileJBCheckBox.setSelected(configuration.isUseBootstrapFile());
    myBootstrapFileTextField.setText(configuration.getBootstrapFilePath());
    // With no stored ParaTest path the field shows a path found by findParaTestExePath, so the
    // form can differ from the stored null until apply.
    if (configuration.getParaTestPath() == null) {
      myParaTestPathTextField.setText(PhpUnitRuntimeConfigurationProducer.findParaTestExePath(myProject, null));
    }
    else {
      myParaTestPathTextField.setText(configuration.getParaTestPath());
    }

    // Passing true lets the label start detection when nothing is cached for this configuration.
    if (myVersionLabel != null) {
      myVersionLabel.reset(configuration, true);
    }
    if (myInfoComponent != null) {
      myInfoComponent.reset(configuration);
    }
    // Visibility is updated before validation; validateConfiguration also writes the selected
    // executable path into mySettings, not into the configuration argument.
    updateState();
    validateConfiguration();
  }

  /**
   * Shows only the panel for the selected load method and enables each file field only while its
   * check box is ticked.
   */
  final void updateState() {
    myCustomLoaderPanel.setVisible(myCustomLoaderRadioButton.isSelected());
    myPhpUnitPharPanel.setVisible(myPhpUnitPharRadioButton.isSelected());
    myConfigurationFileTextField.setEnabled(myUseConfigurationFileJBCheckBox.isSelected());
    myBootstrapFileTextField.setEnabled(myUseBootstrapFileJBCheckBox.isSelected());

    if (myVersionLabel != null) {
      // Always made visible here; apply caches a version only while the label is visible.
      myVersionLabel.setVisible(true);
    }

    if (myInfoComponent != null) {
      // The info component receives the configuration path only while its check box is ticked,
      // otherwise an empty string.
      String configPath = myUseConfigurationFileJBCheckBox.isSelected() ? myConfigurationFileTextField.getText() : "";
      myInfoComponent.updateConfigurations(configPath);
    }
  }

  @Override
  public Icon getIcon(int flags) {
    return getConfiguration().getFrameworkType().getIcon();
  }

  /**
   * Builds the whole widget tree. The main panel stacks the library section (panel5) above the
   * test runner section (panel1) and a vertical spacer. panel5 holds the radio row, the custom
   * loader row, the phar row with download link, the version panel and the warning row; panel1
   * holds the configuration file, bootstrap file, ParaTest rows and the info panel. Texts come
   * from PhpBundle and pass through loadButtonText or loadLabelText, which strip '&' mnemonic
   * markers.
   */
  private void setupUI() {
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 5, 5, 5), -1, -1));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
    panel1.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    myMainPanel.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    // The section title is looked up in PhpBundle by key when the form is built.
    panel1.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null, DynamicBundle.getBundle("messages/PhpBundle", PhpUnitConfigurableForm.class).getString("PhpUnitConfigurableForm.test.runner"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panel2, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, true));
    myConfigurationFileTextField = new TextFieldWithBrowseButton();
    panel2.add(myConfigurationFileTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, null, null));
    myUseConfigurationFileJBCheckBox = new JBCheckBox();
    loadButtonText(myUseConfigurationFileJBCheckBox, DynamicBundle.getBundle("messages/PhpBundle", PhpUnitConfigurableForm.class).getString("PhpUnitConfigurableForm.use.configuration.file"));
    panel2.add(myUseConfigurationFileJBCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, 0, 0, 0, null, null, null));
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panel3, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, true));
    myBootstrapFileTextField = new TextFieldWithBrowseButton();
    panel3.add(myBootstrapFileTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, null, null));
    myUseBootstrapFileJBCheckBox = new JBCheckBox();
    loadButtonText(myUseBootstrapFileJBCheckBox, DynamicBundle.getBundle("messages/PhpBundle", PhpUnitConfigurableForm.class).getString("PhpUnitConfigurableForm.use.bootstrap.file"));
    panel3.add(myUseBootstrapFileJBCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, 0, 0, 0, null, null, null));
    myInfoPanel = new JPanel();
    myInfoPanel.setLayout(new BorderLayout(0, 0));
    panel1.add(myInfoPanel, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, true));
    final JPanel panel4 = new JPanel();
    panel4.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panel4, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, true));
    myParaTestPathTextField = new TextFieldWithBrowseButton();
    panel4.add(myParaTestPathTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, null, null));
    // The constructor later adds the ParaTest validation label to this panel, and
    // validateConfiguration toggles its visibility.
    myParaTestValidationPanel = new JPanel();
    myParaTestValidationPanel.setLayout(new BorderLayout(0, 0));
    panel4.add(myParaTestValidationPanel, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final com.intellij.uiDesigner.core.Spacer spacer1 = new com.intellij.uiDesigner.core.Spacer();
    myParaTestValidationPanel.add(spacer1, BorderLayout.CENTER);
    JBLabel jBLabel1 = new JBLabel();
    loadLabelText(jBLabel1, DynamicBundle.getBundle("messages/PhpBundle", PhpUnitConfigurableForm.class).getString("PhpUnitConfigurableForm.default.paratest.binary"));
    panel4.add(jBLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final com.intellij.uiDesigner.core.Spacer spacer2 = new com.intellij.uiDesigner.core.Spacer();
    myMainPanel.add(spacer2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JPanel panel5 = new JPanel();
    panel5.setLayout(new GridLayoutManager(5, 1, new Insets(0, 0, 0, 0), -1, -1));
    panel5.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    myMainPanel.add(panel5, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    panel5.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null, DynamicBundle.getBundle("messages/PhpBundle", PhpUnitConfigurableForm.class).getString("PhpUnitConfigurableForm.phpunit.library"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    final JPanel panel6 = new JPanel();
    panel6.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
    panel5.add(panel6, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final com.intellij.uiDesigner.core.Spacer spacer3 = new com.intellij.uiDesigner.core.Spacer();
    panel6.add(spacer3, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
    myCustomLoaderRadioButton = new JBRadioButton();
    loadButtonText(myCustomLoaderRadioButton, DynamicBundle.getBundle("messages/PhpBundle", PhpUnitConfigurableForm.class).getString("PhpUnitConfigurableForm.use.custom.loader"));
    panel6.add(myCustomLoaderRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myPhpUnitPharRadioButton = new JBRadioButton();
    loadButtonText(myPhpUnitPharRadioButton, DynamicBundle.getBundle("messages/PhpBundle", PhpUnitConfigurableForm.class).getString("PhpUnitConfigurableForm.path.to.phpunit.phar"));
    panel6.add(myPhpUnitPharRadioButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    // Shown only while the custom loader radio button is selected; the version label adds its
    // reload toolbar at the east side of this panel.
    myCustomLoaderPanel = new JPanel();
    myCustomLoaderPanel.setLayout(new BorderLayout(0, 0));
    panel5.add(myCustomLoaderPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JPanel panel7 = new JPanel();
    panel7.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    myCustomLoaderPanel.add(panel7, BorderLayout.CENTER);
    JBLabel jBLabel2 = new JBLabel();
    loadLabelText(jBLabel2, DynamicBundle.getBundle("messages/PhpBundle", PhpUnitConfigurableForm.class).getString("PhpUnitConfigurableForm.path.to.script"));
    panel7.add(jBLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myCustomLoaderPathTextField = new TextFieldWithBrowseButton();
    panel7.add(myCustomLoaderPathTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, null, null));
    myPhpUnitPharPanel = new JPanel();
    myPhpUnitPharPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
    panel5.add(myPhpUnitPharPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    // The phar path row; the version label adds its reload toolbar at the east side of this panel,
    // next to the label and field in the center.
    myPhpUnitPharPathPanel = new JPanel();
    myPhpUnitPharPathPanel.setLayout(new BorderLayout(0, 0));
    myPhpUnitPharPanel.add(myPhpUnitPharPathPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JPanel panel8 = new JPanel();
    panel8.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    myPhpUnitPharPathPanel.add(panel8, BorderLayout.CENTER);
    JBLabel jBLabel3 = new JBLabel();
    loadLabelText(jBLabel3, DynamicBundle.getBundle("messages/PhpBundle", PhpUnitConfigurableForm.class).getString("PhpUnitConfigurableForm.path.to.phpunit.phar"));
    panel8.add(jBLabel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myPhpUnitPharPathTextField = new TextFieldWithBrowseButton();
    panel8.add(myPhpUnitPharPathTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, null, null));
    final JPanel panel9 = new JPanel();
    panel9.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    myPhpUnitPharPanel.add(panel9, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    myDownloadPharHyperlinkLabel = new HyperlinkLabel();
    panel9.add(myDownloadPharHyperlinkLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    // Holds only a spacer here; the constructor adds the version label when detection is
    // supported.
    myVersionPanel = new JPanel();
    myVersionPanel.setLayout(new BorderLayout(0, 0));
    panel5.add(myVersionPanel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final com.intellij.uiDesigner.core.Spacer spacer4 = new com.intellij.uiDesigner.core.Spacer();
    myVersionPanel.add(spacer4, BorderLayout.CENTER);
    final JPanel panel10 = new JPanel();
    panel10.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    panel5.add(panel10, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    // Hidden or shown by setPhpUnitWarning according to the result of validateConfiguration.
    myWarningLabel = new HyperlinkLabel();
    panel10.add(myWarningLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final com.intellij.uiDesigner.core.Spacer spacer5 = new com.intellij.uiDesigner.core.Spacer();
    panel10.add(spacer5, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
    // Makes the two load-method radio buttons mutually exclusive; neither is selected until the
    // constructor selects one.
    ButtonGroup buttonGroup;
    buttonGroup = new ButtonGroup();
    buttonGroup.add(myCustomLoaderRadioButton);
    buttonGroup.add(myPhpUnitPharRadioButton);
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    // Returns the same root panel as createComponent, but without attaching any browse listeners.
    return myMainPanel;
  }

  /**
   * The first '&' followed by any other character marks the mnemonic and is dropped, "&&" yields a
   * literal '&', and a trailing '&' is dropped. Example: "Path to &script" becomes "Path to
   * script" with mnemonic 's' at index 8; "A&&B" becomes "A&B" with no mnemonic.
   */
  private void loadLabelText(final JLabel component, String text) {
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

  /**
   * Same parsing as loadLabelText, but sets the button mnemonic. Example: "Use &custom loader"
   * becomes "Use custom loader" with mnemonic 'c' at index 4.
   */
  private void loadButtonText(final AbstractButton component, String text) {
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
      component.setMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  /**
   * Inner, non-static class, so it reads the outer form's fields, project and settings directly.
   * It shows the detected PHPUnit version, adds a reload action to both executable rows, runs
   * detection off the UI thread, and keeps the per-project version cache in step on reset and
   * apply.
   */
  public class PhpUnitVersionLabel extends JPanel implements Disposable {
    private final PhpTestFrameworkVersionLabel myVersionLabel;
    private final @NotNull Alarm myReloadAlarm;

    public PhpUnitVersionLabel() {
      setLayout(new BorderLayout());
      myVersionLabel = new PhpTestFrameworkVersionLabel("PHPUnit");
      add(myVersionLabel);

      // A pooled-thread alarm keeps reloadVersion, which calls the version detector, off the UI
      // thread; label updates go back through invokeAndWaitIfNeeded.
      myReloadAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD);

      // The reload action calls reloadVersion; the supplier reports whether no scheduled detection
      // is pending.
      AnAction reloadAction = PhpUiUtil.createReloadAction(this::reloadVersion, () -> myReloadAlarm.isEmpty());

      // The same action instance is placed in both rows, and updateState shows only the row for
      // the selected load method.
      myCustomLoaderPanel.add(PhpUiUtil.createHorizontalActionsToolbar("PhpUnitToolbar", reloadAction), BorderLayout.EAST);
      myPhpUnitPharPathPanel.add(PhpUiUtil.createHorizontalActionsToolbar("PhpUnitToolbar", reloadAction), BorderLayout.EAST);

      // Registered on the form's shared list, so choosing a new loader or phar file through the
      // browse dialog reschedules detection; onFileUpdated does nothing.
      myExecutionPathChangeListeners.add(new PhpTestFrameworkBaseConfigurableForm.PhpFilePathUpdateListener() {
        @Override
        public void onFileChosen(final @NotNull String path) {
          scheduleInfoComputation();
        }

        @Override
        public void onFileUpdated(@NotNull String path) {

        }
      });
    }

    public @Nullable String getVersion() {
      return myVersionLabel.getVersion();
    }

    public void setVersion(@Nullable String version) {
      myVersionLabel.setVersion(version);
    }

    /**
     * Debounces detection: each call cancels any pending request and queues a new one 200 ms
     * later, so a burst of calls leads to a single run. After dispose it returns early because the
     * alarm is already disposed.
     */
    public void scheduleInfoComputation() {
      if (myDisposed) {
        return;
      }
      myReloadAlarm.cancelAllRequests();
      myReloadAlarm.addRequest(this::reloadVersion, 200);
    }

    @NotNull
    private ResultMessage reloadVersion() {
      if (!TrustedProjects.isProjectTrusted(myProject)) {
        return new ResultMessage(PhpBundle.message("php.test.framework.untrusted.reload", "PHPUnit"), MessageType.WARNING);
      }
      PhpInterpreter interpreter;
      boolean tryAnotherLocal = false;
      S settings = getConfiguration();
      if (settings instanceof PhpSdkDependentConfiguration) {
        String interpreterId = ((PhpSdkDependentConfiguration)settings).getInterpreterId();
        interpreter = PhpInterpretersManagerImpl.getInstance(myProject).findInterpreterById(interpreterId);
      }
      else {
        interpreter = PhpProjectConfigurationFacade.getInstance(myProject).getInterpreter();
        if (interpreter == null || interpreter.isRemote()) {
          interpreter = ContainerUtil.find(PhpInterpretersManagerImpl.getInstance(myProject).getInterpreters(),
                                           phpInterpreter -> !phpInterpreter.isRemote());
          // Set whenever the fallback search ran, including when the project had no interpreter at
          // all, and whether or not a local interpreter was found.
          tryAnotherLocal = true;
        }
      }

      // With no interpreter found the label is left unchanged and only the error message is
      // returned.
      if (interpreter == null) {
        String message = PhpBundle.message("php.test.framework.configuration.ui.select.interpreter", "PHPUnit");
        return new ResultMessage(message, MessageType.ERROR);
      }

      String version = null;
      String toolName = PhpUnitFrameworkType.getInstance().getDisplayName();
      ResultMessage result;

      try {
        // getExecutable decides which path is probed, based on the selected load method.
        version = PhpUnitVersionDetector.getInstance().getVersion(myProject, interpreter, getExecutable()).getVersion();
        String message = PhpBundle.message("php.test.framework.configuration.updated.version", toolName);
        result = new ResultMessage(message, MessageType.INFO);
      }
      catch (ExecutionException e) {
        // The exception text is preferred; the generic can-not-update message is used only when
        // the exception has no message.
        String message = StringUtil.notNullize(e.getMessage(),
                                               PhpBundle.message("php.test.framework.configuration.can.not.update", toolName));
        result = new ResultMessage(message, MessageType.ERROR);

        LOG.warn(e);
      }
      // Example: detection throws while the fallback search was used, so the label shows the
      // default-interpreter-is-not-local message; detection throws without the fallback, so the
      // label is cleared with null.
      String vesionText = version != null ? version
                                          : tryAnotherLocal ? PhpBundle.message("php.test.framework.default.interpreter.is.not.local",
                                                                                toolName)
                                                            : null;

      resetVersion(vesionText);
      return result;
    }

    private void resetVersion(final @Nullable String version) {
      // Blocks the pooled thread until the label is updated on the UI thread, so the returned
      // result never precedes the label change.
      UIUtil.invokeAndWaitIfNeeded(() -> myVersionLabel.setVersion(version));
    }

    /**
     * For the phar method the phar field text is returned as typed. For the custom loader an empty
     * path is returned unchanged; otherwise, for example, "/app/vendor/autoload.php" becomes
     * "/app/vendor/phpunit/phpunit/phpunit".
     */
    private @NotNull String getExecutable() {
      if (myPhpUnitPharRadioButton.isSelected()) {
        return myPhpUnitPharPathTextField.getText();
      }
      else {
        final String customLoaderPath = myCustomLoaderPathTextField.getText();
        if (StringUtil.isEmpty(customLoaderPath)) {
          return customLoaderPath;
        }
        // the loader is expected inside the vendor directory, next to phpunit/phpunit/phpunit
        String vendorDirectory = PathUtil.getParentPath(customLoaderPath);
        // Joins with a backslash only when the parent path looks like an absolute Windows path, so
        // the result keeps the style of the typed path.
        String separator = FileUtil.isWindowsAbsolutePath(vendorDirectory) ? "\\" : "/";

        return StringUtil.join(new String[]{vendorDirectory, "phpunit", "phpunit", "phpunit"}, separator);
      }
    }

    /**
     * Modified when the cached version for this configuration differs from what the label
     * currently shows, including one being null and the other not.
     */
    protected boolean isModified(@NotNull PhpUnitSettings configuration) {
      String cache = PhpTestFrameworkVersionCache.getCache(myProject, configuration);
      return !StringUtil.equals(cache, myVersionLabel.getVersion());
    }

    protected void apply(@NotNull PhpUnitSettings configuration) {
      // A hidden label stores null in the cache instead of its text.
      PhpTestFrameworkVersionCache.setCache(myProject, configuration, myVersionLabel.isVisible() ? myVersionLabel.getVersion() : null);
    }

    /**
     * Starts detection only when nothing is cached, the caller asks for an update and the
     * application is not in unit test mode; otherwise shows the cached value, which may be null.
     * The constructor passes false and the form's reset passes true.
     */
    protected void reset(@NotNull PhpUnitSettings configuration, boolean needUpdateVersion) {
      String cache = PhpTestFrameworkVersionCache.getCache(myProject, configuration);
      if (cache == null && needUpdateVersion && !ApplicationManager.getApplication().isUnitTestMode()) {
        UIUtil.invokeLaterIfNeeded(() -> scheduleInfoComputation());
      }
      else {
        resetVersion(cache);
      }
    }

    /**
     * Set by dispose and checked by scheduleInfoComputation, so nothing is queued on the disposed
     * alarm.
     */
    private boolean myDisposed = false;
    @Override
    public void dispose() {
      myDisposed = true;
      Disposer.dispose(myReloadAlarm);
      myExecutionPathChangeListeners.clear();
    }
  }
}
