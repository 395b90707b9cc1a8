/*
 * A modal dialog for adding, updating and removing Composer dependencies of one composer.json
 * file. The embedded AddDependencyForm holds the package choice, and a shared change listener
 * keeps the Install/Update and Remove buttons in step with that choice. Pressing a button builds a
 * Composer command executor through one of three static factories (install, update, remove). When
 * a run finishes, the executor shows feedback in the dialog's labels and updates the form's
 * installed-package list. Each factory also gives a generator that can rebuild the same command
 * later from the file path alone, with no dialog attached.
 */
package com.jetbrains.php.composer.addDependency;

import com.intellij.execution.ExecutionException;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.ThrowableNotNullFunction;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.HoverHyperlinkLabel;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.ui.components.JBLabel;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerPackagedVersionedCommandExecutor;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.InstalledPackageData;
import com.jetbrains.php.composer.actions.ComposerCommandExecutor;
import com.jetbrains.php.composer.actions.ComposerOptionsManager;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.actions.update.ComposerAvailablePackageVersionsService;
import com.jetbrains.php.composer.execution.ComposerExecution;
import com.jetbrains.php.composer.statistics.ComposerActionStatistics;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddDependencyDialog extends DialogWrapper {

  /**
   * Used only for assertions on the dialog's preconditions before a command is started.
   */
  private final static Logger LOG = Logger.getInstance(AddDependencyDialog.class);
  /**
   * Statistics place for commands started from this dialog; rebuilt commands use
   * "ComposerLogRerun" instead.
   */
  private static final String PLACE = "AddDependencyDialog";
  public static final char I = 'I';
  public static final char U = 'U';
  private final @NotNull Project myProject;
  private final @NotNull VirtualFile myComposerJson;
  /**
   * Returned as the dialog body by createCenterPanel; no code here assigns it.
   */
  private JPanel myMainPanel;
  /**
   * Built in createUIComponents together with the change listener it calls back, so the listener
   * and the form always belong together.
   */
  private AddDependencyForm myForm;
  private HoverHyperlinkLabel myInstallationFeedbackLinkLabel;
  private JBLabel myInstallationFeedbackLabel;
  private RawCommandLineEditor myCommandLineParametersEditor;
  /**
   * The listener now attached to the "show output" link, kept so provideFeedback can detach it
   * before attaching a new one.
   */
  private HyperlinkListener myHyperlinkListener;
  /**
   * The button for the cancel action, relabelled Close; it is captured in createJButtonForAction
   * and made the default button after each command run.
   */
  private JButton myCloseButton;
  /**
   * Recomputes the OK and Remove button state from the form's selection; the form and the install
   * executor both run it.
   */
  private Runnable myChangesListener;
  private RemoveAction myRemoveAction;

  /**
   * The body reads myForm, the two feedback labels and the options editor, so these must already
   * exist before the first statement after super runs. createUIComponents is what builds myForm
   * and the link label.
   */
  public AddDependencyDialog(@NotNull Project project,
                             @NotNull VirtualFile composerJson,
                             @NotNull List<InstalledPackageData> installedPackages) {
    super(project);
    myProject = project;
    myComposerJson = composerJson;
    setTitle(PhpBundle.message("framework.composer.add.composer.dependency.title"));
    // Both feedback labels stay hidden until provideFeedback first shows them after a command run.
    myInstallationFeedbackLabel.setVisible(false);
    myInstallationFeedbackLinkLabel.setVisible(false);
    for (InstalledPackageData installedPackage : installedPackages) {
      myForm.addInstalledPackage(installedPackage.getName(), installedPackage.getVersion());
    }
    // Options are stored per directory of composer.json, so two composer.json files in different
    // folders each get their own saved options.
    String commandLineOptions = ComposerOptionsManager
                                      .getCommandLineOptions(project, ComposerOptionsManager.Command.ADD_DEPENDENCY,
                                                             myComposerJson.getParent());
    myCommandLineParametersEditor.setText(commandLineOptions);
    // init must come after the fields are filled, because it builds the buttons from
    // createActions, and that includes myRemoveAction.
    init();
    pack();
    initValidation();
  }


  /**
   * Returning false makes doValidate run without delay, so the OK state and the error text follow
   * each edit straight away.
   */
  @Override
  protected boolean postponeValidation() {
    return false;
  }

  @Override
  protected void createDefaultActions() {
    super.createDefaultActions();
    myRemoveAction = new RemoveAction();
    myRemoveAction.setEnabled(false);
  }

  @Override
  protected Action @NotNull [] createActions() {
    return new Action[]{getOKAction(), myRemoveAction, getCancelAction(), getHelpAction()};
  }

  private void createUIComponents() {
    myInstallationFeedbackLinkLabel = new HoverHyperlinkLabel("");
    // OK starts disabled and is turned on only once the change listener finds a valid selection.
    setOKActionEnabled(false);
    setOKButtonText(PhpBundle.message("framework.composer.add.dependency.install.button"));
    setOKButtonMnemonic('I');
    setCancelButtonText(PhpBundle.message("framework.composer.add.dependency.close.button"));

    // Button state follows from the form. OK is enabled only when validate() returns null. For an
    // installed package, OK becomes Update and is disabled again when no newer version is known,
    // and Remove is enabled. Otherwise OK reads Install and Remove is disabled. Example: selecting
    // an installed package with no update available leaves both Install and Update unusable, so
    // only Remove and Close work.
    myChangesListener = () -> {
      setOKActionEnabled(myForm.validate() == null);
      boolean packageInstalled = myForm.isSelectedPackageInstalled();
      if (packageInstalled) {
        setOKButtonText(PhpBundle.message("framework.composer.add.dependency.update.button"));
        setOKButtonMnemonic('U');
        if (!myForm.isSelectedPackageUpdateAvailable()) {
          myOKAction.setEnabled(false);
        }
        myRemoveAction.setEnabled(true);
      }
      else {
        setOKButtonText(PhpBundle.message("framework.composer.add.dependency.install.button"));
        setOKButtonMnemonic('I');
        myRemoveAction.setEnabled(false);
      }
    };
    myForm = new AddDependencyForm(false, false, myChangesListener, false, myProject, myComposerJson);
  }

  @Override
  protected @Nullable ValidationInfo doValidate() {
    ValidationInfo validate = myForm.validate();
    if (validate != null) {
      return new ValidationInfo(validate.message, null);
    }
    return null;
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    return myMainPanel;
  }

  @Override
  protected @Nullable String getDimensionServiceKey() {
    return "PHPComposerAddDependencyDialogDimensionKey";
  }

  @Override
  protected void doOKAction() {
    String packageName = myForm.getSelectedPackageName();
    // OK is enabled only after the form validates, so a selected package name is expected here.
    LOG.assertTrue(packageName != null);
    String commandLineOptions = myCommandLineParametersEditor.getText();
    if (myForm.isSelectedPackageInstalled()) {
      // May be null; createUpdatingExecutor then skips recording a new installed version once the
      // run succeeds.
      String version = myForm.getSelectedPackageAvailableVersion();
      createUpdatingExecutor(packageName, commandLineOptions,
                             ComposerDataService.getInstance(myProject).getComposerExecution(), this, myProject, myComposerJson, PLACE,
                             version)
        .execute();
    }
    else {
      // A String selection is used as typed. Any other selection, such as null, falls back to the
      // first combo entry, or to an empty string if that entry is null too. Example: with nothing
      // selected and the entries "^2.0" and "^1.0", version becomes "^2.0".
      Object selectedItem = myForm.getVersionComboBox().getSelectedItem();
      String version = selectedItem instanceof String ? (String)selectedItem : StringUtil.notNullize((String)myForm.getVersionComboBox().getItemAt(0));
      // Only the install path trims the options and saves them back for this composer.json
      // directory; the update path uses the raw editor text and does not save it.
      if (commandLineOptions != null) {
        commandLineOptions = commandLineOptions.trim();
      }
      ComposerOptionsManager.setCommandLineOptions(myProject, ComposerOptionsManager.Command.ADD_DEPENDENCY, myComposerJson.getParent(),
                                                   commandLineOptions);
      createInstallingExecutor(packageName, version, commandLineOptions,
                               ComposerDataService.getInstance(myProject).getComposerExecution(), this, myProject, myComposerJson, PLACE)
        .execute();
    }
  }

  /**
   * Builds the require command for packageName at version. The dialog may be null, as it is for
   * rebuilt commands; then the run only reports to the log, and the dialog and form are left
   * untouched.
   */
  static @NotNull ComposerCommandExecutor createInstallingExecutor(final @NotNull String packageName,
                                                                   String version,
                                                                   final @Nullable String commandLineOptions,
                                                                   final @NotNull ComposerExecution execution,
                                                                   final @Nullable AddDependencyDialog dialog,
                                                                   final @NotNull Project project,
                                                                   final @NotNull VirtualFile composerJson,
                                                                   final @NotNull String placeForStatistics) {
    ComposerActionStatistics statistics = ComposerActionStatistics.create(ComposerActionStatistics.Action.REQUIRE, placeForStatistics);
    return new AddDependencyCommandExecutor(dialog, project, composerJson, packageName, version, commandLineOptions, execution,
                                            statistics) {
      // Runs the base reporting first, then shows the result in the dialog. Close is made the
      // default button, and the change listener runs again so the OK button switches from Install
      // to Update once the package is recorded as installed.
      @Override
      protected void reportFeedback(@NotNull ComposerLogMessageBuilder builder,
                                    @NotNull List<String> command,
                                    boolean success,
                                    List<Pair<String, Key>> output,
                                    ExecutionException exception, boolean cancelledByUser) {
        super.reportFeedback(builder, command, success, output, exception, cancelledByUser);
        if (myDialog != null) {
          myDialog
            .provideInstallationFeedback(success, ComposerCommandExecutor.createText(output), myPackageName, myVersion);
          myDialog.getRootPane().setDefaultButton(myDialog.getCloseButton());
          myDialog.myChangesListener.run();
        }
      }

      @Override
      protected @NotNull List<String> getBasicCommand() {
        return ComposerUtils.getInstallationCommand(myPackageName, myVersion);
      }

      @Override
      protected @Nls String getProgressTitle() {
        return PhpBundle.message("framework.composer.add.dependency.task.title");
      }

      @Override
      protected @NlsSafe String getActionName() {
        return PhpBundle.message("framework.composer.install.action.name");
      }

      @Override
      protected @NotNull String getCommandDescriptionInPast() {
        return "installed";
      }

      @Override
      protected boolean handleAfterCommandExecution(boolean success) {
        if (success && myDialog != null) {
          myDialog.myForm.addInstalledPackage(myPackageName, version);
          myDialog.myForm.refreshPackagesList(true);
        }
        return success;
      }

      @Override
      protected ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
        String composerJsonPath = myComposerJson.getPath();
        return createInstallingGenerator(myExecution, composerJsonPath, myCommandLineOptions, myPackageName, myVersion);
      }
    };
  }

  /**
   * Returns a function that rebuilds an install executor for a given project. The composer.json is
   * looked up by path each time the function runs, not taken from a captured VirtualFile. The
   * lookup result goes through checkFileExists before use. The rebuilt executor has no dialog and
   * uses the place "ComposerLogRerun".
   */
  private static @NotNull ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> createInstallingGenerator(
    final @NotNull ComposerExecution execution, final String composerJsonPath, final String commandLineOptions,
    final String packageName,
    final String version) {
    return project -> {
      VirtualFile composerJson1 = LocalFileSystem.getInstance().findFileByPath(composerJsonPath);
      ComposerCommandExecutor.checkFileExists(composerJsonPath, composerJson1);
      return createInstallingExecutor(packageName, version, commandLineOptions, execution, null, project, composerJson1,
                                      "ComposerLogRerun");
    };
  }

  /**
   * Builds the update command for one package. version is used only for bookkeeping after success;
   * the command itself from getUpdatePackageCommand is given just the name.
   */
  static @NotNull ComposerCommandExecutor createUpdatingExecutor(final @NotNull String packageName,
                                                                 final @Nullable String commandLineOptions,
                                                                 final @NotNull ComposerExecution execution,
                                                                 final @Nullable AddDependencyDialog dialog,
                                                                 final @NotNull Project project,
                                                                 final @NotNull VirtualFile composerJson,
                                                                 final @NotNull String placeForStatistics,
                                                                 @Nullable String version) {
    ComposerActionStatistics statistics = ComposerActionStatistics.create(ComposerActionStatistics.Action.UPDATE_PACKAGE, placeForStatistics);
    return new AddDependencyCommandExecutor(dialog, project, composerJson, packageName, version, commandLineOptions, execution,
                                            statistics) {
      // Unlike the install executor, this one does not run the change listener after a run; the
      // button state is refreshed only by the form's own callbacks.
      @Override
      protected void reportFeedback(@NotNull ComposerLogMessageBuilder builder,
                                    @NotNull List<String> command,
                                    boolean success,
                                    List<Pair<String, Key>> output,
                                    ExecutionException exception, boolean cancelledByUser) {
        super.reportFeedback(builder, command, success, output, exception, cancelledByUser);
        if (myDialog != null) {
          // A success message for the package is passed in here. provideUpdateFeedback swaps it
          // for a "no new version" text when Composer reports nothing to do.
          myDialog.provideUpdateFeedback(success, ComposerCommandExecutor.createText(output), myPackageName,
                                         PhpBundle.message("framework.composer.add.dependency.successfully.updated.0", myPackageName),
                                         getActionName());
          myDialog.getRootPane().setDefaultButton(myDialog.getCloseButton());
        }
      }

      @Override
      protected boolean handleAfterCommandExecution(boolean success) {
        if (success && myDialog != null) {
          ComposerAvailablePackageVersionsService packageVersionsService =
            ComposerAvailablePackageVersionsService.getInstance(project, myComposerJson);
          if (packageVersionsService != null) {
            packageVersionsService.removeUpdateAvailableVersion(myPackageName);
          }
          myDialog.myForm.removeUpdateAvailableVersion(myPackageName);
          if (version != null) {
            myDialog.myForm.addInstalledPackage(myPackageName, version);
          }
          myDialog.myForm.refreshPackagesList(true);
        }
        return success;
      }

      @Override
      protected @NotNull List<String> getBasicCommand() {
        return ComposerUtils.getUpdatePackageCommand(myPackageName);
      }

      @Override
      protected ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
        String composerJsonPath = myComposerJson.getPath();
        return createUpdatingGenerator(myExecution, composerJsonPath, myPackageName, myCommandLineOptions, myVersion);
      }

      @Override
      protected @Nls String getProgressTitle() {
        return PhpBundle.message("framework.composer.updating.package.task.title");
      }

      @NotNull
      @Override
      protected @NlsSafe String getActionName() {
        return PhpBundle.message("framework.composer.update.action.name");
      }

      @Override
      protected @NotNull String getCommandDescriptionInPast() {
        return "updated";
      }
    };
  }

  /**
   * Update counterpart of createInstallingGenerator: re-resolves composer.json by path, checks it,
   * and rebuilds an update executor without a dialog.
   */
  private static @NotNull ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> createUpdatingGenerator(final @NotNull ComposerExecution execution,
                                                                                                                                 final String composerJsonPath,
                                                                                                                                 final String packageName,
                                                                                                                                 final String commandLineOptions,
                                                                                                                                 final String version) {
    return project -> {
      VirtualFile composerJson1 = LocalFileSystem.getInstance().findFileByPath(composerJsonPath);
      ComposerCommandExecutor.checkFileExists(composerJsonPath, composerJson1);
      return createUpdatingExecutor(packageName, commandLineOptions, execution, null, project, composerJson1,
                                    "ComposerLogRerun", version);
    };
  }

  /**
   * Builds the remove command. The version passed to the base executor is always null, since
   * removal does not depend on one.
   */
  static @NotNull ComposerCommandExecutor createRemovingExecutor(final @NotNull String packageName,
                                                                 final @Nullable String commandLineOptions,
                                                                 final @NotNull ComposerExecution execution,
                                                                 final @Nullable AddDependencyDialog dialog, @NotNull Project project,
                                                                 @NotNull VirtualFile composerJson,
                                                                 @NotNull String placeForStatistics) {
    ComposerActionStatistics statistics = ComposerActionStatistics.create(ComposerActionStatistics.Action.REMOVE, placeForStatistics);
    return new AddDependencyCommandExecutor(dialog, project, composerJson, packageName, null, commandLineOptions, execution, statistics) {
      @Override
      protected void reportFeedback(@NotNull ComposerLogMessageBuilder builder,
                                    @NotNull List<String> command,
                                    boolean success,
                                    List<Pair<String, Key>> output,
                                    ExecutionException exception, boolean canceledByUser) {
        super.reportFeedback(builder, command, success, output, exception, canceledByUser);
        if (myDialog != null) {
          myDialog.provideRemoveFeedback(success, ComposerCommandExecutor.createText(output), myPackageName);
          myDialog.getRootPane().setDefaultButton(myDialog.getCloseButton());
        }
      }

      @Override
      protected @NotNull List<String> getBasicCommand() {
        return ComposerUtils.getRemovePackageCommand(myPackageName);
      }

      @Override
      protected @Nls String getProgressTitle() {
        return PhpBundle.message("framework.composer.removing.package.task.title");
      }

      @Override
      @NlsSafe
      protected String getActionName() {
        return PhpBundle.message("framework.composer.remove.action.name");
      }

      @Override
      protected @NotNull String getCommandDescriptionInPast() {
        return "removed";
      }

      // On success the package leaves the form's installed list. The list is then refreshed with
      // false, whereas install and update pass true.
      @Override
      protected boolean handleAfterCommandExecution(boolean success) {
        if (success && myDialog != null) {
          myDialog.myForm.removeInstalledPackage(myPackageName);
          myDialog.myForm.refreshPackagesList(false);
        }
        return success;
      }

      @Override
      protected ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
        String composerJsonPath = myComposerJson.getPath();
        return createRemovingGenerator(myExecution, composerJsonPath, myPackageName, myCommandLineOptions);
      }
    };
  }

  /**
   * Remove counterpart of the two other generators; it carries no version.
   */
  private static @NotNull ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> createRemovingGenerator(final @NotNull ComposerExecution execution,
                                                                                                                                final String composerJsonPath,
                                                                                                                                final String packageName,
                                                                                                                                final String commandLineOptions) {
    return project -> {
      VirtualFile composerJson1 = LocalFileSystem.getInstance().findFileByPath(composerJsonPath);
      ComposerCommandExecutor.checkFileExists(composerJsonPath, composerJson1);
      return createRemovingExecutor(packageName, commandLineOptions, execution, null, project, composerJson1,
                                    "ComposerLogRerun");
    };
  }


  private JButton getCloseButton() {
    return myCloseButton;
  }

  @Override
  protected JButton createJButtonForAction(Action action) {
    JButton button = super.createJButtonForAction(action);
    if (action.equals(getCancelAction())) {
      myCloseButton = button;
    }
    return button;
  }

  /**
   * On failure the message names the action, package and version, and says the run failed; on
   * success it names the package and installed version.
   */
  private void provideInstallationFeedback(boolean successful, String output, @NotNull String packageName, String version) {
    String message;
    if (successful) {
      message = PhpBundle.message("framework.composer.add.dependency.successfully.installed.0.version.1", packageName, version);
    }
    else {
      String presentableCommand = PhpBundle
        .message("framework.composer.0.1.version.2", PhpBundle.message("framework.composer.install.action.name"), packageName, version);
      message = PhpBundle.message("framework.composer.failed.to.0", presentableCommand);
    }
    provideFeedback(message, output, getLabelIcon(successful));
  }

  /**
   * Information icon for success, error icon for failure; all three feedback paths share it.
   */
  private static Icon getLabelIcon(boolean successful) {
    return successful ? AllIcons.General.BalloonInformation : AllIcons.General.BalloonError;
  }

  private void provideUpdateFeedback(boolean successful, String output, @NotNull String packageName,
                                     @NlsContexts.Label @NotNull String successMessage, @NotNull String commandName) {
    String message;
    if (successful) {
      // Composer succeeding with this text in its output means nothing changed, so a plain
      // "updated" message would mislead. A "no new version found" message is shown instead.
      if (output != null && output.contains("Nothing to install or update")) {
        message = PhpBundle
          .message("framework.composer.add.dependency.no.new.version.found.for.0", packageName);
      }
      else {
        message = successMessage;
      }
    }
    else {
      message = PhpBundle.message("framework.composer.failed.to.0.1.script.was.cancelled", commandName, packageName);
    }
    provideFeedback(message, output, getLabelIcon(successful));
  }

  private void provideRemoveFeedback(boolean successful, String output, @NotNull String packageName) {
    provideFeedback(getMessage(successful, packageName), output, getLabelIcon(successful));
  }


  /**
   * Remove-specific text. It reuses the same failure template as update, filled with the remove
   * action name.
   */
  private static @NotNull @Nls String getMessage(boolean successful, @NotNull String packageName) {
    if (successful) {
      return PhpBundle.message("framework.composer.add.dependency.successfully.removed.0", packageName);
    }
    return PhpBundle
      .message("framework.composer.failed.to.0.1.script.was.cancelled", PhpBundle.message("framework.composer.remove.action.name"), packageName);
  }

  /**
   * Shows the result in the labels and points the "show output" link at this run's output. The
   * previous link listener is removed first, so a click only ever opens the latest output and
   * message rather than piling up handlers from earlier runs.
   */
  private void provideFeedback(@NlsContexts.Label String message, String output, Icon icon) {
    myInstallationFeedbackLabel.setIcon(icon);
    myInstallationFeedbackLabel.setText(message);
    myInstallationFeedbackLinkLabel.setText(PhpBundle.message("framework.composer.add.dependency.show.output"));
    if (myHyperlinkListener != null) {
      myInstallationFeedbackLinkLabel.removeHyperlinkListener(myHyperlinkListener);
    }
    //noinspection Convert2Lambda
    myHyperlinkListener = new HyperlinkListener() {
      @Override
      public void hyperlinkUpdate(final HyperlinkEvent e) {
        myForm.showOutput(output, message, myProject);
      }
    };

    myInstallationFeedbackLinkLabel.addHyperlinkListener(myHyperlinkListener);
    myInstallationFeedbackLabel.setVisible(true);
    myInstallationFeedbackLinkLabel.setVisible(true);
  }

  @NonNls
  @Override
  protected @Nullable String getHelpId() {
    // Help topic opened by the dialog's Help button, which createActions includes.
    return "composer.add.dependency";
  }

  @Override
  protected void dispose() {
    // The form is disposed after the dialog's own resources are released.
    super.dispose();

    myForm.dispose();
  }

  /**
   * Shared base for the three executors. It holds the optional dialog and the composer.json file,
   * and builds the log summaries from each subclass's past-tense verb.
   */
  private static abstract class AddDependencyCommandExecutor extends ComposerPackagedVersionedCommandExecutor {
    protected final @Nullable AddDependencyDialog myDialog;
    protected final @NotNull VirtualFile myComposerJson;

    protected AddDependencyCommandExecutor(@Nullable AddDependencyDialog dialog,
                                           final @NotNull Project project,
                                           final @NotNull VirtualFile composerJson,
                                           final @NotNull String packageName,
                                           @Nullable String version,
                                           final @Nullable String commandLineOptions,
                                           final @NotNull ComposerExecution execution, final @NotNull ComposerActionStatistics actionStatistics) {
      // Composer runs in the directory holding composer.json, so the project's files are resolved
      // against that folder.
      super(project, packageName, version, composerJson.getParent().getPath(), commandLineOptions, execution, actionStatistics,
            false);
      myDialog = dialog;
      myComposerJson = composerJson;
    }

    @Override
    protected ComposerLogMessageBuilder.SummaryMessage createSuccessfulSummary() {
      return new ComposerLogMessageBuilder.SummaryMessage().appendText("Successfully " + getCommandDescriptionInPast() +
                                                                       " dependency " + myPackageName + " for ")
        .appendFileLink(myComposerJson, myProject);
    }

    /**
     * Past-tense verb put into the success summary, such as "installed", "updated" or "removed".
     */
    protected abstract @NotNull String getCommandDescriptionInPast();

    @Override
    protected ComposerLogMessageBuilder.SummaryMessage createFailureSummary() {
      return new ComposerLogMessageBuilder.SummaryMessage().appendText("Failed to " + getPresentableCommandDescription() + " for ")
        .appendFileLink(myComposerJson, myProject);
    }
  }

  /**
   * The extra dialog button that removes the selected package. It is enabled only while the change
   * listener sees an installed package selected.
   */
  protected final class RemoveAction extends DialogWrapperAction {

    private RemoveAction() {
      super(PhpBundle.message("composer.remove.action.name"));
    }

    @Override
    protected void doAction(ActionEvent e) {
      String packageName = myForm.getSelectedPackageName();
      LOG.assertTrue(packageName != null);
      String commandLineOptions = myCommandLineParametersEditor.getText();
      // The change listener enables this action only for installed packages; the assertion checks
      // that this still holds when the action fires.
      LOG.assertTrue(myForm.isSelectedPackageInstalled());
      createRemovingExecutor(packageName, commandLineOptions,
                             ComposerDataService.getInstance(myProject).getComposerExecution(), AddDependencyDialog.this, myProject,
                             myComposerJson, PLACE)
        .execute();
    }
  }
}
