/*
 * Works out why a PHP debug session could not connect for a given interpreter and returns an
 * error, usually with a fix action attached. tryToDetect resolves the interpreter by name, and
 * detectPotentialError then checks, in order, for a missing interpreter, missing cached phpinfo,
 * no selected debugger, and a remote-specific detector before falling back to a generic message.
 * The fix actions run later on the UI thread: one refreshes phpinfo, may reassign the
 * interpreter's debugger ID and shows a validatePhpInfo message; the other probes a local
 * interpreter with the debugger extension loaded and offers Xdebug download actions.
 */
package com.jetbrains.php.debug;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ui.UIUtil;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.phpInfo.PhpDebuggerInfo;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.config.phpInfo.PhpInfoDialog;
import com.jetbrains.php.config.phpInfo.PhpInfoUtil;
import com.jetbrains.php.config.phpInfo.PhpNonPersistedInfo;
import com.jetbrains.php.debug.xdebug.install.XdebugDownloader;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.util.List;

import kotlin.Pair;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCommonErrorDetector extends PhpDebugErrorDetector {
  private final Project myProject;
  private final XDebugSession mySession;

  /**
   * The session may be null; it is only passed on to the extension-installation offer for local
   * interpreters.
   */
  public PhpCommonErrorDetector(@NotNull Project project, @Nullable XDebugSession session) {
    myProject = project;
    mySession = session;
  }

  @Nullable
  public static PhpDebuggerError tryToDetect(@NotNull Project project,
                                             @Nullable String interpreterName,
                                             @Nullable XDebugSession session) {
    // A null or unknown name yields a null interpreter, which detectPotentialError turns into a
    // plain error without a fix action.
    final PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreter(interpreterName);
    return new PhpCommonErrorDetector(project, session).detectPotentialError(interpreter);
  }

  @Override
  public @Nullable PhpDebuggerError detectPotentialError(@Nullable PhpInterpreter interpreter) {
    if (interpreter == null) {
      return PhpDebuggerError.create(PhpBundle.message("validation.value.is.not" +
                                                       ".specified" +
                                                       ".or" +
                                                       ".invalid", "PHP "
                                                                   + "Interpreter"));
    }
    final String name = interpreter.getName();
    // The cache is keyed by interpreter name; null means no phpinfo has been collected for this
    // interpreter yet.
    final PhpInfo info = PhpInterpretersPhpInfoCacheImpl.getInstance(myProject).getPhpInfo(name);
    if (info == null) {
      final String message = PhpBundle.message("validation.connection.was.not.established.no.debug");
      final String action = PhpBundle.message("validation.connection.was.not.established.update.info");
      // Passing null as the old info makes validatePhpInfo report the debugger extension as
      // updated once the refresh succeeds.
      return suggestValidateDebuggerInstallation(message, action, interpreter, null);
    }

    // Null when phpinfo lists no debuggers or the interpreter has no debugger ID selected.
    final String debugger = getSelectedDebugger(interpreter, info);

    if (StringUtil.isEmpty(debugger)) {
      final String message = PhpBundle.message("validation.connection.was.not.established.no.debug");
      final String action = PhpBundle.message("validation.connection.was.not.established.update.info");

      // Only local interpreters get the install offer, because it runs the local PHP executable;
      // remote ones are offered a phpinfo refresh instead.
      if (!interpreter.isRemote()) {
        return suggestExtensionInstallation(message, action, interpreter, mySession);
      }
      else {
        return suggestValidateDebuggerInstallation(message, action, interpreter, null);
      }
    }

    // Reached only when a debugger is known, so a remote-specific diagnosis replaces the generic
    // message but not the no-debugger cases above.
    final PhpDebuggerError error = tryToFindCustomError(myProject, interpreter);
    if (error != null) {
      return error;
    }

    final String message = PhpBundle.message("validation.connection.was.not.established.0", debugger);
    final String action = PhpBundle.message("validation.connection.was.not.established.validate.installation");

    // The current info is kept so the fix can tell whether the debugger list changed after
    // refreshing.
    return suggestValidateDebuggerInstallation(message, action, interpreter, info);
  }

  @Nullable
  private static PhpDebuggerError tryToFindCustomError(@NotNull Project project, @NotNull PhpInterpreter interpreter) {
    // A custom error needs a remote interpreter, an available remote manager and a non-null
    // detector from it; otherwise null.
    if (interpreter.isRemote()) {
      final PhpRemoteInterpreterManager pluginSettingsManager = PhpRemoteInterpreterManager.getInstance();
      if (pluginSettingsManager != null) {
        final PhpDebugErrorDetector detector =
          pluginSettingsManager.newErrorDetector(project, interpreter.getPhpSdkAdditionalData());
        return detector != null ? detector.detectPotentialError(interpreter) : null;
      }
    }
    return null;
  }

  public @NotNull PhpDebuggerError suggestValidateDebuggerInstallation(@NotNull @NlsContexts.NotificationContent String message,
                                                                       @NotNull @Nls String action,
                                                                       @NotNull PhpInterpreter interpreter,
                                                                       @Nullable PhpInfo info) {
    // The error is returned at once; the refresh only runs when the user triggers the fix, and
    // invokeLaterIfNeeded moves it onto the UI thread.
    final PhpDebuggerFixableError e = PhpDebuggerFixableError.create(message, action, () -> UIUtil.invokeLaterIfNeeded(() -> {
      final Pair<PhpInfo, PhpNonPersistedInfo> newInfo =
        PhpInterpretersPhpInfoCacheImpl.getInstance(myProject).updateAnGetWholeInfo(myProject, interpreter.getName(), null);
      // The refresh produced no data, so a plain error is shown and the interpreter is left
      // unchanged.
      if (newInfo == null) {
        final String error = PhpBundle.message("validation.value.is.not.specified.or.invalid", "PHP Interpreter");
        PhpDebuggerError.create(error).show(myProject);
        return;
      }

      final List<PhpDebuggerInfo> newDebuggers = newInfo.getFirst().getDebuggers();
      // If the selected ID is empty or missing from the refreshed list, the first listed debugger
      // becomes the selection; with an empty list the ID is kept.
      if (!newDebuggers.isEmpty() && !containDebugger(newDebuggers, interpreter.getDebuggerId())) {
        interpreter.setDebuggerId(PhpDebugUtil.getDebuggerId(newDebuggers.get(0)));
      }

      // The message depends on comparing the refreshed debuggers with the info captured when the
      // error was built.
      final String error = validatePhpInfo(interpreter, newInfo.getFirst(), info);
      Runnable fix = () -> PhpInfoDialog.show(myProject, newInfo.getFirst(), newInfo.getSecond());
      PhpDebuggerFixableError.create(error, PhpBundle.message("PhpInterpreterConfigurable.show.phpinfo"), fix).show(myProject);
    }));

    return e;
  }

  public @NotNull PhpDebuggerError suggestExtensionInstallation(@NotNull @NlsContexts.NotificationContent String message,
                                                                @NotNull @Nls String action,
                                                                @NotNull PhpInterpreter interpreter,
                                                                @Nullable XDebugSession session) {
    final PhpDebuggerFixableError e = PhpDebuggerFixableError.create(message, action, () -> UIUtil.invokeLaterIfNeeded(() -> {
      // Starts from the interpreter's own configuration options and adds a zend extension option
      // for its debugger extension when one is set, so phpinfo reflects PHP run with that
      // extension.
      final List<PhpConfigurationOption> options = PhpConfigurationOption.convert(interpreter.getConfigurationOptions());
      final String debugger = interpreter.getDebuggerExtension();

      if (StringUtil.isNotEmpty(debugger)) {
        options.add(PhpConfigurationOption.createZendExtensionOption(debugger));
      }

      try {
        // The raw phpinfo text from stdout is handed to XdebugDownloader, which builds the actions
        // offered in the notification.
        final String newInfo = PhpInfoUtil.getWholeRawPhpInfo(myProject, interpreter.getPathToPhpExecutable(),
                                                              interpreter.getPhpSdkAdditionalData(), options, null, false).getStdout();
        final String error = PhpBundle.message("notification.content.xdebug.extension.not.installed");
        PhpDebuggerFixableError.create(error,
                                       XdebugDownloader.getInstance(myProject, newInfo, session, interpreter.getHomePath())
                                         .getActions()).show(myProject);
      }
      catch (ExecutionException | InterruptedException e1) {
      }
    }));

    return e;
  }

  @Nullable
  private static String getSelectedDebugger(@NotNull PhpInterpreter interpreter, @NotNull PhpInfo info) {
    // With exactly one debugger its own toString is used whatever ID is selected; with two or more
    // the name is looked up from the selected ID.
    final List<PhpDebuggerInfo> configuredDebuggers = info.getDebuggers();
    final String selected = interpreter.getDebuggerId();
    if (configuredDebuggers.isEmpty() || StringUtil.isEmpty(selected)) {
      return null;
    }
    return configuredDebuggers.size() == 1 ? configuredDebuggers.get(0).toString() : PhpDebugUtil.getDebuggerNameById(selected);
  }

  private static boolean containDebugger(@NotNull List<? extends PhpDebuggerInfo> newDebuggers,
                                         @Nullable String debuggerId) {
    // An empty ID never matches, which makes the caller replace it with the first refreshed
    // debugger.
    if (StringUtil.isEmpty(debuggerId)) {
      return false;
    }

    for (PhpDebuggerInfo debugger : newDebuggers) {
      if (StringUtil.equals(PhpDebugUtil.getDebuggerId(debugger), debuggerId)) {
        return true;
      }
    }

    return false;
  }

  @NlsContexts.NotificationContent
  public static @NotNull String validatePhpInfo(@NotNull PhpInterpreter interpreter,
                                                @NotNull PhpInfo newInfo,
                                                @Nullable PhpInfo oldInfo) {
    // Checked in order: no debuggers, then a missing or changed debugger list, then remote-only
    // cases; the first match decides the message.
    if (newInfo.getDebuggers().isEmpty()) {
      return PhpBundle.message("validation.no.debug.extension.is.installed");
    }
    if (oldInfo == null || !oldInfo.getDebuggers().equals(newInfo.getDebuggers())) {
      return PhpBundle.message("validation.debug.extension.is.updated");
    }

    if (interpreter.isRemote()) {
      final String debuggerId = interpreter.getDebuggerId();
      if (StringUtil.isNotEmpty(debuggerId) && StringUtil.equals("Zend Debugger", PhpDebugUtil.getDebuggerNameById(debuggerId))) {
        return PhpBundle.message("validation.ssh.remote.debug.support", "Zend Debugger");
      }

      // oldInfo is non-null here because the previous check returned when it was null.
      final String oldSsh = oldInfo.getRemoteHost();
      final String newSsh = newInfo.getRemoteHost();
      if (!StringUtil.equals(oldSsh, newSsh)) {
        return PhpBundle.message("validation.debug.extension.is.updated");
      }

    }

    // For example, two debuggers are joined as "first, second" and inserted into the message.
    final String debuggersList = StringUtil.join(newInfo.getDebuggers(), ", ");

    return PhpBundle.message("validation.0.extension.is.installed.check.configuration.options", debuggersList);
  }
}
