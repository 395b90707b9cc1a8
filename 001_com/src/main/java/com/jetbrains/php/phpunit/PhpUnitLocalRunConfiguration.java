/*
 * Defines a PHPUnit run configuration that checks its settings, turns them into a PHP command line
 * and runs that command with a test console. A run starts in getState, which takes the interpreter
 * from getInterpreter and the command from createCommand. fillTestArguments then resolves the
 * PHPUnit settings for the working directory, works out the PHPUnit version, and picks either the
 * PHPUnit executable or a helper script. The CommandLineState built in getState(env, command)
 * starts the process, attaches listeners that watch its output, and sets up the console and
 * restart actions. Refactoring support writes renamed test classes and methods back into the
 * stored settings through ClassAndMethodData, and the path fields are converted on serialization
 * and registered for path updates.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.LocatableConfiguration;
import com.intellij.execution.configurations.PtyCommandLine;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.configurations.RuntimeConfigurationWarning;
import com.intellij.execution.process.CapturingProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.testframework.AbstractTestProxy;
import com.intellij.execution.testframework.TestRunnerBundle;
import com.intellij.execution.testframework.autotest.ToggleAutoTestAction;
import com.intellij.execution.testframework.sm.runner.SMRunnerConsolePropertiesProvider;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.testframework.sm.runner.ui.SMTestRunnerResultsForm;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.refactoring.listeners.UndoRefactoringElementAdapter;
import com.intellij.util.PathUtil;
import com.intellij.util.PlatformUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.actions.ComposerInstallAction;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.composer.lib.ComposerLibraryServiceFactory;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandLinePathProcessor;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.interpreters.PhpSdkHelpersManager;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.phpunit.actions.PhpUnitRerunFailedTestsAction;
import com.jetbrains.php.run.PhpAsyncRunConfiguration;
import com.jetbrains.php.run.PhpRefactoringListenerRunConfiguration;
import com.jetbrains.php.run.PhpRunConfigurationExtensionsManager;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.run.RunConfigurationInterpreterProvider;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.testFramework.PhpTestFrameworkVersionCache;
import com.jetbrains.php.testFramework.PhpTestFrameworksConfigurable;
import com.jetbrains.php.testFramework.run.PhpTestRunConfiguration;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.util.PhpConfigurationUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Run configuration for PHPUnit tests whose settings hold command line settings and test runner
 * settings. The test runner scope (Directory, Class, Method, XML or Pattern) drives validation,
 * the suggested name, the working directory and refactoring updates.
 */
@SuppressWarnings("SSBasedInspection")
public final class PhpUnitLocalRunConfiguration extends PhpRefactoringListenerRunConfiguration<PhpUnitRunConfigurationSettings> implements LocatableConfiguration, SMRunnerConsolePropertiesProvider, RunConfigurationInterpreterProvider, PhpAsyncRunConfiguration {

  /**
   * Group id for the notifications raised by the configuration migration listener further down.
   */
  public static final String PHPUNIT = "PHPUnit";

  private static final Logger LOG = Logger.getInstance(PhpUnitLocalRunConfiguration.class);

  /**
   * File name of the result cache that fillTestArguments places in the project base directory when
   * it adds a --cache-result-file option.
   */
  private static final String PHPUNIT_CACHE_RESULT_FILENAME = ".phpunit.result.cache";

  /**
   * Package-private, so instances are created from this package; the name is passed to the base
   * class unchanged.
   */
  PhpUnitLocalRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  @Override
  protected @NotNull PhpUnitRunConfigurationSettings createSettings() {
    return new PhpUnitRunConfigurationSettings();
  }

  /**
   * Converts the five stored test runner paths back from their serialized form. It must cover the
   * same paths as fixSettingsBeforeSerialization, otherwise a path written in serialized form
   * would be read back unconverted.
   */
  @Override
  protected void fixSettingsAfterDeserialization(@NotNull PhpUnitRunConfigurationSettings settings) {
    final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    testRunnerSettings.setDirectoryPath(PhpConfigurationUtil.deserializePath(testRunnerSettings.getDirectoryPath()));
    testRunnerSettings.setFilePath(PhpConfigurationUtil.deserializePath(testRunnerSettings.getFilePath()));
    testRunnerSettings.setConfigurationFilePath(PhpConfigurationUtil.deserializePath(testRunnerSettings.getConfigurationFilePath()));
    testRunnerSettings.setBootstrapFilePath(PhpConfigurationUtil.deserializePath(testRunnerSettings.getBootstrapFilePath()));
    testRunnerSettings.setParaTestPath(PhpConfigurationUtil.deserializePath(testRunnerSettings.getParaTestPath()));
  }

  /**
   * Mirror of the deserialization step, covering the same five paths that getPathsToUpdate tracks.
   * A new path field needs an entry here, in the method above and in getPathsToUpdate.
   */
  @Override
  protected void fixSettingsBeforeSerialization(@NotNull PhpUnitRunConfigurationSettings settings) {
    final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    testRunnerSettings.setDirectoryPath(PhpConfigurationUtil.serializePath(testRunnerSettings.getDirectoryPath()));
    testRunnerSettings.setFilePath(PhpConfigurationUtil.serializePath(testRunnerSettings.getFilePath()));
    testRunnerSettings.setConfigurationFilePath(PhpConfigurationUtil.serializePath(testRunnerSettings.getConfigurationFilePath()));
    testRunnerSettings.setBootstrapFilePath(PhpConfigurationUtil.serializePath(testRunnerSettings.getBootstrapFilePath()));
    testRunnerSettings.setParaTestPath(PhpConfigurationUtil.serializePath(testRunnerSettings.getParaTestPath()));
  }

  /**
   * Returns null when neither the configuration nor the project provides an interpreter. Otherwise
   * it builds the command with no extra environment variables and with debugging off.
   */
  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment env) throws ExecutionException {
    final PhpInterpreter interpreter = getInterpreter();
    if (interpreter == null) {
      return null;
    }

    return getState(env, createCommand(interpreter, Collections.emptyMap(), false));
  }

  /**
   * Validates the configuration and then returns the state for a command the caller has already
   * built; validation is skipped in a headless environment.
   */
  public RunProfileState
  checkAndGetState(@NotNull ExecutionEnvironment env, @NotNull PhpCommandSettings command) throws ExecutionException {
    try {
      if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
        checkConfiguration();
      }
    }
    catch (RuntimeConfigurationWarning ignored) {
    }
    catch (RuntimeConfigurationException e) {
      // Only errors stop the run. A warning is swallowed by the narrower catch above, which has to
      // stay before this broader one, while an error becomes an ExecutionException whose message
      // adds the configuration name.
      throw new ExecutionException(PhpBundle.message("0.for.1.run.configuration", e.getMessage(), getName()));
    }
    // ParaTest options that cannot be honoured only raise a warning notification offering to
    // disable ParaTest; the run still goes ahead with the same command.
    if (PhpUnitExecutionUtil.hasUnsupportedParaTestOptions(getProject(), getSettings().getTestRunnerSettings())) {
      showParaTestUnsupportedOptionNotification(true);
    }

    return getState(env, command);
  }

  /**
   * Wraps an already built command in a CommandLineState; the anonymous class captures the command
   * and uses it both to start the process and for path mapping in the console.
   */
  public @NotNull RunProfileState getState(@NotNull ExecutionEnvironment env, @NotNull PhpCommandSettings command) {
    return new CommandLineState(env) {

      @Override
      protected @NotNull ProcessHandler startProcess() throws ExecutionException {
        // Logged before the command line is created, so the event is recorded even when a later
        // step throws.
        PhpUnitRunConfigurationCounterCollector.logRunEvent(getSettings());

        GeneralCommandLine commandLine = command.createGeneralCommandLine(true);
        // Extensions may patch the command line after it is generated and before a process handler
        // is made from it, so the patched line is the one that runs.
        PhpRunConfigurationExtensionsManager.getInstance()
          .patchCommandLine(getRunConfiguration(), getRunnerSettings(), commandLine,
                            getEnvironment().getRunner().getRunnerId(), getEnvironment().getExecutor());
        // PtyCommandLine.isEnabled decides whether the process is started with a pseudo terminal.
        ProcessHandler processHandler = createProcessHandler(getProject(), command, PtyCommandLine.isEnabled(), commandLine);

        // Watches the output for a configuration migration hint; it receives the patched command
        // line so a migration run can reuse its executable and first parameter.
        processHandler.addProcessListener(new MyMigrationProcessAdapter(commandLine, command));

        PhpRunUtil.attachProcessOutputDebugDumper(processHandler);
        // Attaches the standard listener that reports the exit code to the project when the
        // process ends.
        ProcessTerminatedListener.attach(processHandler, getProject());
        return processHandler;
      }

      @Override
      public @NotNull ExecutionResult execute(@NotNull Executor executor, @NotNull ProgramRunner<?> runner) throws ExecutionException {
        // The process handler is created first because both the ParaTest listener and the console
        // attach to it.
        final ProcessHandler processHandler = startProcess();
        // A ParaTest run is recognised either by the dedicated executor or by the settings; in
        // both cases a manual duration strategy message is injected into the output.
        if (executor instanceof PhpParaTestExecutor || PhpUnitExecutionUtil.isUseParaTest(getProject(), getSettings().getTestRunnerSettings())) {
          forceManualDurationStrategy(processHandler);
        }

        // The console properties reuse the command's path processor, so file locations reported by
        // a remote interpreter map back to local files.
        final PhpUnitConsoleProperties properties = createTestConsoleProperties(executor, command.getPathProcessor());
        Ref<ConsoleView> ref = Ref.create();
        // The console is built on the event dispatch thread and this thread waits for it; the Ref
        // carries the console out of the lambda because a local variable cannot be assigned inside
        // one.
        ApplicationManager.getApplication().invokeAndWait(() -> {
          ref.set(PhpUnitExecutionUtil.createConsole(getProject(), processHandler, properties));
        });
        final ConsoleView consoleView = ref.get();

        // The empty suite hint is attached only when every path argument of the command is valid.
        if (!command.hasInvalidPathArguments()) {
          notifyIfTestSuitIsEmpty(getProject(), consoleView, processHandler);
        }

        final DefaultExecutionResult result = new DefaultExecutionResult(consoleView, processHandler);
        final PhpUnitRerunFailedTestsAction rerunFailedTestsAction = new PhpUnitRerunFailedTestsAction(consoleView, properties);
        // The model provider returns the results viewer only for a test runner console view, and
        // null for any other console.
        rerunFailedTestsAction.setModelProvider(() -> {
          if (consoleView instanceof SMTRunnerConsoleView) {
            return ((SMTRunnerConsoleView)consoleView).getResultsViewer();
          }
          return null;
        });
        // Rerunning failed tests and toggling auto-test become the restart actions of the result.
        result.setRestartActions(rerunFailedTestsAction, new ToggleAutoTestAction());
        return result;
      }
    };
  }

  /**
   * Warns that the tests ran without ParaTest. When the flag is set, the optional action switches
   * ParaTest off in this configuration's own test runner settings.
   */
  public void showParaTestUnsupportedOptionNotification(boolean disableParaTestAction) {
    Notification notification = PhpUnitUtil.NOTIFICATION_GROUP.createNotification(
      PhpBundle.message("notification.title.paratest.doesn.t.support.filter.option"),
      PhpBundle.message("notification.content.tests.have.been.run.without.paratest"),
      NotificationType.WARNING
    );
    if (disableParaTestAction) {
      notification.addAction(new NotificationAction(PhpBundle.message("notification.content.disable.paratest")) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
          getSettings().getTestRunnerSettings().setUseParaTest(false);
        }
      });
    }
    notification.setSuggestionType(true);
    // The do-not-ask option is keyed by UnsupportedParaTestOption, and the notification is shown
    // only when canShowFor allows it for the project.
    notification.configureDoNotAskOption("UnsupportedParaTestOption", PhpBundle.message("notification.title.paratest.doesn.t.support.filter.option"));

    if (notification.canShowFor(getProject())) {
      notification.notify(getProject());
    }
  }

  /**
   * Adds a one-shot listener. At the first output chunk that starts with the TeamCity service
   * message prefix, it emits one extra stdout message that selects the manual duration strategy.
   */
  private static void forceManualDurationStrategy(ProcessHandler processHandler) {
    processHandler.addProcessListener(new ProcessListener() {
      private boolean isExecuted = false;

      @Override
      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        if (isExecuted) return;

        if (event.getText().startsWith("##teamcity[")) {
          // The flag is set first, so the injected text, which carries the same prefix, cannot
          // trigger a second injection.
          isExecuted = true;
          processHandler.notifyTextAvailable("##teamcity[enteredTheMatrix durationStrategy='MANUAL']", ProcessOutputTypes.STDOUT);
        }
      }
    });
  }

  /**
   * Adds the empty suite hint only when the console is a test runner console, an interpreter is
   * known and no PHPUnit settings resolve. When settings do resolve, no listener is added at all.
   */
  public void notifyIfTestSuitIsEmpty(@NotNull Project project, @NotNull ConsoleView consoleView, @NotNull ProcessHandler processHandler) {
    if (!(consoleView instanceof SMTRunnerConsoleView)) return;

    final PhpInterpreter interpreter = getInterpreter();
    if (interpreter == null) return;

    final String interpreterName = interpreter.getName();
    // The working directory is resolved now, outside the listener, and reused after termination
    // for the Composer lookup and for the settings link.
    final VirtualFile workingDir = findWorkingDirectory(null, interpreter);
    final PhpUnitSettings phpUnitSettings = getOrCreateOnTheFlySettings(project, interpreterName, interpreter.isRemote(), workingDir);
    if (phpUnitSettings != null) return;

    // The checks run after the process terminates, when the results tree is complete.
    processHandler.addProcessListener(new ProcessListener() {
      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        final SMTestRunnerResultsForm resultViewer = (((SMTRunnerConsoleView)consoleView)).getResultsViewer();
        final AbstractTestProxy proxy = resultViewer.getRoot();
        // Warns only when the root is a root proxy with an empty suite and no tests reporter
        // attached; any other root ends the listener silently.
        if (!(proxy instanceof SMTestProxy.SMRootTestProxy) || !((SMTestProxy.SMRootTestProxy)proxy).isEmptySuite() ||
            ((SMTestProxy.SMRootTestProxy)proxy).isTestsReporterAttached()) {
          return;
        }

        final String title = PhpBundle.message("phpunit.not.tests.was.executed.title");

        ComposerConfigManager manager = ComposerConfigManager.getInstance(project);
        VirtualFile composerConfig = manager.getConfig(workingDir);
        // If composer.json requires a PHPUnit package while the vendor directory is missing, a
        // separate hint with Composer install actions is shown and the generic hint below is
        // skipped.
        if (composerConfig != null) {
          if (ComposerConfigUtils.findRequiresDirectiveValue(composerConfig, PhpUnitFrameworkType.getInstance()
            .getComposerPackageNames(), true) != null
              && !ComposerLibraryServiceFactory.getInstance(project, composerConfig).vendorDirExists()) {
            final Notification notification = PhpUnitUtil.NOTIFICATION_GROUP.createNotification(title, PhpBundle.message("validation.vendor.doesnt.exit"),
                                                                                                NotificationType.WARNING);
            notification.addAction(new ComposerInstallAction())
              .addAction(NotificationAction.createSimpleExpiring(
                PhpBundle.message("action.run.composer.install.text"),
                () -> new ComposerInstallAction().act(project, composerConfig, "PhpTestRunConfiguration")
              ))
              .setSuggestionType(true)
              .notify(project);
            return;
          }
        }

        // Otherwise the message names the remote interpreter, or for a local one the PHPUnit
        // settings of the working directory, falling back to the main settings name when none
        // exist.
        PhpUnitSettings settings = PhpUnitSettingsManager.getInstance(project).getLocalSettings(workingDir);
        String configurationName = settings == null ? PhpUnitSettings.MAIN : settings.getPresentableName(project);
        String env = interpreter.isRemote() ? "'" + interpreterName + "\' interpreter" : "'" + configurationName + "\' configuration";
        final String message = PhpBundle.message("phpunit.not.tests.was.executed.message", env);

        PhpUnitUtil.NOTIFICATION_GROUP.createNotification(title, message, NotificationType.WARNING)
                                      .setListener((notification, e) -> {
                                        // Only an activated hyperlink opens the test framework
                                        // settings. With no local settings for the directory it
                                        // shows new settings derived from the Composer config,
                                        // otherwise the existing ones.
                                        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                                          if (PhpUnitSettingsManager.getInstance(project).getLocalSettings(workingDir) == null) {
                                            PhpUiUtil.editConfigurable(project, new PhpTestFrameworksConfigurable(project, new PhpUnitComposerConfig().
                                              updateSettings(project, null, false, composerConfig)));
                                          }
                                          else {
                                            PhpUiUtil.editConfigurable(project, new PhpTestFrameworksConfigurable(project, PhpUnitSettingsManager.getInstance(project).getLocalSettings(workingDir)));
                                          }
                                        }
                                      })
                                      .setSuggestionType(true)
                                      .notify(project);
      }
    });
  }

  /**
   * Chooses the path processor for the console. A remote interpreter gets a path mapper from the
   * remote interpreter manager, while a local interpreter, a missing manager or a mapper failure
   * all leave the local processor.
   */
  @Override
  public @NotNull PhpUnitConsoleProperties createTestConsoleProperties(@NotNull Executor executor) {
    PhpCommandLinePathProcessor pathProcessor = null;
    final PhpInterpreter interpreter = getInterpreter();
    if (interpreter != null && interpreter.isRemote()) {
      final PhpRemoteInterpreterManager remoteInterpreterManager = PhpRemoteInterpreterManager.getInstance();
      if (remoteInterpreterManager != null) {
        try {
          pathProcessor = remoteInterpreterManager.createPathMapper(getProject(), interpreter.getPhpSdkAdditionalData());
        }
        catch (ExecutionException e) {
          // A mapping failure is only logged; the console still opens with local paths.
          LOG.info("Can not detect path mappings for selected interpreter: '" + interpreter.getName() + "'");
        }
      }
    }

    return createTestConsoleProperties(executor, pathProcessor == null ? PhpCommandLinePathProcessor.LOCAL : pathProcessor);
  }

  /**
   * The processor's path mapper feeds the location provider that turns reported test names into
   * source locations; the final true flag is passed to the console properties unchanged.
   */
  public @NotNull PhpUnitConsoleProperties createTestConsoleProperties(Executor executor, @NotNull PhpCommandLinePathProcessor processor) {
    final PhpPathMapper mapper = processor.createPathMapper(getProject());
    final PhpUnitQualifiedNameLocationProvider locationProvider = PhpUnitQualifiedNameLocationProvider.create(mapper);

    return new PhpUnitConsoleProperties<>(this, executor, locationProvider, true);
  }

  /**
   * Checks run in a fixed order and the first failure throws. The order is command line settings,
   * then the scope's target, then the alternative files and ParaTest, and last the PHPUnit
   * settings of a local interpreter.
   */
  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    final Project project = getProject();
    final PhpUnitRunConfigurationSettings settings = getSettings();
    final PhpInterpreter interpreter = getInterpreter();

    // Interpreter and command line settings are checked first, using the interpreter name stored
    // in this configuration's settings.
    PhpRunUtil.checkCommandLineSettings(project, settings.getCommandLineSettings(), settings.getCommandLineSettings().getInterpreterSettings().getInterpreterName());

    final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();

    // PHPUnit settings are resolved for the interpreter and working directory, and may be created
    // on the fly when defaults exist; without an interpreter they stay null.
    final PhpUnitSettings phpUnitConfiguration;
    if (interpreter != null) {
      final VirtualFile workingDir = findWorkingDirectory(null, interpreter);
      phpUnitConfiguration = getOrCreateOnTheFlySettings(project, interpreter.getName(), interpreter.isRemote(), workingDir);
    }
    else {
      phpUnitConfiguration = null;
    }

    switch (testRunnerSettings.getScope()) {
      case Directory:
        if (PhpRunUtil.findDirectory(testRunnerSettings.getDirectoryPath()) == null) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "Directory"));
        }
        break;
      case Class:
        final PsiFile file = PhpRunUtil.findPsiFile(project, testRunnerSettings.getFilePath());
        if (file == null) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "File"));
        }
        // Class and method lookups need indexes, so in dumb mode only the file's existence is
        // checked.
        if (!DumbService.getInstance(project).isDumb()) {
          getAndCheckClass(testRunnerSettings.getClassName(), file, project);
        }
        break;
      case Method:
        final PsiFile filePsi = PhpRunUtil.findPsiFile(project, testRunnerSettings.getFilePath());
        if (filePsi == null) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "File"));
        }
        if (!DumbService.getInstance(project).isDumb()) {
          final PhpClass clazz = getAndCheckClass(testRunnerSettings.getClassName(), filePsi, project);
          getAndCheckMethod(testRunnerSettings.getMethodName(), clazz);
        }
        break;
      case XML:
        // XML scope needs a configuration file, either from the alternative file option or from
        // the resolved PHPUnit settings; the error carries a fix that opens the test framework
        // settings.
        if ((!testRunnerSettings.isUseAlternativeConfigurationFile() && (phpUnitConfiguration == null || !phpUnitConfiguration.isUseConfigurationFile()))) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.press.fix.project.configuration",
                                                                "Default Configuration file", "PHPUnit"), PhpTestFrameworksConfigurable.createFix(project, PhpUnitFrameworkType.getInstance(), interpreter));
        }
        break;
      case Pattern:
        if (testRunnerSettings.getTestPatterns().isEmpty()) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.test.no.test.patterns"));
        }
        // Pattern scope accepts either a directory or a file as its base and fails only when
        // neither resolves.
        if (PhpRunUtil.findDirectory(testRunnerSettings.getDirectoryPath()) == null && PhpRunUtil.findFile(testRunnerSettings.getFilePath()) == null) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "File/Directory"));
        }
    }

    // Each optional file must be non-empty and a valid path when its option is set; options that
    // are not set are not inspected.
    if (testRunnerSettings.isUseAlternativeConfigurationFile()) {
      final String configFile = testRunnerSettings.getConfigurationFilePath();
      if (StringUtil.isEmpty(configFile)) {
        throw new RuntimeConfigurationError(PhpBundle.message("validation.value.path.to.value.should.be.specified", "configuration file", "\"Use alternative configuration file\" field"));
      }
      if (!PhpRunUtil.isValidFilePath(configFile)) {
        throw new RuntimeConfigurationError(PhpBundle.message("validation.value.path.to.value.is.invalid", "configuration file", "\"Use alternative configuration file\" field"));
      }
    }

    if (testRunnerSettings.isUseAlternativeBootstrapFile()) {
      final String bootstrapFile = testRunnerSettings.getBootstrapFilePath();
      if (StringUtil.isEmpty(bootstrapFile)) {
        throw new RuntimeConfigurationError(PhpBundle.message("validation.value.path.to.value.should.be.specified", "bootstrap file", "\"Use alternative bootstrap file\" field"));
      }
      if (!PhpRunUtil.isValidFilePath(bootstrapFile)) {
        throw new RuntimeConfigurationError(PhpBundle.message("validation.value.path.to.value.is.invalid", "bootstrap file", "\"Use alternative bootstrap file\" field"));
      }
    }

    if (testRunnerSettings.isUseParaTest()) {
      final String paraTestBinary = testRunnerSettings.getParaTestPath();
      if (StringUtil.isEmpty(paraTestBinary)) {
        throw new RuntimeConfigurationError(PhpBundle.message("validation.value.path.to.value.should.be.specified", "ParaTest binary", "\"Use ParaTest\" field"));
      }
      if (!PhpRunUtil.isValidFilePath(paraTestBinary)) {
        throw new RuntimeConfigurationError(PhpBundle.message("validation.value.path.to.value.is.invalid", "ParaTest binary", "\"Use ParaTest\" field"));
      }
    }

    // PHPUnit settings paths are checked only for a local interpreter, and a local run with no
    // resolved settings passes at this point.
    if (interpreter != null && !interpreter.isRemote()) {
      if (phpUnitConfiguration == null) return;
      if (phpUnitConfiguration.isUseConfigurationFile() &&
          !PhpRunUtil.isValidFilePath(phpUnitConfiguration.getConfigurationFilePath())) {
        throw new RuntimeConfigurationError(PhpBundle.message("validation.value.path.to.value.is.invalid.press.fix.project.configuration",
                                                              "configuration file", "\"Default Configuration file\" field", "PHPUnit"),
                                            PhpTestFrameworksConfigurable.createFix(project, PhpUnitFrameworkType.getInstance(), interpreter));
      }
      // The default bootstrap file is checked only when the run does not override it with its own
      // bootstrap file.
      if (!testRunnerSettings.isUseAlternativeBootstrapFile() &&
          phpUnitConfiguration.isUseBootstrapFile() &&
          !PhpRunUtil.isValidFilePath(phpUnitConfiguration.getBootstrapFilePath())) {
        throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "Bootstrap file"),
                                            PhpTestFrameworksConfigurable.createFix(project, PhpUnitFrameworkType.getInstance(), interpreter));
      }
      // A custom loader or phar load method needs a valid path to that file.
      if (phpUnitConfiguration.getLoadMethod() == PhpUnitSettings.LoadMethod.CUSTOM_LOADER &&
          !PhpRunUtil.isValidFilePath(
            phpUnitConfiguration.getCustomLoaderPath())) {
        throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "Custom loader"),
                                            PhpTestFrameworksConfigurable.createFix(project, PhpUnitFrameworkType.getInstance(), interpreter));
      }
      if (phpUnitConfiguration.getLoadMethod() == PhpUnitSettings.LoadMethod.PHPUNIT_PHAR) {
        if (!PhpRunUtil.isValidFilePath(phpUnitConfiguration.getPhpUnitPharPath())) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "phpunit.phar"),
                                              PhpTestFrameworksConfigurable.createFix(project, PhpUnitFrameworkType.getInstance(), interpreter));
        }
      }
    }
  }

  /**
   * Remote interpreters look up settings by interpreter and location, local ones by location only;
   * in the local case the interpreter argument is not used.
   */
  public static @Nullable PhpUnitSettings getPhpUnitSettings(@NotNull Project project, @Nullable PhpInterpreter interpreter,
                                                             boolean isRemote, @Nullable VirtualFile locationContext) {
    final PhpUnitSettingsManager manager = PhpUnitSettingsManager.getInstance(project);
    return isRemote ? manager.getSettingsByInterpreter(interpreter, locationContext) : manager.getLocalSettings(locationContext);
  }

  /**
   * Looks up settings by interpreter name and location. When none exist but default settings cover
   * the location, settings are created for the interpreter; otherwise null is returned.
   */
  public static @Nullable PhpUnitSettings getOrCreateOnTheFlySettings(@NotNull Project project, @Nullable String interpreterName,
                                                                      boolean isRemote, @Nullable VirtualFile locationContext) {
    final PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreter(interpreterName);
    final PhpUnitSettingsManager manager = PhpUnitSettingsManager.getInstance(project);
    PhpUnitSettings settings = getPhpUnitSettings(project, interpreter, isRemote, locationContext);
    if (settings == null && manager.getDefaultSettings(locationContext) != null) {
      settings = manager.getOrCreateByInterpreter(interpreter, true, locationContext);
    }
    return settings;
  }

  @Override
  public @NotNull SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    final PhpUnitRunConfigurationEditor editor = new PhpUnitRunConfigurationEditor(getProject());
    // The editor is wrapped by the extensions manager, which reads the editor's current
    // interpreter through the method reference.
    return PhpRunConfigurationExtensionsManager.getInstance().addExtensionEditor(editor, this, editor::getInterpreter);
  }

  @Override
  public boolean isGeneratedName() {
    return PhpRunUtil.isGeneratedName(this);
  }

  @Override
  protected boolean showVerboseOutput() {
    return false;
  }

  /**
   * Builds the name from the scope: the last segment of the directory path, the short class name,
   * the short class name and method joined by a dot, the configuration file name, or a label for
   * the patterns.
   */
  @Override
  public String suggestedName() {
    final PhpUnitTestRunnerSettings testRunnerSettings = getSettings().getTestRunnerSettings();
    final PhpUnitTestRunnerSettings.Scope scope = testRunnerSettings.getScope();

    final String name;
    switch (scope) {
      case Directory:
        // Example: the directory path /p/tests gives tests, and notNullize turns a null path into
        // an empty name.
        name = PathUtil.getFileName(StringUtil.notNullize(testRunnerSettings.getDirectoryPath()));
        break;
      case Class:
        name = PhpLangUtil.toShortName(StringUtil.notNullize(testRunnerSettings.getClassName()));
        break;
      case Method:
        final String shortName = PhpLangUtil.toShortName(StringUtil.notNullize(testRunnerSettings.getClassName()));
        name = shortName + "." + StringUtil.notNullize(testRunnerSettings.getMethodName());
        break;
      case XML:
        name = PathUtil.getFileName(StringUtil.notNullize(testRunnerSettings.getConfigurationFilePath()));
        break;
      case Pattern:
        List<PhpUnitTestPattern> patterns = testRunnerSettings.getTestPatterns();
        PhpUnitTestPattern firstItem = ContainerUtil.getFirstItem(patterns);
        if (firstItem == null) {
          name = PhpBundle.message("phpunit.config.empty.pattern");
          break;
        }
        // A pattern's label is its method name, or the short class name when the method name is
        // empty. With three patterns, the message receives that label and the count 2.
        String firstName = firstItem.getMethodName();
        if (StringUtil.isEmpty(firstName)) {
          firstName = PhpLangUtil.toShortName(firstItem.getClassFqn());
        }
        name = patterns.size() > 1 ? TestRunnerBundle.message("test.config.first.pattern.and.few.more", firstName, patterns.size() - 1) : firstName;
        break;

      default:
        // Reached only for a scope constant this switch does not list.
        throw new IncompatibleClassChangeError();
    }

    return name;
  }

  /**
   * In Method scope with a method name, that name becomes the action name. Example: a 25-character
   * name keeps its first 20 characters plus an ellipsis. A name of exactly 20 characters also gets
   * the ellipsis, since only lengths below 20 pass unchanged.
   */
  @Override
  public @Nullable String getActionName() {
    final PhpUnitTestRunnerSettings testRunnerSettings = getSettings().getTestRunnerSettings();
    final PhpUnitTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
    if (scope == PhpUnitTestRunnerSettings.Scope.Method && StringUtil.isNotEmpty(testRunnerSettings.getMethodName())) {
      final String methodName = testRunnerSettings.getMethodName();
      return methodName.length() < 20 ? methodName : methodName.substring(0, 20) + "...";
    }

    return super.getActionName();
  }

  /**
   * Resolves the working directory path in a fixed priority, and a non-blank configuration file
   * path wins in every scope. Example: /p/phpunit.xml gives /p. Without one, Directory scope
   * /p/tests also gives /p, the parent of the tested directory rather than the directory itself.
   */
  public @Nullable String getWorkingDirectory(@NotNull PhpUnitRunConfigurationSettings settings, @Nullable PhpUnitSettings phpUnitSettings) {
    final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();

    final String configurationFilePath = testRunnerSettings.getConfigurationFilePath();
    if (!StringUtil.isEmptyOrSpaces(configurationFilePath)) {
      return PathUtil.getParentPath(configurationFilePath);
    }

    final PhpUnitTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
    final String directoryPath = testRunnerSettings.getDirectoryPath();
    final String filePath = testRunnerSettings.getFilePath();
    String workingDirectory = null;
    switch (scope) {
      case Directory:
        if (!StringUtil.isEmptyOrSpaces(directoryPath)) {
          return PathUtil.getParentPath(directoryPath);
        }
        break;
      case Class:
      case Method:
        if (!StringUtil.isEmptyOrSpaces(filePath)) {
          return PathUtil.getParentPath(filePath);
        }
        break;
      case XML:
        // The run's alternative configuration file, else the PHPUnit settings' one, gives the
        // working directory: the directory holding the nearest composer.json.
        if (testRunnerSettings.isUseAlternativeConfigurationFile()) {
          workingDirectory = findComposerConfigDirectory(testRunnerSettings.getConfigurationFilePath());
        }
        else if (phpUnitSettings != null && phpUnitSettings.isUseConfigurationFile()) {
          workingDirectory = findComposerConfigDirectory(phpUnitSettings.getConfigurationFilePath());
        }
        break;
      // Pattern scope prefers the directory path and falls back to the file path, each giving its
      // parent.
      case Pattern:
        if (!StringUtil.isEmptyOrSpaces(directoryPath)) {
          return PathUtil.getParentPath(directoryPath);
        }
        else if (!StringUtil.isEmptyOrSpaces(filePath)) {
          return PathUtil.getParentPath(filePath);
        }
        break;
    }
    // Null when the scope's path is blank or, for XML scope, when no directory holding a
    // composer.json was found.
    return workingDirectory;
  }

  /**
   * Resolves the path from getWorkingDirectory to a directory through the interpreter. Callers in
   * this class pass null settings, so in that case XML scope only uses the alternative
   * configuration file.
   */
  public @Nullable VirtualFile findWorkingDirectory(@Nullable PhpUnitSettings phpUnitSettings, @Nullable PhpInterpreter interpreter) {
    final String workingDirectoryPath = getWorkingDirectory(getSettings(), phpUnitSettings);
    return PhpTestRunConfiguration.findDirectory(getProject(), interpreter, workingDirectoryPath);
  }

  /**
   * Maps a file path to the directory of the composer.json that ComposerConfigManager finds for
   * it; a missing file, config or parent at any step gives null.
   */
  private @Nullable String findComposerConfigDirectory(@Nullable String path) {
    VirtualFile file = PhpTestRunConfiguration.findFileOrDirectory(getProject(), getInterpreter(), path);
    if (file == null) return null;
    VirtualFile composerConfig = ComposerConfigManager.getInstance(myProject).getConfig(file);
    VirtualFile configParent = composerConfig != null ? composerConfig.getParent() : null;
    return configParent != null ? configParent.getPath() : null;
  }

  /**
   * Shortcut that uses the stored settings and a fresh, empty argument list.
   */
  public PhpCommandSettings createCommand(@NotNull PhpInterpreter interpreter, @NotNull Map<String,String> envParameters, boolean enableDebug) throws ExecutionException {
    return createCommand(interpreter, getSettings(), envParameters, new SmartList<>(), enableDebug);
  }

  public PhpCommandSettings
  createCommand(@NotNull PhpInterpreter interpreter, @NotNull PhpUnitRunConfigurationSettings settings, @NotNull Map<String, String> envParameters,
                @NotNull List<String> arguments, boolean enableDebug) throws ExecutionException {

    final Project project = getProject();

    final PhpCommandSettings command = new PhpCommandSettingsBuilder(project, interpreter)
      .loadAndStartDebug(enableDebug)
      .build();
    // Under ParaTest, the debug options are joined with spaces into a single --passthru-php value
    // so they reach the PHP processes ParaTest starts; when there are no options, nothing is
    // added.
    if (PhpUnitExecutionUtil.isUseParaTest(project, settings.getTestRunnerSettings()) && enableDebug) {
      Collection<String> options = PhpCommandSettingsBuilder.getDebugOptions(true, getProject(), getInterpreter());
      if (!options.isEmpty()) {
        command.addArgument("--passthru-php=" + StringUtil.join(options, " "));
      }
    }
    return fillTestArguments(interpreter, command, settings, envParameters, arguments);
  }

  /**
   * Completes the command. It resolves the PHPUnit settings and executable, finds the version,
   * adds runner arguments, working directory and script, and then adds environment variables and
   * the optional --teamcity and cache file options.
   */
  public @NotNull PhpCommandSettings fillTestArguments(@NotNull PhpInterpreter interpreter, @NotNull PhpCommandSettings command,
                                        @NotNull PhpUnitRunConfigurationSettings settings, @NotNull Map<String, String> envParameters,
                                        @NotNull List<String> arguments) throws ExecutionException {
    final Project project = getProject();
    final VirtualFile workingDir = findWorkingDirectory(null, interpreter);
    final PhpUnitSettings phpUnitSettings = getOrCreateOnTheFlySettings(project, interpreter.getName(), command.isRemote(), workingDir);
    final String executable = findPathToExecutable(phpUnitSettings, interpreter.isRemote());

    PhpUnitVersion version = null;
    if (executable != null) {
      final String cachedVersion = PhpTestFrameworkVersionCache.getCache(project, phpUnitSettings);
      // PHPUnit is run to detect its version only on the event dispatch thread and only when the
      // cache is empty; the result is cached per settings. A detection failure is logged and
      // leaves the version null. Otherwise the cached string is parsed.
      if (cachedVersion == null && SwingUtilities.isEventDispatchThread()) {
        try {
          version = PhpUnitVersionDetector.getInstance().getVersion(project, interpreter, executable);
          PhpTestFrameworkVersionCache.setCache(project, phpUnitSettings, version.getVersion());
        }
        catch (ExecutionException e) {
          LOG.warn("Cannot detect PHPUnit version by " + executable, e);
        }
      }
      else {
        version = PhpUnitVersion.create(cachedVersion);
      }
    }

    final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();

    // Test runner arguments are filled under a read action
    runInReadAction(
      () -> PhpUnitExecutionUtil.fillPhpUnitTestRunnerArguments(project, testRunnerSettings, arguments, command, phpUnitSettings)
    );
    // The working directory comes from getWorkingDirectory with the resolved settings, so XML
    // scope can also use the configuration file from those settings.
    command.importCommandLineSettings(settings.getCommandLineSettings(), getWorkingDirectory(settings, phpUnitSettings));
    boolean useParaTest = PhpUnitExecutionUtil.isUseParaTest(project, testRunnerSettings);
    if (useParaTest) {
      // The ParaTest binary is added as a path option; checkConfiguration requires a non-empty
      // ParaTest path, and requireNonNull enforces that here too.
      command.addPathOption(Objects.requireNonNull(testRunnerSettings.getParaTestPath()));
    }
    // For PHPUnit versions after the printer change, the executable itself is the script and
    // --teamcity is added later. Older versions run through the helper script, except on a Fleet
    // backend, where no script is set here.
    final boolean isNewPhpUnit = version != null && version.isAfterPrinterChange();
    if (isNewPhpUnit) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("PHPUnit " + version.getVersion() + " was detected. Execute tests with " + executable);
      }
      command.setScript(executable, false);
    }
    else if (!PlatformUtils.isFleetBackend()){
      String script = getPathToScript(project, command);

      // An empty helper script path stops the run with an ExecutionException that reports the
      // interpreter as invalid for PHPUnit tests.
      if (StringUtil.isEmpty(script)) {
        String message = PhpBundle.message("php.interpreter.base.configuration.interpreter.is.invalid", "PHPUnit tests", "PHPUnit");
        throw new ExecutionException(message);
      }
      command.setScript(script, false);
    }

    // Load method details reach the helper script as environment variables; without settings, none
    // are added.
    if (phpUnitSettings != null) {
      fillPhpUnitConfigurationSettings(phpUnitSettings, command, version == null ? null : version.getVersion());
    }

    command.addEnvs(envParameters);
    if (isNewPhpUnit) {
      command.addArgument("--teamcity");
    }

    // The cache file option needs a version that supports it, no ParaTest, and no configuration
    // file in the run settings.
    boolean isPhpCacheFileOptionSupported = version != null && version.isAfterCacheFileOptionAdded() && !useParaTest;
    if (isPhpCacheFileOptionSupported && !isConfigFileUsed(testRunnerSettings)) {
      addOptionForPhpUnitCacheFile(command, project);
    }

    return command;
  }

  /**
   * Runs the task directly when read access is already held, otherwise inside a read action.
   */
  private static void runInReadAction(Runnable r) {
    if (ApplicationManager.getApplication().isReadAccessAllowed()) r.run();
    else ApplicationManager.getApplication().runReadAction(r);
  }

  /**
   * Example: base path /p gives /p/.phpunit.result.cache, which the path processor maps to the
   * interpreter's view of that path. An existing --cache-result-file argument takes precedence and
   * nothing is added.
   */
  private static void addOptionForPhpUnitCacheFile(@NotNull PhpCommandSettings command, @NotNull Project project) {
    final String pathToCaches = project.getBasePath();
    final String pathToCachesFile = pathToCaches + "/" + PHPUNIT_CACHE_RESULT_FILENAME;
    final String targetPathToCachesFile = command.getPathProcessor().process(pathToCachesFile);
    if (!wasOptionConfiguredInCommand(command, "--cache-result-file=")) {
      command.addArgument("--cache-result-file=" + targetPathToCachesFile);
    }
  }

  /**
   * Matches by option name only: the trailing = is trimmed and each argument's text before its
   * first = is compared. Example: both --cache-result-file=/x and a bare --cache-result-file
   * match.
   */
  private static boolean wasOptionConfiguredInCommand(@NotNull PhpCommandSettings command, @NotNull String option) {
    List<String> args = command.getArguments();
    option = StringUtil.trimEnd(option, "=");
    for (String arg : args) {
      String[] split = arg.split("=");
      if (split[0].equals(option))
        return true;
    }

    return false;
  }

  /**
   * True when the alternative configuration file option is on or any configuration file path is
   * stored.
   */
  private static boolean isConfigFileUsed(@NotNull PhpUnitTestRunnerSettings testRunnerSettings) {
    return testRunnerSettings.isUseAlternativeConfigurationFile()
           || StringUtil.isNotEmpty(testRunnerSettings.getConfigurationFilePath());
  }

  /**
   * Returns the phar path for the phar load method. For a custom loader at /p/vendor/autoload.php
   * it tries /p/vendor/phpunit/phpunit/phpunit and then /p/vendor/bin/phpunit, returning the first
   * that exists. Remote interpreters get the first candidate unchecked, with system-independent
   * separators, and other load methods give null.
   */
  private static @Nullable String findPathToExecutable(@Nullable PhpUnitSettings settings, boolean isRemote) {
    if (settings != null) {
      if (settings.getLoadMethod() == PhpUnitSettings.LoadMethod.PHPUNIT_PHAR) {
        return settings.getPhpUnitPharPath();
      }
      if (settings.getLoadMethod() == PhpUnitSettings.LoadMethod.CUSTOM_LOADER) {
        final String loader = settings.getCustomLoaderPath();
        if (StringUtil.isNotEmpty(loader)) {
          final String directory = PathUtil.getParentPath(loader);
          final String fullExePath = FileUtil.join(directory, "phpunit", "phpunit", "phpunit");
          if (isRemote) {
            return FileUtil.toSystemIndependentName(fullExePath);
          }
          VirtualFile binary = PhpRunUtil.findFile(fullExePath);
          if (binary == null) {
            binary = PhpRunUtil.findFile(FileUtil.join(directory, "bin", "phpunit"));
          }
          return binary == null ? null : binary.getPath();
        }
      }
    }
    return null;
  }

  /**
   * Passes the load method to the helper script: the custom loader path, or the phar path plus the
   * version when one is known. Other load methods add no variables, and null paths become empty
   * strings.
   */
  private static void fillPhpUnitConfigurationSettings(@NotNull PhpUnitSettings phpUnitConfiguration, @NotNull PhpCommandSettings command, @Nullable String version) {
    switch (phpUnitConfiguration.getLoadMethod()) {
      case CUSTOM_LOADER:
        command.addEnv("IDE_PHPUNIT_CUSTOM_LOADER", StringUtil.notNullize(phpUnitConfiguration.getCustomLoaderPath()));
        break;
      case PHPUNIT_PHAR:
        String pathToPhar = StringUtil.notNullize(phpUnitConfiguration.getPhpUnitPharPath());
        command.addEnv("IDE_PHPUNIT_PHPUNIT_PHAR", pathToPhar);
        if (StringUtil.isNotEmpty(version)) {
          command.addEnv("IDE_PHPUNIT_VERSION", version);
        }
        break;
    }
  }

  /**
   * Remote commands use the phpunit.php helper provided for the interpreter's SDK and fail when
   * the remote interpreter plugin is unavailable; local commands use the bundled helper script
   * file.
   */
  @Nullable
  private static String getPathToScript(@NotNull Project project, @NotNull PhpCommandSettings command) throws ExecutionException {
    String script;

    if (command.isRemote()) {
      final PhpRemoteInterpreterManager remoteInterpreterManager = PhpRemoteInterpreterManager.getInstance();

      if (remoteInterpreterManager == null) {
        throw new ExecutionException(PhpRemoteInterpreterManager.getRemoteInterpreterPluginIsDisabledErrorMessage());
      }
      else {
        try {
          PhpSdkAdditionalData data = command.getAdditionalData();
          // A remote command is expected to carry SDK additional data here.
          assert data != null;

          script = PhpSdkHelpersManager.getHelpersManager(data).getHelperScript(project, "phpunit.php", null);
        }
        catch (InterruptedException e) {
          // An interruption while fetching the helper script is reported as an ExecutionException.
          throw new ExecutionException(e);
        }
      }
    }
    else {
      script = PhpUnitExecutionUtil.getPhpUnitHelperScriptFile().getPath();
    }

    return script;
  }

  /**
   * Adds the five test runner paths, the same ones converted on serialization, to the base list as
   * accessors that read and write the current settings at call time.
   */
  @Override
  protected @NotNull List<PhpRefValue<String>> getPathsToUpdate() {
    final List<PhpRefValue<String>> toUpdate = super.getPathsToUpdate();
    toUpdate.add(new PhpRefValue<String>() {
      @Override
      public @Nullable String getValue() {
        return getSettings().getTestRunnerSettings().getDirectoryPath();
      }

      @Override
      public void setValue(@Nullable String newValue) {
        getSettings().getTestRunnerSettings().setDirectoryPath(newValue);
      }
    });
    toUpdate.add(new PhpRefValue<String>() {
      @Override
      public @Nullable String getValue() {
        return getSettings().getTestRunnerSettings().getFilePath();
      }

      @Override
      public void setValue(@Nullable String newValue) {
        getSettings().getTestRunnerSettings().setFilePath(newValue);
      }
    });
    toUpdate.add(new PhpRefValue<String>() {
      @Override
      public @Nullable String getValue() {
        return getSettings().getTestRunnerSettings().getConfigurationFilePath();
      }

      @Override
      public void setValue(@Nullable String newValue) {
        getSettings().getTestRunnerSettings().setConfigurationFilePath(newValue);
      }
    });
    toUpdate.add(new PhpRefValue<String>() {
      @Override
      public @Nullable String getValue() {
        return getSettings().getTestRunnerSettings().getBootstrapFilePath();
      }

      @Override
      public void setValue(@Nullable String newValue) {
        getSettings().getTestRunnerSettings().setBootstrapFilePath(newValue);
      }
    });
    toUpdate.add(new PhpRefValue<String>() {
      @Override
      public @Nullable String getValue() {
        return getSettings().getTestRunnerSettings().getParaTestPath();
      }

      @Override
      public void setValue(@Nullable String newValue) {
        getSettings().getTestRunnerSettings().setParaTestPath(newValue);
      }
    });
    return toUpdate;
  }

  /**
   * Returns a listener only when the refactored class or method matches one of this
   * configuration's targets. Matching uses oldCam's equals, so a class element with no method
   * matches any method target of that class and file.
   */
  @Override
  protected @Nullable RefactoringElementListener getRefactoringPsiElementListener(@NotNull PsiElement oldElement) {
    final ClassAndMethodData oldCam = getClassAndMethodData(oldElement);
    PhpUnitTestRunnerSettings settings = getSettings().getTestRunnerSettings();
    return oldCam != null && getClassAndMethodData(getSettings().getTestRunnerSettings()).stream().anyMatch(oldCam::equals)
           ? new PhpUnitTestElementRenamedListener(oldCam, settings)
           : null;
  }

  /**
   * Class and Method scopes give one target each, Pattern scope gives one per pattern, and every
   * other scope gives none, so those scopes never get a refactoring listener.
   */
  private static @NotNull Collection<ClassAndMethodData> getClassAndMethodData(@NotNull PhpUnitTestRunnerSettings settings) {
    final PhpUnitTestRunnerSettings.Scope scope = settings.getScope();

    if (scope == PhpUnitTestRunnerSettings.Scope.Class) {
      return Collections.singletonList(new ClassAndMethodData(StringUtil.notNullize(settings.getClassName()), null, StringUtil.notNullize(settings.getFilePath())));
    }

    if (scope == PhpUnitTestRunnerSettings.Scope.Method) {
      return Collections.singletonList(new ClassAndMethodData(StringUtil.notNullize(settings.getClassName()), settings.getMethodName(), StringUtil.notNullize(settings.getFilePath())));
    }

    if (scope == PhpUnitTestRunnerSettings.Scope.Pattern) {
      return ContainerUtil.map(settings.getTestPatterns(), pattern -> new ClassAndMethodData(pattern.getClassFqn(), pattern.getMethodName(), StringUtil.notNullize(pattern.getContainingFileAbsolutePath())));
    }

    return Collections.emptyList();
  }

  /**
   * Only classes and methods qualify. A method's data uses its containing class, an element
   * without a class gives null, and the path is the presentable URL of the containing file.
   */
  private static @Nullable ClassAndMethodData getClassAndMethodData(@NotNull PsiElement element) {
    if ((!(element instanceof PhpClass) && !(element instanceof Method))) return null;

    final PhpClass aClass = (element instanceof PhpClass) ? (PhpClass)element : ((Method)element).getContainingClass();
    final String classFQN = aClass != null ? aClass.getPresentableFQN() : null;

    final Method method = (element instanceof Method) ? (Method)element : null;
    final String methodName = method != null ? method.getName() : null;

    return classFQN != null ? new ClassAndMethodData(classFQN, methodName, element.getContainingFile().getVirtualFile().getPresentableUrl()) : null;
  }

  /**
   * Fails for a blank name, for a method missing from the class, or for a method that PhpUnitUtil
   * does not treat as a test method.
   */
  private static void getAndCheckMethod(final @Nullable String methodName, final @NotNull PhpClass testClass) throws RuntimeConfigurationError {
    if (StringUtil.isEmptyOrSpaces(methodName)) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.method.name.empty"));
    }

    @Nullable Method method = testClass.findMethodByName(methodName);
    if (method == null) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.method.not.found", methodName, testClass.getName()));
    }
    if (!PhpUnitUtil.isTestMethod(testClass, method)) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.not.test.method", methodName, testClass.getName()));
    }
  }

  /**
   * Returns the class only when it is found in the file and is a test class; a null name, a
   * missing class and a non-test class all produce the same error.
   */
  private static @NotNull PhpClass getAndCheckClass(final @Nullable String classFQN, final @NotNull PsiFile file, final @NotNull Project project) throws RuntimeConfigurationError {
    if (classFQN != null) {
      final PhpClass phpClass = PhpUnitUtil.findClassByFQNInFile(classFQN, file, project);

      if (phpClass != null && PhpUnitUtil.isTestClass(phpClass)) {
        return phpClass;
      }
    }

    throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "Test class"));
  }

  /**
   * Uses the interpreter named in the settings, or the project interpreter when no name is stored.
   */
  @Override
  public @Nullable PhpInterpreter getInterpreter() {
    String interpreterName = getSettings().getCommandLineSettings().getInterpreterSettings().getInterpreterName();
    if (interpreterName != null) {
      return PhpInterpretersManagerImpl.getInstance(getProject()).findInterpreter(interpreterName);
    }

    return PhpProjectConfigurationFacade.getInstance(getProject()).getInterpreter();
  }

  /**
   * Listens to the test output and offers a notification whenever a chunk mentions
   * --migrate-configuration. Its action reruns the same executable on the command's first
   * parameter with that flag.
   */
  private final class MyMigrationProcessAdapter extends CapturingProcessAdapter {
    private final GeneralCommandLine myCommandLine;
    private final @NotNull PhpCommandSettings myCommand;

    private MyMigrationProcessAdapter(GeneralCommandLine commandLine, @NotNull PhpCommandSettings command) {
      myCommandLine = commandLine;
      myCommand = command;
    }

    @Override
    public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
      // Each output chunk that contains the flag raises a separate notification.
      if (event.getText().contains("--migrate-configuration")) {
        final Notification notification =
          new Notification(PHPUNIT, PhpBundle.message("notification.title.phpunit"),
                           PhpBundle.message("notification.content.should.be.migrated"),
                           NotificationType.INFORMATION);

        notification.addAction(NotificationAction.createSimpleExpiring(
          PhpBundle.message("action.migrate.text"),
          () -> {
            // The migration command reuses the executable, path processor, SDK data and working
            // directory of the original command; its only path argument is the first parameter of
            // the original command line.
            PhpCommandSettings settings = new PhpCommandSettings(myCommandLine.getExePath(), myCommand.getPathProcessor(),
                                                                 myCommand.getAdditionalData());
            settings.addPathArgument(myCommandLine.getParametersList().get(0));
            settings.addArgument("--migrate-configuration");
            settings.setWorkingDir(myCommand.getWorkingDirectory());
            final GeneralCommandLine commandLine = settings.createGeneralCommandLine(true);
            try {
              final ProcessHandler processHandler =
                createProcessHandler(getProject(), settings, PtyCommandLine.isEnabled(), commandLine);
              processHandler.startNotify();
              processHandler.addProcessListener(new CapturingProcessAdapter() {
                @Override
                public void processTerminated(@NotNull ProcessEvent event) {
                  // Success is reported only for exit code 0; any other exit code shows nothing.
                  if (event.getExitCode() == 0) {
                    new Notification(PHPUNIT, PhpBundle.message("notification.title.phpunit"), PhpBundle
                      .message("notification.content.phpunit.xml.configuration.file.was.migrated"),
                                     NotificationType.INFORMATION).notify(getProject());
                  }
                }
              });
            }
            catch (ExecutionException ex) {
              // A failure to start the migration process is rethrown unchecked from the
              // notification action.
              throw new RuntimeException(ex);
            }
          }));
        notification.notify(getProject());
      }
    }
  }

  /**
   * Created for one refactoring, holding the target data from before it. On the refactoring it
   * records the data after it, and on undo it applies the two in reverse; the result is written
   * into the shared test runner settings.
   */
  private static class PhpUnitTestElementRenamedListener extends UndoRefactoringElementAdapter {
    private final ClassAndMethodData myCamBeforeRefactoring;
    private final PhpUnitTestRunnerSettings mySettings;
    private @Nullable ClassAndMethodData myCamAfterRefactoring;

    PhpUnitTestElementRenamedListener(ClassAndMethodData camBeforeRefactoring, PhpUnitTestRunnerSettings settings) {
      myCamBeforeRefactoring = camBeforeRefactoring;
      mySettings = settings;
    }

    @Override
    protected void refactored(@NotNull PsiElement element, @Nullable String oldQualifiedName) {
      // A non-null old qualified name marks an undo, so the before and after data swap roles.
      boolean isUndoAction = oldQualifiedName != null;
      if (!isUndoAction) {
        myCamAfterRefactoring = getClassAndMethodData(element);
      }

      ClassAndMethodData oldCam = isUndoAction ? myCamAfterRefactoring : myCamBeforeRefactoring;
      ClassAndMethodData cam = isUndoAction ? myCamBeforeRefactoring : myCamAfterRefactoring;

      // Nothing changes when the after data is missing, as when the refactored element has no
      // containing class.
      if (cam == null) return;
      mySettings.setClassName(cam.getClassName());
      // A class-only change keeps the stored method name.
      if (cam.getMethodName() != null) {
        mySettings.setMethodName(cam.getMethodName());
      }
      if (mySettings.getScope() == PhpUnitTestRunnerSettings.Scope.Pattern) {
        // Whether the base path followed the patterns' common path is decided before the patterns
        // change. Only in that case is the base path recomputed from the updated patterns, so a
        // base path the user chose is kept.
        boolean customBasePathNotUsed = isCustomBasePathNotUsed();
        updateTestPatterns(oldCam, cam);
        if (customBasePathNotUsed) {
          PhpUnitTestRunnerConfigurationEditor.setCommonPath(mySettings, PhpUnitTestRunnerConfigurationEditor.getCommonFileOrDirectory(mySettings.getTestPatterns()));
        }
      }
      else {
        // Class and Method scopes take the file path of the refactored element.
        mySettings.setFilePath(cam.getFilePath());
      }
    }

    /**
     * True when the stored directory path, or the file path when the common location is a file,
     * equals the patterns' common location; false when the patterns have no common location.
     */
    private boolean isCustomBasePathNotUsed() {
      VirtualFile common = PhpUnitTestRunnerConfigurationEditor.getCommonFileOrDirectory(mySettings.getTestPatterns());
      if (common == null) {
        return false;
      }
      if (common.isDirectory()) {
        return FileUtil.pathsEqual(common.getPath(), mySettings.getDirectoryPath());
      }
      else {
        return FileUtil.pathsEqual(common.getPath(), mySettings.getFilePath());
      }
    }

    /**
     * Each pattern is rewritten on its own, and the new list replaces the old one.
     */
    private void updateTestPatterns(ClassAndMethodData oldCam, ClassAndMethodData newCam) {
      List<PhpUnitTestPattern> testPatterns = ContainerUtil.map(mySettings.getTestPatterns(), pattern -> updatePattern(pattern, oldCam, newCam));
      mySettings.setTestPatterns(testPatterns);
    }

    /**
     * Class, method and path are each replaced only when they equal the old value, and the data
     * set is kept. Example: pattern (A, testX, /f.php) with old (A, null, /f.php) and new (B,
     * null, /g.php) becomes (B, testX, /g.php), because testX does not equal null.
     */
    private static @NotNull PhpUnitTestPattern updatePattern(@NotNull PhpUnitTestPattern pattern, @NotNull ClassAndMethodData oldCam,
                                                             @NotNull ClassAndMethodData newCam) {
      String fqn = StringUtil.equals(pattern.getClassFqn(), oldCam.getClassName()) ? newCam.getClassName() : pattern.getClassFqn();
      String methodName = StringUtil.equals(pattern.getMethodName(), oldCam.getMethodName()) ? newCam.getMethodName() : pattern.getMethodName();
      String path =
        StringUtil.equals(pattern.getContainingFileAbsolutePath(), oldCam.getFilePath()) ? newCam.getFilePath() : pattern.getContainingFileAbsolutePath();
      return new PhpUnitTestPattern(fqn, methodName, path, pattern.getDataSet());
    }
  }

  /**
   * Identity of a test target, made of the class FQN, an optional method name and a file path; all
   * fields are final.
   */
  private static class ClassAndMethodData {
    private final @NotNull String myClassFQN;
    private final @Nullable String myMethodName;
    private final @NotNull String myFilePath;

    ClassAndMethodData(@NotNull String classFQN, @Nullable String methodName, @NotNull String filePath) {
      myClassFQN = classFQN;
      myMethodName = methodName;
      myFilePath = filePath;
    }

    public @NotNull String getClassName() {
      return myClassFQN;
    }

    public @Nullable String getMethodName() {
      return myMethodName;
    }

    public @NotNull String getFilePath() {
      return myFilePath;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ClassAndMethodData data = (ClassAndMethodData)o;

      if (!myClassFQN.equals(data.myClassFQN)) return false;
      // A null method name on this side accepts any method name on the other, so a class-level
      // target equals each of its method targets, while the reverse comparison does not.
      if (myMethodName != null && !myMethodName.equals(data.myMethodName)) return false;
      if (!myFilePath.equals(data.myFilePath)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = myClassFQN.hashCode();
      result = 31 * result + (myMethodName != null ? myMethodName.hashCode() : 0);
      result = 31 * result + myFilePath.hashCode();
      return result;
    }
  }
}
