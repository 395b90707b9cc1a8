/*
 * Turns a project's PHP interpreter settings into a PhpCommandSettings object for launching PHP. A
 * builder is created for a project, optionally given debug flags through its chained setters, and
 * then build() picks remote or local command creation, applies the interpreter's custom ini, adds
 * debugger options and then the interpreter's configuration options. The static helpers validate
 * an interpreter setup without building a command, resolve the PHP executable from a home path,
 * and offer shortcut factories that wrap the builder.
 */
package com.jetbrains.php.config.commandLine;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpConfigurationOptionData;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpreterConfigurationActivity;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCommandSettingsBuilder {

  /**
   * Converts stored interpreter option data into command options; build() applies it to every
   * option the interpreter reports.
   */
  private static final Function<PhpConfigurationOptionData, PhpConfigurationOption> CONFIGURATION_OPTION_ADAPTER =
    configurationOption -> new PhpConfigurationOption(configurationOption.getName(), configurationOption.getValue());

  @NotNull protected final Project myProject;
  @Nullable protected final PhpInterpreter myInterpreter;
  /**
   * Both flags are read only in build(), so they must be set before it is called.
   */
  private boolean myLoadDebugExtension = false;
  private boolean myStartDebugger = false;

  public PhpCommandSettingsBuilder(@NotNull Project project, @NotNull PhpInterpreter interpreter) {
    myProject = project;
    myInterpreter = interpreter;
  }

  /**
   * The project's configured interpreter may be absent, in which case build() fails with the
   * interpreter-not-found message rather than this constructor.
   */
  public PhpCommandSettingsBuilder(@NotNull Project project) {
    myProject = project;
    myInterpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
  }

  @NotNull
  public PhpCommandSettingsBuilder loadDebugExtension() {
    myLoadDebugExtension = true;
    return this;
  }

  @NotNull
  public PhpCommandSettingsBuilder loadAndStartDebug(boolean startDebugger) {
    // Passing false clears both flags, so it also undoes an earlier loadDebugExtension() call; the
    // last setter called wins.
    myLoadDebugExtension = startDebugger;
    myStartDebugger = startDebugger;
    return this;
  }

  @NotNull
  public PhpCommandSettingsBuilder loadAndStartDebug() {
    return loadAndStartDebug(true);
  }

  @NotNull
  public PhpCommandSettings build() throws ExecutionException {
    if (myInterpreter == null) {
      throw new ExecutionException(getInterpreterNotFoundError());
    }

    // Remote commands come from the remote interpreter manager, while local ones are built from
    // the resolved PHP binary path.
    PhpCommandSettings command = myInterpreter.isRemote() ? createRemoteSettings() : createLocalSettings();
    String customIni = myInterpreter.getCustomIni();
    if (StringUtil.isNotEmpty(customIni)) {
      command.setCustomIni(customIni);
    }
    if (myLoadDebugExtension) {
      // Debug options are added before the interpreter's configuration options, so they appear
      // earlier in the command's option list.
      Collection<String> debugOptions = getDebugOptions(myStartDebugger, myProject, myInterpreter);
      debugOptions.forEach(command::addOption);
    }

    command.addConfigurationOptions(ContainerUtil.map(myInterpreter.getConfigurationOptions(), CONFIGURATION_OPTION_ADAPTER));

    return command;
  }

  /**
   * Returns an empty list when there is no interpreter or it has no debugger id. Otherwise it adds
   * a zend extension option if a debugger extension is set, and, only when startDebugger is true
   * and the project debug settings allow passing options, it adds the debug extension's own
   * options for the chosen host.
   */
  public static Collection<String> getDebugOptions(boolean startDebugger, @NotNull Project project, @Nullable PhpInterpreter interpreter)
    throws ExecutionException {
    if (interpreter != null && !StringUtil.isEmpty(interpreter.getDebuggerId())) {
      Collection<String> debugOptions = new ArrayList<>();
      String extension = interpreter.getDebuggerExtension();
      if (StringUtil.isNotEmpty(extension)) {
        debugOptions.add(PhpConfigurationOption.createZendExtensionOption(extension).getText());
      }
      if (startDebugger) {
        PhpProjectDebugConfiguration.State configuration = PhpProjectDebugConfiguration.getInstance(project).getState();
        if (configuration.isLocalPassConfigurationOptions()) {
          PhpDebugExtension debugExtension = PhpDebugUtil.getDebugExtensionByDebuggerId(interpreter.getDebuggerId());
          String remoteHost = null;
          // For remote interpreters the host comes from the remote manager, which must be
          // available or the call fails.
          if (interpreter.isRemote()) {
            PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
            if (manager == null) {
              throw new ExecutionException(PhpRemoteInterpreterManager.getRemoteInterpreterPluginIsDisabledErrorMessage());
            }
            remoteHost = manager.getRemoteHost(project, interpreter.getName(), interpreter.getPhpSdkAdditionalData());
          }
          remoteHost = StringUtil.notNullize(remoteHost, "127.0.0.1");
          List<PhpConfigurationOption> configOptions =
            debugExtension.getDebugConfigurationsOptions(project, remoteHost, interpreter);
          debugOptions.addAll(ContainerUtil.map(configOptions, PhpConfigurationOption::getText));
        }
      }
      return debugOptions;
    }
    return Collections.emptyList();
  }

  @NotNull
  protected PhpCommandSettings createRemoteSettings() throws ExecutionException {
    PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
    if (manager == null) {
      throw new ExecutionException(PhpRemoteInterpreterManager.getRemoteInterpreterPluginIsDisabledErrorMessage());
    }
    return manager.createPhpCommand(myProject, myInterpreter.getPhpSdkAdditionalData());
  }

  @NotNull
  protected PhpCommandSettings createLocalSettings() throws ExecutionException {
    PhpCommandLinePathProcessor pathProcessor = PhpCommandLinePathProcessor.LOCAL;
    // build() returns early when the interpreter is null, so this holds when called from there.
    assert myInterpreter != null;
    String interpreterBinaryFileLocation = findPhpBinary(myInterpreter.getHomePath()).getPath();
    String path = pathProcessor.process(interpreterBinaryFileLocation);
    // Local commands carry no SDK additional data, unlike the remote path.
    return create(path, pathProcessor, null);
  }

  @Nullable
  public static String validate(@NotNull Project project) {
    return validate(project, null);
  }

  /**
   * Returns null when the setup is usable and otherwise an error message, so callers can show the
   * text directly. Without a name it checks the project's interpreter, and when none is found it
   * tries detecting and configuring interpreters before giving up.
   */
  @Nullable
  public static String validate(@NotNull Project project, @Nullable String interpreterName) {
    try {
      PhpInterpretersManagerImpl interpretersManager = PhpInterpretersManagerImpl.getInstance(project);
      PhpInterpreter interpreter = interpreterName == null
                                   ? PhpProjectConfigurationFacade.getInstance(project).getInterpreter()
                                   : interpretersManager.findInterpreter(interpreterName);

      if (interpreter == null) {
        interpreter = PhpInterpreterConfigurationActivity.findAndConfigureInterpreters(project, false);
      }
      if (interpreter == null) {
        return getInterpreterNotFoundError();
      }

      PhpSdkAdditionalData data = interpreter.getPhpSdkAdditionalData();
      // A non-empty message from the SDK data check is returned as is and stops further checks.
      String validate = data.validate(project, null);
      if (StringUtil.isNotEmpty(validate)) {
        return validate;
      }

      // The binary is looked up on the local file system, so remote interpreters skip this step.
      if (!interpreter.isRemote()) {
        findPhpBinary(interpreter.getHomePath());
      }
    }
    catch (ExecutionException e) {
      // Failures from findPhpBinary and the other checks become the returned message instead of
      // propagating.
      return e.getMessage();
    }
    return null;
  }

  public static PhpCommandSettings create(@NotNull String pathToBinary,
                                          @NotNull PhpCommandLinePathProcessor pathProcessor,
                                          @Nullable PhpSdkAdditionalData data) {
    return new PhpCommandSettings(pathToBinary, pathProcessor, data);
  }

  @NotNull
  public static PhpCommandSettings create(@NotNull Project project, boolean withDebuggerOptions) throws ExecutionException {
    // Uses the project's configured interpreter; a true flag both loads the debug extension and
    // starts the debugger.
    return new PhpCommandSettingsBuilder(project).loadAndStartDebug(withDebuggerOptions).build();
  }

  @NotNull
  public static PhpCommandSettings create(@NotNull Project project, @NotNull PhpInterpreter interpreter, boolean withDebuggerOptions)
    throws ExecutionException {
    return new PhpCommandSettingsBuilder(project, interpreter).loadAndStartDebug(withDebuggerOptions).build();
  }

  @NotNull
  public static VirtualFile findPhpBinary(@Nullable String phpHome) throws ExecutionException {
    // The file lookup runs as a non-blocking read action but waits for its result, so this call
    // blocks until the lookup finishes.
    VirtualFile virtualFile = ReadAction.nonBlocking(() -> PhpRunUtil.findFileOrDirectory(phpHome, false)).executeSynchronously();
    if (virtualFile == null) {
      throw new ExecutionException(PhpBundle.message("validation.value.is.not.specified.or.invalid", "PHP home"));
    }
    // A home directory is resolved to its PHP_EXECUTABLE child, whereas a home path that already
    // points at a file is returned unchanged without looking for that name.
    if (virtualFile.isDirectory()) {
      String phpExecutableName = PhpProjectConfigurationFacade.PHP_EXECUTABLE;
      VirtualFile file = virtualFile.findChild(phpExecutableName);
      // Both a missing child and a child that is itself a directory are rejected with an
      // ExecutionException.
      if (file == null) {
        throw new ExecutionException(PhpBundle.message("validation.0.not.found.at.1", phpExecutableName, virtualFile.getPresentableUrl()));
      }
      else if (file.isDirectory()) {
        throw new ExecutionException(PhpBundle.message("validation.0.is.not.a.directory", file.getPresentableUrl()));
      }
      return file;
    }
    return virtualFile;
  }

  @Nls
  public static String getInterpreterNotFoundError() {
    // Shared by build() and validate() so both report a missing interpreter with the same text.
    return PhpBundle.message("validation.value.is.not.specified.or.invalid", PhpBundle.message("interpreter"));
  }
}
