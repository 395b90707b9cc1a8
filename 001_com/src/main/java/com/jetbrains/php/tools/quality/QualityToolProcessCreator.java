/*
 * Builds and runs PHP quality-tool processes, either locally, through a remote interpreter, or by
 * launching the tool path directly. `getToolOutput` runs one command synchronously and returns its
 * captured output. `runToolProcess` first applies several gates (project trust, active
 * application, active project, blacklist), then may save the edited file. It then hands
 * `createProcessHandler` to a shared five-thread executor and enforces a timeout on the started
 * process. `createProcessHandler` picks the launch route from the interpreter settings, and all
 * routes log their command line at debug level through `logProcessStart`.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.ide.impl.ProjectUtil;
import com.intellij.ide.trustedProjects.TrustedProjects;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.ex.ApplicationEx;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.commandLine.PhpCommandLinePathProcessor;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.interpreters.PhpSdkFileTransfer;
import com.jetbrains.php.debug.xdebug.XdebugUtil;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class QualityToolProcessCreator {

  private static final Logger LOG = Logger.getInstance(QualityToolProcessCreator.class);

  /**
   * Shared by every `runToolProcess` call, so at most five tools run at once and further
   * submissions queue. Time spent queued counts against the caller's `future.get` timeout, because
   * that clock starts at submission.
   */
  static final ExecutorService QUALITY_TOOL_EXECUTOR =
    Executors.newFixedThreadPool(5, ConcurrencyUtil.newNamedThreadFactory("PHP tool executor"));
  /**
   * 15 * 60 * 1000 = 900000 ms. Used as the timeout for runs that are not on-the-fly.
   */
  static final int FIFTEEN_MINUTES = 15 * 60 * 1000;

  /**
   * Do not allocate PTY (pseudo-terminal) for the process.
   */
  public static final Key<? super Boolean> NO_PTY = Key.create("NO_PTY");

  /**
   * Synchronous path: builds the command, runs it through `PhpExecutionUtil` and returns its
   * captured output, honouring `timeoutMillis`. Unlike `runToolProcess`, it fails loudly instead
   * of silently returning.
   */
  public static @NotNull ProcessOutput getToolOutput(@NotNull Project project,
                                                     @Nullable String interpreterId,
                                                     @NotNull String path,
                                                     int timeoutMillis,
                                                     @NotNull @NlsContexts.ProgressTitle String title,
                                                     @Nullable JComponent component,
                                                     String @NotNull ... params) throws ExecutionException {
    // An untrusted project raises an exception here, whereas `runToolProcess` only logs and
    // returns.
    if (!TrustedProjects.isProjectTrusted(project)) {
      throw new ExecutionException(PhpBundle.message("dialog.message.execution.quality.tools.in.untrusted.project.prohibited"));
    }
    // `data` stays null when no interpreter id is given or none matches, and then the validation
    // below is skipped.
    final PhpSdkAdditionalData data = StringUtil.isNotEmpty(interpreterId)
                                      ? PhpInterpretersManagerImpl.getInstance(project).findInterpreterDataById(interpreterId)
                                      : null;
    final String validationErrors = data != null ? data.validate(project, null) : null;
    if (StringUtil.isNotEmpty(validationErrors)) {
      throw new ExecutionException(validationErrors);
    }
    final PhpCommandSettings command;
    final PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);
    // A backslash in the tool path selects the route that launches the interpreter executable with
    // the tool path as its first argument. Any other path is launched as the executable itself.
    // `requireNonNull` throws if the interpreter has no executable path.
    if (interpreter != null && path.contains("\\")) {
      // Windows-style tool path: run the tool script through the interpreter
      command =
        PhpCommandSettings.createHelperCommand(project, Objects.requireNonNull(interpreter.getPathToPhpExecutable()),
                                               PhpCommandLinePathProcessor.IDENTICAL, data);
      command.addPathArgument(path);
      disableXDebugOptions(project, interpreter, command);
    }
    else {
      command = PhpCommandSettings.createHelperCommand(project, path, PhpCommandLinePathProcessor.IDENTICAL, data);
    }
    // Set on both routes, so Xdebug is switched off through the environment even when no `-d`
    // options were added.
    command.addEnv("XDEBUG_MODE", "off");
    // Arguments follow the tool path in the order given and are added unchanged.
    Arrays.stream(params).forEach(command::addArgument);
    logProcessStart(path, "", params);
    return PhpExecutionUtil.getProcessOutput(project, data, command.createGeneralCommandLine(), title, component, timeoutMillis);
  }

  /**
   * Turns each Xdebug disable setting of the form "-dname=value" into a configuration option. For
   * example, "-dfoo=bar" yields name "foo" and value "bar". The text after the first "-d" must
   * split on "=" into exactly two parts, as the assertions require. Nothing is added when the list
   * is empty.
   */
  static void disableXDebugOptions(@NotNull Project project, PhpInterpreter interpreter, PhpCommandSettings command) {
    final List<String> xDebugOptions = getXDebugOptions(interpreter, project);
    if (!xDebugOptions.isEmpty()) {
      command.addConfigurationOptions(ContainerUtil.map(xDebugOptions, o -> {
        String opt = StringUtil.substringAfter(o, "-d"); //NON-NLS
        assert opt != null;
        String[] parts = opt.split("="); //NON-NLS
        assert parts.length == 2;
        return new PhpConfigurationOption(parts[0], parts[1]);
      }));
    }

  }

  /**
   * Runs quality tool and processes its output.
   *
   * @throws ExecutionException when it was not possible to run specified interpreter;
   *                            when SDK configuration is invalid, e.g. when invalid remote SDK credentials are specified;
   *                            when process could not be launched;
   */
  public static void runToolProcess(@Nullable Project project,
                                    @Nullable String interpreterId,
                                    @NotNull String path,
                                    int timeout,
                                    @Nullable QualityToolBlackList blackList,
                                    @NotNull QualityToolMessageProcessor messageProcessor,
                                    @Nullable String workingDirectory,
                                    @Nullable VirtualFile originalFile,
                                    @Nullable PhpSdkFileTransfer fileTransfer,
                                    @Nullable Map<String, String> environment,
                                    boolean isOnTheFly,
                                    String... params) throws ExecutionException {
    // Each of the following gates returns without an exception and without reporting anything to
    // `messageProcessor`, so the caller just sees no results.
    if (project != null && !TrustedProjects.isProjectTrusted(project)) {
      LOG.info("Quality tools can't be run in untrusted project");
      return;
    }
    if (!ApplicationManager.getApplication().isActive()) {
      LOG.info("Don't run quality tools for background project");
      return;
    }
    // If some project is active and differs from the one passed in, the run is skipped. This
    // includes the case where `project` is null but a frame project exists, because `equals(null)`
    // is false.
    Project frameProject = ProjectUtil.getActiveProject();
    if (frameProject != null && !frameProject.equals(project)) {
      LOG.info("Don't run quality tools for second project");
      return;
    }

    if (blackList != null && originalFile != null && blackList.containsFile(originalFile)) {
      return;
    }

    FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
    if (originalFile != null) {
      ApplicationEx app = ApplicationManagerEx.getApplicationEx();
      // Only batch runs save first, and only when the file has unsaved changes and saving is
      // allowed, so that the tool reads the current text from disk. The document is fetched under
      // a read action and saved on the event thread. `invokeAndWait` blocks this caller until the
      // save finishes.
      if (!isOnTheFly && fileDocumentManager.isFileModified(originalFile) && app.isSaveAllowed()) {
        @Nullable Document document = ReadAction.compute(() -> fileDocumentManager.getDocument(originalFile));
        //noinspection CodeBlock2Expr
        app.invokeAndWait(() -> {
          fileDocumentManager.saveDocument(document);
        });
      }
    }

    final ProcessHandler processHandler;
    // Lets the timeout branch reach the handler the worker created, since `future.get` never
    // returns it in that case.
    final AtomicReference<ProcessHandler> startedHandler = new AtomicReference<>();
    Future<ProcessHandler> future = null;
    try {
      // Run the tool on a separate executor and wait for it no longer than the given timeout.
      future = QUALITY_TOOL_EXECUTOR.submit(() -> {
        ProcessHandler p =
          createProcessHandler(project, path, interpreterId, messageProcessor, workingDirectory, fileTransfer, environment,
                               params);
        startedHandler.set(p);
        p.startNotify();
        // The worker waits up to `timeout` for the process, while the caller also waits up to
        // `timeout` measured from submission. Whichever limit is hit first decides which branch
        // below handles the hang.
        p.waitFor(timeout); // wait for process completion, but not longer than the timeout
        return p;
      });
      processHandler = future.get(timeout, TimeUnit.MILLISECONDS);
      if (!processHandler.isProcessTerminated()) {
        processHandler.destroyProcess();
        messageProcessor.addInternalMessage(1, getHangupMessage(path, timeout, params),
                                            QualityToolMessageProcessor.ErrorMessageType.TIMEOUT);
      }
    }
    catch (TimeoutException e) {
      // The caller's wait expired. The worker is interrupted and any process it already started is
      // destroyed, so that it does not keep running in the background.
      future.cancel(true);
      final ProcessHandler started = startedHandler.get();
      if (started != null && !started.isProcessTerminated()) {
        started.destroyProcess();
      }
      // An empty timeout message is replaced by one naming the tool path and the timeout in
      // milliseconds.
      final String errorMessage = StringUtil.isEmpty(e.getMessage())
                                  ? PhpBundle.message("no.response.from.0.after.1.ms", path, timeout)
                                  : e.getMessage();
      throw new ExecutionException(errorMessage);
    }
    catch (InterruptedException | java.util.concurrent.ExecutionException e) {
      // Failures inside the worker, including an `ExecutionException` thrown by
      // `createProcessHandler`, arrive wrapped by the future. They are rethrown with that cause
      // attached.
      throw new ExecutionException(e);
    }
  }

  /**
   * Runs quality tool and processes its output.
   */
  public static void runToolProcess(@NotNull QualityToolAnnotatorInfo info,
                                    @Nullable QualityToolBlackList blackList,
                                    @NotNull QualityToolMessageProcessor messageProcessor,
                                    @Nullable String workingDirectory,
                                    @Nullable PhpSdkFileTransfer fileTransfer,
                                    @Nullable Map<String, String> environment,
                                    List<String> params) throws ExecutionException {
    // On-the-fly runs use the timeout from `info`. Every other run gets `FIFTEEN_MINUTES`.
    runToolProcess(info.getProject(), info.getInterpreterId(), info.getToolPath(), info.isOnTheFly() ? info.getTimeout() : FIFTEEN_MINUTES,
                   blackList, messageProcessor, workingDirectory, info.getOriginalFile(), fileTransfer, environment, info.isOnTheFly(),
                   ArrayUtilRt.toStringArray(params));
  }

  /**
   * Chooses one of three routes: a remote interpreter, a local interpreter, or running `path`
   * itself. The last route is taken when the project is null, the interpreter id is empty, or a
   * local interpreter has no executable path. An id that matches no interpreter is an error rather
   * than a fallback.
   */
  public static ProcessHandler createProcessHandler(@Nullable Project project,
                                                    @NotNull String path,
                                                    @Nullable String interpreterId,
                                                    @NotNull QualityToolMessageProcessor messageProcessor,
                                                    @Nullable String workingDirectory,
                                                    @Nullable PhpSdkFileTransfer fileTransfer,
                                                    Map<String, String> environment,
                                                    String... params) throws ExecutionException {
    if (project != null && StringUtil.isNotEmpty(interpreterId)) {
      final PhpInterpretersManagerImpl sdkManager = PhpInterpretersManagerImpl.getInstance(project);
      final PhpInterpreter interpreter = sdkManager.findInterpreterById(interpreterId);
      if (interpreter != null) {
        if (interpreter.isRemote()) {
          final PhpRemoteInterpreterManager interpreterManager = PhpRemoteInterpreterManager.getInstance();
          if (interpreterManager != null) {
            final PhpSdkAdditionalData data = interpreter.getPhpSdkAdditionalData();
            // Remote settings are validated before any command is built, and any error text aborts
            // the run.
            final String validationErrors = data.validate(project, null);
            if (StringUtil.isNotEmpty(validationErrors)) {
              throw new ExecutionException(validationErrors);
            }

            PhpCommandSettings command;
            String executable = interpreter.getPathToPhpExecutable();
            // Same backslash rule as in `getToolOutput`, but here the tool path is set as the
            // script. The command is built with the remote path mapper.
            if (executable != null && path.contains("\\")) {
              // Windows-style tool path: run the tool script through the interpreter
              command = PhpCommandSettingsBuilder.create(executable, interpreterManager.createPathMapper(project, data), data);
              command.setScript(path);
              disableXDebugOptions(project, interpreter, command);
            } else {
              command = PhpCommandSettingsBuilder.create(path, interpreterManager.createPathMapper(project, data), data);
            }

            // Only this remote route drops empty parameters, and it adds them as path arguments so
            // the path mapper can translate them. The local routes pass `params` through verbatim.
            for (String param : params) {
              if (!StringUtil.isEmpty(param)) {
                command.addPathArgument(param);
              }
            }

            if (StringUtil.isNotEmpty(workingDirectory)) {
              command.setWorkingDir(workingDirectory);
            }

            // Applied after the arguments and working directory are set, so the transfer sees the
            // complete command.
            if (fileTransfer != null) {
              fileTransfer.updateCommand(command);
            }

            // Logged with an empty path, because the command's own arguments are what get printed.
            logProcessStart("", command.getWorkingDirectory(), ArrayUtil.toStringArray(command.getArguments()));
            GeneralCommandLine commandLine = command.createGeneralCommandLine();
            commandLine.withEnvironment(environment);
            // Marks the command line with `NO_PTY` so that no pseudo-terminal is allocated for it.
            commandLine.putUserData(NO_PTY, true); // do not allocate PTY
            return interpreterManager.getRemoteToolProcessHandler(project, messageProcessor, data,
                                                                   commandLine,
                                                                   command.getAdditionalMappings());
          }
          else {
            // A remote interpreter cannot run without the remote manager, so this reports that the
            // remote interpreter plugin is disabled.
            throw new ExecutionException(PhpRemoteInterpreterManager.getRemoteInterpreterPluginIsDisabledErrorMessage());
          }
        }
        else {
          // Local interpreter route, in this order: interpreter executable, Xdebug disable options
          // as raw parameters, tool path, then `params`.
          GeneralCommandLine cl = new GeneralCommandLine();
          if (StringUtil.isNotEmpty(workingDirectory)) {
            cl.setWorkDirectory(workingDirectory);
          }
          final String interpreterPath = interpreter.getPathToPhpExecutable();
          if (interpreterPath != null) {
            cl.setExePath(interpreterPath);
            List<String> xDebugOptions = getXDebugOptions(interpreter, project);
            if (!xDebugOptions.isEmpty()) {
              cl.addParameters(xDebugOptions);
            }
            cl.addParameter(path);
            cl.addParameters(params);
            cl.withEnvironment(environment);
            logProcessStart(path, workingDirectory, params);
            return new QualityToolProcessHandler(cl, messageProcessor);
          }
        }
      }
      else {
        // The project and interpreter id were supplied but no interpreter matched.
        throw new ExecutionException(PhpBundle.message("can.not.find.specified.interpreter"));
      }
    }

    // Direct route: `path` is the executable and `params` are its arguments.
    GeneralCommandLine cl = new GeneralCommandLine();
    if (StringUtil.isNotEmpty(workingDirectory)) {
      cl.setWorkDirectory(workingDirectory);
    }
    cl.setExePath(path);
    cl.addParameters(params);
    cl.withEnvironment(environment);
    logProcessStart(path, workingDirectory, params);
    return new QualityToolProcessHandler(cl, messageProcessor);
  }

  /**
   * Resolves the Xdebug version for this interpreter on every call and returns the settings that
   * disable it.
   */
  private static List<String> getXDebugOptions(PhpInterpreter interpreter, @NotNull Project project) {
    return XdebugUtil.getXDebugVersion(interpreter, project).getDisableSettings();
  }

  @SuppressWarnings("SameParameterValue")
  public static void logProcessStart(String path, String workingDir, String... params) {
    logProcessStart(path, workingDir, false, params);
  }

  /**
   * Writes a debug line, for example "Running quality tool from working dir: /w" followed by a new
   * line and "phpcs -q" for path "phpcs" and params ["-q"]. When `fix` is true, " (quick-fix) " is
   * inserted after "tool". A null `workingDir` is printed as "null" by `StringBuilder`.
   */
  public static void logProcessStart(String path, String workingDir, boolean fix, String... params) {
    StringBuilder buf = new StringBuilder();
    buf.append("Running quality tool").append(fix ? " (quick-fix) " : " ").append("from working dir: ").append(workingDir).append("\n");
    buf.append(path);
    Arrays.stream(params).forEach(param -> {
      buf.append(' ').append(param);
    });
    LOG.debug(buf.toString());
  }

  @NotNull
  @InspectionMessage
  public static String getHangupMessage(@Nullable String path, int timeout, String[] params) {
    LOG.info("No response from " + path + " after " + timeout + " ms");
    HtmlBuilder infoMessage = new HtmlBuilder();
    infoMessage.append(PhpBundle.message("can.not.correctly.run.the.tool.with.parameters")).append("\n");
    Arrays.stream(params).forEach((@NlsSafe String param) -> {
      infoMessage.append("  ").append(param).append("\n");
    });
    infoMessage.append(PhpBundle.message("possible.tool.process.hangup.after.0.sec", (timeout / 1000)));
    return infoMessage.toString();
  }
}
