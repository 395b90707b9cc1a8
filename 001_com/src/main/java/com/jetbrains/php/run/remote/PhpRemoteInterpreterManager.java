/*
 * Defines the extension point through which a separately installed plugin supplies everything PHP
 * needs to run interpreters on remote hosts. getInstance finds the registered implementation, and
 * callers must handle a null result when none is installed, for example by showing
 * getRemoteInterpreterPluginIsDisabledErrorMessage. Nearly every operation takes the PHP SDK data
 * of one interpreter and builds something from it: path mappers, path mapping settings, PHP
 * commands, process handlers, process output, remote file browsers, helpers, coverage and file
 * transfer. The only concrete instance method narrows the platform's generic remote SDK data to
 * PHP SDK data and hands it to the abstract browse action.
 */
package com.jetbrains.php.run.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.commandLine.PhpCommandLinePathProcessor;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpreterComponent;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.interpreters.PhpSdkFileTransfer;
import com.jetbrains.php.config.interpreters.PhpSdkHelpersManager;
import com.jetbrains.php.debug.PhpDebugErrorDetector;
import com.jetbrains.php.phpunit.coverage.PhpCoverageResultManager;
import com.jetbrains.php.tools.quality.QualityToolMessageProcessor;

import java.awt.event.ActionListener;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.jdom.Element;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpRemoteInterpreterManager {
  /**
   * Implementations register under this key. getInstance reads the registered list from it on
   * every call and does not cache the result.
   */
  private static final ExtensionPointName<PhpRemoteInterpreterManager> EP_NAME
    = ExtensionPointName.create("com.jetbrains.php.remote.remoteInterpreterManager");

  private static final Logger LOG = Logger.getInstance(PhpRemoteInterpreterManager.class);

  /**
   * Returns null when no implementation is registered. When several are registered it logs a
   * warning and returns the first in list order. For example, with two managers A and B the
   * warning names both and A is used.
   */
  @Nullable
  public static PhpRemoteInterpreterManager getInstance() {
    List<PhpRemoteInterpreterManager> list = EP_NAME.getExtensionList();
    if (list.isEmpty()) return null;

    if (list.size() > 1) {
      LOG.warn("Too many php remote interpreter managers registered (" + List.of(list) + ")");
    }

    return list.get(0);
  }

  /**
   * Implementations decide this from the given SDK data alone. The result is a plain yes or no and
   * needs no project.
   */
  public abstract boolean producesSshSdkCredentials(@NotNull PhpSdkAdditionalData additionalData);

  /**
   * The element is nullable, so implementations must still return non-null SDK data for the parent
   * SDK when no stored XML is given.
   */
  @NotNull
  public abstract PhpSdkAdditionalData loadRemote(@Nullable Project project,
                                                  @Nullable Element element,
                                                  @NotNull Sdk parentSdk);

  /**
   * @return new sdk, if created. null otherwise
   */
  @Nullable
  public abstract PhpInterpreter addRemoteSdk(final @NotNull Project project,
                                              @NotNull Supplier<? extends PhpInterpreter> wizardSupplier);

  /**
   * Builds the settings component that edits the given remote SDK data, with the given title.
   */
  public abstract PhpInterpreterComponent createRemoteInterpreterEditor(@NotNull Project project,
                                                                        @NotNull String title,
                                                                        @NotNull PhpSdkAdditionalData data);


  /**
   * Throws ExecutionException when no path processor can be built for this data, so callers must
   * be ready to abort the run.
   */
  @NotNull
  public abstract PhpCommandLinePathProcessor createPathMapper(@NotNull final Project project, @NotNull final PhpSdkAdditionalData data)
    throws ExecutionException;

  @NotNull
  public abstract PhpCommandSettings createPhpCommand(@NotNull Project project, @NotNull PhpSdkAdditionalData data) throws ExecutionException;

  /**
   * The project may be null, so implementations must be able to build mappings from the SDK data
   * alone.
   */
  @NotNull
  public abstract PathMappingSettings createPathMappings(@Nullable Project project, @NotNull PhpSdkAdditionalData additionalData);

  @NotNull
  public abstract String getPathMappingsSource(final @NotNull PhpSdkAdditionalData data);

  /**
   * The path mappings are varargs and may be empty. The boolean asks the implementation to pass
   * the whole command line as one parameter instead of keeping its separate arguments. Both
   * interruption and execution failure are declared, so callers handle both.
   */
  @NotNull
  public abstract ProcessHandler getRemoteProcessHandler(@NotNull final Project project,
                                                         @NotNull final PhpSdkAdditionalData data,
                                                         @NotNull GeneralCommandLine commandLine,
                                                         boolean convertCommandLineToOneParameter,
                                                         PathMappingSettings.PathMapping @NotNull ... pathMappings)
    throws ExecutionException, InterruptedException;

  /**
   * Like getRemoteProcessHandler, but output goes through the given quality tool message
   * processor. It does not take the one-parameter flag and does not declare InterruptedException.
   */
  @NotNull
  public abstract ProcessHandler getRemoteToolProcessHandler(@NotNull final Project project,
                                                             @NotNull QualityToolMessageProcessor processor,
                                                             @NotNull final PhpSdkAdditionalData data,
                                                             @NotNull GeneralCommandLine commandLine,
                                                             PathMappingSettings.PathMapping @NotNull ... pathMappings)
    throws ExecutionException;

  /**
   * Runs the command to completion and returns its collected output. The error message and the
   * optional parent component are supplied by the caller for the implementation's own failure
   * reporting.
   */
  @NotNull
  public abstract ProcessOutput getProcessOutput(@NotNull final Project project,
                                                 @NotNull final PhpSdkAdditionalData data,
                                                 @NotNull GeneralCommandLine commandLine,
                                                 @NotNull String errorMessage,
                                                 @Nullable JComponent parentComponent)
    throws ExecutionException, InterruptedException;

  /**
   * Returns a listener that browses the remote file system and is attached to the given text
   * field; foldersOnly limits the choice to directories.
   */
  @NotNull
  public abstract ActionListener createRemoteBrowserAction(@Nullable Project project,
                                                           @NotNull PhpSdkAdditionalData data,
                                                           @NotNull String dialogTitle,
                                                           @NotNull JTextField textField,
                                                           boolean foldersOnly) throws PhpInvalidSdkTypeException;

  /**
   * The same browse action for SDK data given as the platform's remote data, which must be PHP SDK data.
   */
  @NotNull
  public ActionListener createRemoteBrowserAction(@Nullable Project project,
                                                  @NotNull RemoteSdkAdditionalData data,
                                                  @NotNull String dialogTitle,
                                                  @NotNull JTextField textField,
                                                  boolean foldersOnly) throws PhpInvalidSdkTypeException {
    // Any data that is not PHP SDK data, including other kinds of remote SDK data, throws before
    // anything is built. The narrowed variable makes the call below resolve to the abstract PHP
    // overload rather than to this method.
    if (!(data instanceof PhpSdkAdditionalData phpData)) throw new PhpInvalidSdkTypeException("not a PHP interpreter: " + data);
    return createRemoteBrowserAction(project, phpData, dialogTitle, textField, foldersOnly);
  }

  /**
   * May return null, so callers must handle the case where no host is resolved for the local path.
   */
  @Nullable
  public abstract String getRemoteHost(@NotNull Project project,
                                       @NotNull final String localPath,
                                       @NotNull final PhpSdkAdditionalData data);

  /**
   * Both a null result and an ExecutionException are possible, so callers must check for both.
   */
  @Nullable
  public abstract PhpSdkHelpersManager getHelpersManager(@NotNull PhpSdkAdditionalData data) throws ExecutionException;

  /**
   * Nullable: callers must handle interpreters for which no coverage manager is given.
   */
  @Nullable
  public abstract PhpCoverageResultManager getCoverageResultManager(@NotNull PhpSdkAdditionalData data);

  /**
   * Nullable: callers must handle interpreters for which no file transfer is given.
   */
  @Nullable
  public abstract PhpSdkFileTransfer getSdkFileTransfer(@NotNull PhpSdkAdditionalData data);

  public abstract void replaceWithPhpDbg(@NotNull PhpSdkAdditionalData data);

  /**
   * Takes the script path for a specific interpreter, so the escaping can differ from one remote
   * interpreter type to another.
   */
  public abstract String escape(@NotNull PhpSdkAdditionalData data, @NotNull String scriptPath);

  /**
   * Nullable: an interpreter may have no error detector.
   */
  @Nullable
  public abstract PhpDebugErrorDetector newErrorDetector(@NotNull Project project, @NotNull PhpSdkAdditionalData data);

  /**
   * Accepts a null project, so the subscription does not depend on an open project.
   */
  public abstract void subscribeOnSshConfigsChanged(@Nullable Project project);

  /**
   * Static, so callers can build the message even when getInstance returned null.
   */
  @Nls
  public static String getRemoteInterpreterPluginIsDisabledErrorMessage() {
    return PhpBundle.message("remote.interpreter.can.t.be.executed.please.enable.the.php.remote.interpreter.plugin");
  }
}
