/*
 * Provides a Swing form for checking a PHP web server's debugger setup in one of four ways: pasted
 * phpinfo output, a local server, a deployment server, or a downloaded validation script. The four
 * radio buttons drive radioSelected, which shows the fields for the chosen mode and puts that
 * mode's starting message into the information panel. doValidateAction first saves the form into
 * the project's validation cache, then runs the matching validator and lists its messages, sorted
 * by weight. reset loads the cached values back, so a later form starts from the last saved choice
 * and paths. disposeUI must run when the form is closed, so queued panel updates stop and
 * listeners are detached.
 */
package com.jetbrains.php.debug.validation;

import com.intellij.DynamicBundle;
import com.intellij.icons.AllIcons;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.TextComponentAccessors;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.fields.ExtendableTextComponent;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.execution.ParametersListUtil;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpDeploymentAwareUtil;
import com.jetbrains.php.config.PhpInfoValidationMessage;
import com.jetbrains.php.debug.statistics.PhpDebugValidationLogger;
import com.jetbrains.php.debug.validation.deploymentAware.PhpRemoteWebServerValidationForm;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.ui.PhpInfoLabelPanel;
import com.jetbrains.plugins.webDeployment.PublishUtils;
import com.jetbrains.plugins.webDeployment.WDBundle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.border.Border;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpWebServerValidationForm extends JPanel {
  /**
   * Starting text of the URL field; reset replaces it whenever the cache holds a saved web path.
   */
  private static final String DEFAULT_HOST = "http://127.0.0.1/";

  private JPanel myMainPanel;
  private JRadioButton myLocalWebServerRadio;
  private JRadioButton myRemoteWebServerRadio;

  private TextFieldWithHistoryWithBrowseButton myPathToValidationScriptDir;

  private TextFieldWithBrowseButton myValidationScriptUrl;
  private JPanel myWarningContainer;
  private JLabel myWebPathLabel;
  private JLabel myDeploymentLabel;
  private JLabel myPathToScriptLabel;
  private JPanel myWebServerPanel;
  private JBRadioButton myPhpInfoWebServerRadio;
  private JLabel myPhpInfoOutputLabel;
  private JBScrollPane myPhpIniPane;
  private JTextArea myPhpInfoTextArea;
  private JRadioButton myValidationScriptRadio;
  private RawCommandLineEditor myCopyCommandEditor;
  private JPanel myDownloadScriptPanel;
  private JPanel myWarningPanel;


  /**
   * Stays null when the deployment plugin is disabled; every use below checks for null, and that
   * case also makes the remote radio invisible.
   */
  @Nullable
  private PhpRemoteWebServerValidationForm myRemoteWebServerForm = null;
  /**
   * Kept in a field so disposeUI can detach the same instance from all four radios.
   */
  private ActionListener myRadioButtonListener;
  private final Project myProject;

  /**
   * Messages currently shown in the information panel. resetWarnings and doValidateAction clear
   * and refill this list, and updateWarningPanel copies it into myWarningPanel.
   */
  private final List<PhpInfoLabelPanel> myWarningLabels;
  /**
   * One shared starting label per mode, built once per class load. resetWarnings picks one of them
   * according to the selected radio.
   */
  private static final PhpInfoLabelPanel LOCAL_INITIAL_LABEL;

  static {
    // The local mode's message is an error-type entry that explains how the check will run.
    String info = PhpBundle.message("validation.script.will.be.created.locally.and.the.result.will.be.fetched.by.http.request");
    PhpInfoValidationMessage message = PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.configure.local"),
                                                                      info);
    LOCAL_INITIAL_LABEL = PhpInfoLabelPanel.create(message);
  }

  private static final PhpInfoLabelPanel REMOTE_INITIAL_LABEL;

  static {
    // HtmlBuilder joins the two explanatory sentences with a line break between them, so they form
    // one multi-line description.
    HtmlBuilder info = new HtmlBuilder();
    info.append(PhpBundle.message("validation.script.will.be.created.locally.and.deployed.to.the.remote.server")).br();
    info.append(PhpBundle.message("the.result.of.validation.will.be.fetched.by.http.request")).br();

    PhpInfoValidationMessage message = PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.configure.remote"),
                                                                      info.toString());
    REMOTE_INITIAL_LABEL = PhpInfoLabelPanel.create(message);
  }

  private static final PhpInfoLabelPanel PHP_INFO_INITIAL_LABEL;

  static {
    PhpInfoValidationMessage message = PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.configure.phpinfo"),
                                                                      PhpBundle.message(
                                                                        "php.web.server.validation.configure.phpinfo.desc"));
    PHP_INFO_INITIAL_LABEL = PhpInfoLabelPanel.create(message);
  }

  private static final PhpInfoLabelPanel VALIDATION_SCRIPT_INITIAL_LABEL;

  static {
    PhpInfoValidationMessage message = PhpInfoValidationMessage.error(PhpBundle.message(
                                                                        "php.web.server.validation.configure.validation.script"),
                                                                      null);
    VALIDATION_SCRIPT_INITIAL_LABEL = PhpInfoLabelPanel.create(message);
  }

  /**
   * Set by disposeUI. updateWarningPanel checks it so that no rebuild happens once the form is
   * torn down.
   */
  private boolean myDisposed = false;

  public PhpWebServerValidationForm(@NotNull final Project project, @NotNull Disposable parent) {
    super(new BorderLayout());
    // setupUI creates every component field, so it must run before any line below touches them.
    setupUI();

    // The list must exist before createWarningPanel, because createWarningPanel can call
    // resetWarnings, which fills this list.
    myWarningLabels = new ArrayList<>();

    myProject = project;
    add(myMainPanel, BorderLayout.CENTER);

    // Runs while the remote form is still null and no radio is selected, so it always shows the
    // phpinfo starting label at this point.
    createWarningPanel();
    myRadioButtonListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        radioSelected();
      }
    };
    myLocalWebServerRadio.addActionListener(myRadioButtonListener);
    myRemoteWebServerRadio.addActionListener(myRadioButtonListener);
    myPhpInfoWebServerRadio.addActionListener(myRadioButtonListener);
    myValidationScriptRadio.addActionListener(myRadioButtonListener);

    // The path field accepts exactly one folder; the same descriptor drives both the browse dialog
    // and the typed-path completion.
    FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor()
      .withTitle(PhpBundle.message("php.web.server.validation.chose.path.to.script"))
      .withDescription(PhpBundle.message("php.web.server.validation.chose.path.to.script.description"));
    final TextFieldWithHistory textFieldComponent = myPathToValidationScriptDir.getChildComponent();

    myPathToValidationScriptDir
      .addActionListener(new ComponentWithBrowseButton.BrowseFolderActionListener<TextFieldWithHistory>(myPathToValidationScriptDir,
                                                                                                        project, descriptor,
                                                                                                        TextComponentAccessors
                                                                                                          .TEXT_FIELD_WITH_HISTORY_WHOLE_TEXT) {
        @Override
        protected void onFileChosen(@NotNull VirtualFile chosenFile) {
          // super stores the chosen path in the field first, so the history entry added next holds
          // the new path.
          super.onFileChosen(chosenFile);
          textFieldComponent.addCurrentTextToHistory();
        }
      });
    // Completion is tied to the parent disposable, so it is removed when the parent is disposed.
    FileChooserFactory.getInstance().installFileCompletion(textFieldComponent.getTextEditor(), descriptor, true, parent);

    // The project base directory is only the first default; reset below overwrites it when the
    // cache holds a saved path.
    final VirtualFile baseDir = project.getBaseDir();
    if (baseDir != null) {
      textFieldComponent.setText(FileUtil.toSystemDependentName(baseDir.getPath()));
    }
    textFieldComponent.addCurrentTextToHistory();
    // Ties the path field's lifetime to the parent, so disposing the dialog also disposes the
    // field.
    Disposer.register(parent, myPathToValidationScriptDir);

    // Without the deployment plugin, remote validation is unavailable: its radio is hidden and no
    // remote form is built.
    if (!PhpDeploymentAwareUtil.isDeploymentPluginEnabled()) {
      myRemoteWebServerRadio.setVisible(false);
    }
    else {
      // The remote form places its own controls into myWebServerPanel and shows or hides together
      // with myDeploymentLabel.
      myRemoteWebServerForm = new PhpRemoteWebServerValidationForm(myProject, myWebServerPanel, myDeploymentLabel);
    }

    myPathToScriptLabel.setLabelFor(myPathToValidationScriptDir);
    myWebPathLabel.setLabelFor(myValidationScriptUrl);

    myValidationScriptUrl.setText(DEFAULT_HOST);
    // The browse button opens the typed URL in a browser, but only when PublishUtils.validateUrl
    // returns null for it. In validation-script mode the script's file name is appended to the
    // URL.
    myValidationScriptUrl.addActionListener(e -> {
      final String url = myValidationScriptUrl.getText();
      if (PublishUtils.validateUrl(url) == null) {
        BrowserUtil.browse(url + (myValidationScriptRadio.isSelected() ? "/phpstorm_index.php" : ""));
      }
    });

    myValidationScriptUrl.getButton().setText(WDBundle.message("server.form.browse"));
    // The phpinfo mode is the default; reset may replace it with the remote mode if that was
    // saved.
    myPhpInfoWebServerRadio.setSelected(true);

    // Adds an inline copy icon to the command field; clicking it puts the field's whole text on
    // the system clipboard.
    myCopyCommandEditor.getEditorField().addExtension(
      ExtendableTextComponent.Extension.create(AllIcons.General.InlineCopy, AllIcons.General.InlineCopyHover,
                                               PhpBundle.message("action.copy.to.clipboard.text"),
                                               () -> {Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(myCopyCommandEditor.getText()), null);})
    );

    // reset changes the radio selection with setSelected, which fires no action event, so
    // radioSelected is called explicitly to match visibility and messages to the restored mode.
    reset();
    radioSelected();
  }

  /**
   * setSelected does not fire the radio's ActionListener, so radioSelected is called by hand to
   * show the URL field and the local starting message.
   */
  public void setLocalUrl(@NotNull String url) {
    myValidationScriptUrl.setText(url);
    myLocalWebServerRadio.setSelected(true);
    radioSelected();
  }

  private void createUIComponents() {
    // The command editor splits and joins its text with the colon line parser and joiner.
    myCopyCommandEditor = new RawCommandLineEditor(ParametersListUtil.COLON_LINE_PARSER,
                                                   ParametersListUtil.COLON_LINE_JOINER);
    myCopyCommandEditor.setAlignmentX(0);
    // Uses the web icon for both the normal and the hover state, so the button's icon does not
    // change on hover.
    myValidationScriptUrl = new TextFieldWithBrowseButton.NoPathCompletion() {
      @Override
      protected @NotNull Icon getDefaultIcon() {
        return AllIcons.Toolwindows.WebToolWindow;
      }

      @Override
      protected @NotNull Icon getHoveredIcon() {
        return AllIcons.Toolwindows.WebToolWindow;
      }
    };
  }

  /**
   * Sets which rows are visible for the current mode, in two passes. Local shows the URL and path
   * rows. Remote shows only the path row, plus the deployment controls when the remote form
   * exists. Phpinfo shows only the paste area. The validation-script block then overrides the
   * first pass.
   */
  private void radioSelected() {
    boolean isLocal = myLocalWebServerRadio.isSelected();
    boolean isPhpInfo = myPhpInfoWebServerRadio.isSelected();

    myWebPathLabel.setVisible(isLocal);
    myValidationScriptUrl.setVisible(isLocal);
    myPhpInfoOutputLabel.setVisible(isPhpInfo);
    myPhpIniPane.setVisible(isPhpInfo);
    myPathToScriptLabel.setVisible(!isPhpInfo);
    myPathToValidationScriptDir.setVisible(!isPhpInfo);
    myDownloadScriptPanel.setVisible(false);

    boolean isValidationInstructionRadio = myValidationScriptRadio.isSelected();
    // In validation-script mode, the download command and the URL are shown, while the path row
    // and the phpinfo area are hidden, even though the first pass had hidden the URL because the
    // local radio is off.
    if (isValidationInstructionRadio) {
      myPhpInfoOutputLabel.setVisible(false);
      myPhpIniPane.setVisible(false);

      myPathToScriptLabel.setVisible(false);
      myPathToValidationScriptDir.setVisible(false);
      myDownloadScriptPanel.setVisible(true);

      myValidationScriptUrl.setVisible(true);
      myWebPathLabel.setVisible(true);
    }

    // The deployment label and the remote form appear only in remote mode and only when the form
    // was built.
    boolean isDeployment = myRemoteWebServerForm != null && myRemoteWebServerRadio.isSelected();
    myDeploymentLabel.setVisible(isDeployment);
    if (myRemoteWebServerForm != null) {
      myRemoteWebServerForm.setVisible(isDeployment);
    }
    // Switching modes drops any earlier validation results and shows the new mode's starting
    // label.
    resetWarnings();
  }

  /**
   * Builds the scrollable information panel inside myWarningContainer, with a titled border and
   * padding. The messages are stacked from the top.
   */
  protected void createWarningPanel() {
    VerticalFlowLayout layout = new VerticalFlowLayout(VerticalFlowLayout.TOP);
    myWarningPanel = new JPanel(layout);
    Border titledBorder = IdeBorderFactory.createTitledBorder(PhpBundle.message("information"), false);
    Border emptyBorder = JBUI.Borders.empty(0, 5, 10, 10);
    Border border = BorderFactory.createCompoundBorder(titledBorder, emptyBorder);
    // In the constructor the remote form is still null here, so this branch always runs during
    // construction.
    if (myRemoteWebServerForm == null || !myRemoteWebServerForm.isValid()) {
      resetWarnings();
    }

    JBScrollPane comp = new JBScrollPane(myWarningPanel);
    comp.setBorder(border);
    // A BorderLayout holds one component per region, so the scroll pane replaces the spacer that
    // setupUI placed in the center.
    myWarningContainer.add(comp, BorderLayout.CENTER);
    // JBUI.size scales the 530 by 170 preferred size for the current screen scale.
    myWarningContainer.setPreferredSize(JBUI.size(530, 170));
  }

  /**
   * Saves the form to the cache first, then validates. The phpinfo mode parses the pasted text.
   * Every other mode needs the path field to resolve to a directory and passes it to the validator
   * for the current mode. Finally it logs the mode and the number of error messages.
   */
  public void doValidateAction() {
    apply();

    List<PhpInfoValidationMessage> validate = new ArrayList<>();
    if (!myPhpInfoWebServerRadio.isSelected()) {
      VirtualFile directory = PhpRunUtil.findDirectory(myPathToValidationScriptDir.getChildComponent().getText());
      // When the path does not resolve to a directory, a single failure message is shown and the
      // method returns before the logging step, so nothing is logged.
      if (directory == null) {
        myWarningLabels.clear();

        PhpInfoValidationMessage message =
          PhpInfoValidationMessage.failed(PhpBundle.message("php.web.server.validation.invalid.path.to.script"), null);
        myWarningLabels.add(PhpInfoLabelPanel.create(message));
        updateWarningPanel();
        return;
      }

      PhpWebServerValidator validator = createWebServerValidator();
      try {
        // myWarningContainer is passed to the validator together with the directory.
        validate = validator.validate(directory, myWarningContainer);
        // Messages are sorted by ascending type weight. List.sort is stable, so messages of equal
        // weight keep the validator's order.
        validate.sort(Comparator.comparingInt(o -> o.getType().getWeight()));
        myWarningLabels.clear();
        for (PhpInfoValidationMessage info : validate) {
          myWarningLabels.add(PhpInfoLabelPanel.create(info));
        }
        updateWarningPanel();
      }
      catch (ProcessCanceledException e) {
        resetWarnings();
      }
    }
    else {
      PhpInfoValidator validator = new PhpInfoValidator(myProject);
      validate = validator.validate(myPhpInfoTextArea.getText());
      validate.sort(Comparator.comparingInt(o -> o.getType().getWeight()));
      myWarningLabels.clear();
      for (PhpInfoValidationMessage info : validate) {
        myWarningLabels.add(PhpInfoLabelPanel.create(info));
      }
      updateWarningPanel();
    }

    // The mode is chosen in a fixed order: script, then local, then remote, and phpinfo otherwise.
    // The count is the number of messages whose type equals ERROR.
    PhpDebugValidationLogger.logValidationEvent(myValidationScriptRadio.isSelected()
                                                ? PhpDebugValidationLogger.ValidationType.SCRIPT
                                                : myLocalWebServerRadio.isSelected()
                                                  ? PhpDebugValidationLogger.ValidationType.LOCAL
                                                  : myRemoteWebServerRadio.isSelected()
                                                    ? PhpDebugValidationLogger.ValidationType.REMOTE
                                                    : PhpDebugValidationLogger.ValidationType.PHPINFO,
                                                ContainerUtil.filter(validate,
                                                                     message -> message
                                                                       .getType()
                                                                       .equals(PhpInfoValidationMessage.MessageType.ERROR))
                                                  .size());
  }

  private PhpWebServerValidator createWebServerValidator() {
    // The validation-script choice always uses the script validator, whether or not the remote
    // form exists.
    if (myValidationScriptRadio.isSelected()) {
      return new PhpValidationScriptValidator(myProject, myValidationScriptUrl.getText());
    }

    // The local validator is the fallback whenever the remote form was never built, which happens
    // when the deployment plugin is disabled. In that case the remote choice also ends up here
    // with the URL field's text.
    if (myLocalWebServerRadio.isSelected() || myRemoteWebServerForm == null) {
      return new PhpLocalWebServerValidator(myProject, myValidationScriptUrl.getText());
    }
    // Remote mode with a built form: the remote form creates the validator and receives the main
    // panel.
    return myRemoteWebServerForm.createWebServerValidator(myProject, myMainPanel);
  }

  /**
   * Replaces all shown messages with the single starting label for the selected mode. When no
   * radio is selected, the else branch shows the phpinfo label.
   */
  private void resetWarnings() {
    myWarningLabels.clear();
    if (myLocalWebServerRadio.isSelected()) {
      myWarningLabels.add(LOCAL_INITIAL_LABEL);
    }
    else if (myRemoteWebServerRadio.isSelected()) {
      myWarningLabels.add(REMOTE_INITIAL_LABEL);
    }
    else if (myValidationScriptRadio.isSelected()) {
      myWarningLabels.add(VALIDATION_SCRIPT_INITIAL_LABEL);
    }
    else {
      myWarningLabels.add(PHP_INFO_INITIAL_LABEL);
    }
    updateWarningPanel();
  }

  /**
   * Rebuilds myWarningPanel from myWarningLabels on the event dispatch thread. A caller on another
   * thread waits until the rebuild has finished.
   */
  private void updateWarningPanel() {
    UIUtil.invokeAndWaitIfNeeded((Runnable)() -> {
      // Once disposeUI has run, the rebuild is skipped, including a rebuild that was queued before
      // disposal.
      if (myDisposed) {
        return;
      }
      // All children are removed first, so repeated calls never stack duplicate labels.
      myWarningPanel.removeAll();
      for (PhpInfoLabelPanel label : myWarningLabels) {
        myWarningPanel.add(label);
      }
      // Refreshes the panel after its children were replaced.
      myWarningPanel.updateUI();
    });
  }

  protected void disposeUI() {
    // The flag is set first, so any updateWarningPanel that runs afterwards does nothing.
    myDisposed = true;
    myLocalWebServerRadio.removeActionListener(myRadioButtonListener);
    myRemoteWebServerRadio.removeActionListener(myRadioButtonListener);
    myPhpInfoWebServerRadio.removeActionListener(myRadioButtonListener);
    myValidationScriptRadio.removeActionListener(myRadioButtonListener);
    // Cleared once it has been removed from all four radios.
    myRadioButtonListener = null;
    if (myRemoteWebServerForm != null) {
      myRemoteWebServerForm.disposeUI();
    }
  }

  /**
   * Writes the form's values into the project cache. Nothing is stored when getState returns null.
   * The type is REMOTE only when the remote radio is selected; the local, phpinfo and script modes
   * are all stored as LOCAL.
   */
  private void apply() {
    PhpWebServerValidationCache.State state = PhpWebServerValidationCache.getInstance(myProject).getState();
    if (state != null) {
      state.setType(myRemoteWebServerRadio.isSelected()
                    ? PhpWebServerValidationCache.PhpWebServerValidationType.REMOTE
                    : PhpWebServerValidationCache.PhpWebServerValidationType.LOCAL);
      // notNullize turns a null field text into an empty string before storing it.
      state.setPathToValidationScript(StringUtil.notNullize(myPathToValidationScriptDir.getText()));
      state.setWebPathToValidationScript(StringUtil.notNullize(myValidationScriptUrl.getText()));
      if (myRemoteWebServerForm != null) {
        myRemoteWebServerForm.apply(state);
      }
    }
  }

  /**
   * Loads the cached state into the fields. A null path or URL in the cache leaves the current
   * default text in place.
   */
  private void reset() {
    PhpWebServerValidationCache.State state = PhpWebServerValidationCache.getInstance(myProject).getState();
    if (state != null) {
      String pathToScript = state.getPathToValidationScript();
      if (pathToScript != null) {
        myPathToValidationScriptDir.getChildComponent().setText(pathToScript);
      }

      String webPath = state.getWebPathToValidationScript();
      if (webPath != null) {
        myValidationScriptUrl.setText(webPath);
      }

      boolean deploymentAwareAvailable = PhpDeploymentAwareUtil.isDeploymentPluginEnabled();
      // A stored REMOTE selects the remote radio only while the deployment plugin is enabled. Any
      // other stored type, including LOCAL, selects the phpinfo radio. For example, a form saved
      // in local mode reopens in phpinfo mode.
      if (deploymentAwareAvailable && state.getType() == PhpWebServerValidationCache.PhpWebServerValidationType.REMOTE) {
        // Holds because the constructor builds the remote form whenever the plugin is enabled, and
        // it does so before calling reset.
        assert myRemoteWebServerForm != null;
        myRemoteWebServerRadio.setSelected(true);
      }
      else {
        myPhpInfoWebServerRadio.setSelected(true);
      }

      if (deploymentAwareAvailable && myRemoteWebServerForm != null) {
        // Passes the same cached state to the remote form so it can restore its own fields.
        myRemoteWebServerForm.reset(myProject, state);
      }
    }
  }

  // The following code block was generated automatically by IntelliJ IDEA GUI Designer.
  private void setupUI() {
    // Must run first: it creates the command editor and the URL field, which are added to panels
    // below.
    createUIComponents();
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new BorderLayout(0, 0));
    final JPanel panel1 = new JPanel();
    // The outer grid has four rows: the radio row in row 0, the field grid in row 2 and the
    // phpinfo paste area in row 3. Row 1 receives no component.
    panel1.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel.add(panel1, BorderLayout.NORTH);
    final JPanel panel2 = new JPanel();
    // The radio row has five columns: phpinfo in column 0, local in 1, remote in 2, script in 3,
    // and a growing spacer in 4 that pushes the buttons left.
    panel2.setLayout(new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                           GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    myLocalWebServerRadio = new JRadioButton();
    loadButtonText(myLocalWebServerRadio, DynamicBundle
      .getBundle("messages/PhpBundle", PhpWebServerValidationForm.class)
      .getString("php.web.server.validation.local.web.server.radio"));
    panel2.add(myLocalWebServerRadio, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                          GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                          GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
    myRemoteWebServerRadio = new JRadioButton();
    loadButtonText(myRemoteWebServerRadio, DynamicBundle
      .getBundle("messages/PhpBundle", PhpWebServerValidationForm.class)
      .getString("php.web.server.validation.remote.web.server.radio"));
    panel2.add(myRemoteWebServerRadio, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                           GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                           GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
    myPhpInfoWebServerRadio = new JBRadioButton();
    loadButtonText(myPhpInfoWebServerRadio, DynamicBundle
      .getBundle("messages/PhpBundle", PhpWebServerValidationForm.class).getString("output.phpinfo.title"));
    panel2.add(myPhpInfoWebServerRadio, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                            GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
    myValidationScriptRadio = new JRadioButton();
    loadButtonText(myValidationScriptRadio, DynamicBundle
      .getBundle("messages/PhpBundle", PhpWebServerValidationForm.class)
      .getString("php.web.server.validation.validation.script"));
    panel2.add(myValidationScriptRadio, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                            GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
    final com.intellij.uiDesigner.core.Spacer spacer1 = new com.intellij.uiDesigner.core.Spacer();
    panel2.add(spacer1, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
    final JPanel panel3 = new JPanel();
    // A five-row, two-column grid with three pixels between rows: path in row 0, the download
    // panel across both columns in row 1, URL in row 2, deployment in row 3, and the phpinfo label
    // in row 4.
    panel3.setLayout(new GridLayoutManager(5, 2, new Insets(10, 0, 0, 0), -1, 3, false, false));
    panel1.add(panel3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                           GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    myPathToValidationScriptDir = new TextFieldWithHistoryWithBrowseButton();
    panel3.add(myPathToValidationScriptDir, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, null, null));
    myPathToScriptLabel = new JLabel();
    loadLabelText(myPathToScriptLabel, DynamicBundle.getBundle("messages/PhpBundle", PhpWebServerValidationForm.class)
      .getString("php.web.server.validation.local.path.to.script"));
    myPathToScriptLabel.setToolTipText(DynamicBundle
                                         .getBundle("messages/PhpBundle", PhpWebServerValidationForm.class)
                                         .getString("php.web.server.validation.local.path.to.script.tooltip"));
    panel3.add(myPathToScriptLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myWebPathLabel = new JLabel();
    loadLabelText(myWebPathLabel, DynamicBundle.getBundle("messages/PhpBundle", PhpWebServerValidationForm.class)
      .getString("php.web.server.validation.url.to.validation.script"));
    myWebPathLabel.setToolTipText(
      DynamicBundle.getBundle("messages/PhpBundle", PhpWebServerValidationForm.class)
        .getString("php.web.server.validation.url.to.validation.script.tooltip"));
    panel3.add(myWebPathLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                   GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myDeploymentLabel = new JLabel();
    loadLabelText(myDeploymentLabel, DynamicBundle.getBundle("messages/PhpBundle", PhpWebServerValidationForm.class)
      .getString("php.web.server.validation.deployment.server"));
    myDeploymentLabel.setToolTipText(
      DynamicBundle.getBundle("messages/PhpBundle", PhpWebServerValidationForm.class)
        .getString("php.web.server.validation.deployment.server.tooltip"));
    panel3.add(myDeploymentLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                      GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    // An empty one-cell host that the remote form fills with its own controls.
    myWebServerPanel = new JPanel();
    myWebServerPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel3.add(myWebServerPanel, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                     GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                     GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    myPhpInfoOutputLabel = new JLabel();
    loadLabelText(myPhpInfoOutputLabel,
                  DynamicBundle.getBundle("messages/PhpBundle", PhpWebServerValidationForm.class)
                    .getString("output.phpinfo"));
    panel3.add(myPhpInfoOutputLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                         GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myDownloadScriptPanel = new JPanel();
    myDownloadScriptPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel3.add(myDownloadScriptPanel, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                          GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                          GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final JBLabel jBLabel1 = new JBLabel();
    loadLabelText(jBLabel1,
                  DynamicBundle.getBundle("messages/PhpBundle", PhpWebServerValidationForm.class)
                    .getString("xdebug.validation.download.script.label"));
    myDownloadScriptPanel.add(jBLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                            GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null,
                                                            null));
    myCopyCommandEditor.setAlignmentX(0.0F);
    // Default shell command for the copy icon; it is split into lines on semicolons by the colon
    // parser set in createUIComponents.
    myCopyCommandEditor.setText("curl -f -L  -o ./phpstorm_xdebug.zip \"https://downloads.example/files/xdebug-validation-script/script/phpstorm_xdebug_validator.zip\";unzip ./phpstorm_xdebug.zip -d .;rm -f ./phpstorm_xdebug.zip");
    myDownloadScriptPanel.add(myCopyCommandEditor,
                              new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                  GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel panel4 = new JPanel();
    panel4.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel3.add(panel4, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                           GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    // The URL field is wrapped in its own one-cell panel, with a preferred width of 150 and a
    // height of -1.
    panel4.add(myValidationScriptUrl, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                                                          GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED,
                                                          null, new Dimension(150, -1), null));
    myPhpIniPane = new JBScrollPane();
    myPhpIniPane.setVerticalScrollBarPolicy(22);
    panel1.add(myPhpIniPane, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                 GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    myPhpInfoTextArea = new JTextArea();
    // Ten rows set the starting height of the paste area inside its scroll pane.
    myPhpInfoTextArea.setRows(10);
    myPhpIniPane.setViewportView(myPhpInfoTextArea);
    myWarningContainer = new JPanel();
    myWarningContainer.setLayout(new BorderLayout(0, 0));
    // The information container takes the center of the main panel, below the controls placed at
    // north.
    myMainPanel.add(myWarningContainer, BorderLayout.CENTER);
    final com.intellij.uiDesigner.core.Spacer spacer2 = new com.intellij.uiDesigner.core.Spacer();
    myWarningContainer.add(spacer2, BorderLayout.CENTER);
    final ButtonGroup buttonGroup;
    // The group makes the four radios mutually exclusive. None is selected until the constructor
    // selects phpinfo.
    buttonGroup = new ButtonGroup();
    buttonGroup.add(myLocalWebServerRadio);
    buttonGroup.add(myRemoteWebServerRadio);
    buttonGroup.add(myPhpInfoWebServerRadio);
    buttonGroup.add(myValidationScriptRadio);
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    // Returns the same main panel that the constructor places in this form's center.
    return myMainPanel;
  }

  /**
   * @noinspection ALL
   */
  private void loadLabelText(JLabel component, String text) {
    // Strips mnemonic markers from the text. The first '&' before another character marks that
    // character as the mnemonic; '&&' yields a literal '&'; a trailing '&' is dropped. For
    // example, "&Path" becomes "Path" with mnemonic 'P' at index 0, and "A&&B" becomes "A&B" with
    // no mnemonic.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) break;
        // Only the first marker counts; a later single '&' is removed but sets no second mnemonic.
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          // The index is taken from the stripped result, not from the raw text, so the underline
          // lands on the right character; for "R&un" it is 1.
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
   * @noinspection ALL
   */
  private void loadButtonText(AbstractButton component, String text) {
    // Uses the same parsing as loadLabelText, but applies the mnemonic with setMnemonic, which
    // also makes the key press activate the button.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        // A lone '&' at the end ends the loop without appending anything, so it never appears in
        // the text.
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
      // For a text such as "Lo&cal", the button shows "Local" and uses 'c' at index 2 as its
      // mnemonic.
      component.setMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
