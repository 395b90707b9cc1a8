/*
 * Defines the shared run configuration for PHP test frameworks: it checks the settings, builds a
 * PHP command line for the chosen test scope and starts it in a test-runner console. Subclasses
 * supply the framework-specific parts: a framework type, a validator, a handler that writes
 * framework arguments, an optional version detector and a method-completion provider. A run goes
 * getState, then getInterpreter, then createCommand, then getState(env, command, listener), and
 * the returned CommandLineState starts the process and builds the console when it executes.
 * checkConfiguration resolves the base file, framework configuration and working directory the
 * same way createCommand does, so the two must be changed together. Directory, file and
 * configuration-file paths are rewritten by the serialization hooks and exposed to refactoring
 * through getPathsToUpdate.
 */
package com.jetbrains.php.testFramework.run;

import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.LocatableConfiguration;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.PtyCommandLine;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.testframework.actions.AbstractRerunFailedTestsAction;
import com.intellij.execution.testframework.autotest.ToggleAutoTestAction;
import com.intellij.execution.testframework.sm.SMTestRunnerConnectionUtil;
import com.intellij.execution.testframework.sm.runner.SMRunnerConsolePropertiesProvider;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.testframework.ui.BaseTestsOutputConsoleView;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.PathUtil;
import com.intellij.util.SmartList;
import com.intellij.util.TextFieldCompletionProvider;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpTestFrameworkVersionDetector;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.actions.ComposerInstallAction;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.composer.lib.ComposerLibraryService;
import com.jetbrains.php.composer.lib.ComposerLibraryServiceFactory;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.run.PhpCommandLineSettings;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.PhpRefactoringListenerRunConfiguration;
import com.jetbrains.php.run.PhpRunConfigurationExtensionsManager;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.run.RunConfigurationInterpreterProvider;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkSettingsManager;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;
import com.jetbrains.php.testFramework.PhpTestFrameworkVersionCache;
import com.jetbrains.php.testFramework.PhpTestFrameworksConfigurable;
import com.jetbrains.php.util.PhpConfigurationUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each subclass passes the framework type, validator and handler to the constructor and implements
 * createMethodFieldCompletionProvider; the other hooks have defaults that subclasses may override.
 */
public abstract class PhpTestRunConfiguration extends PhpRefactoringListenerRunConfiguration<PhpTestRunConfigurationSettings> implements LocatableConfiguration,
                                                                                                                                         SMRunnerConsolePropertiesProvider,
                                                                                                                                         RunConfigurationInterpreterProvider {
  /**
   * Used only by the integration-test dump listener to report I/O failures.
   */
  private static final Logger LOG = Logger.getInstance(PhpTestRunConfiguration.class);

  /**
   * Supplies the display name used in error messages, the ID passed to the test console and its
   * properties, and the Composer package names checked when no framework configuration exists.
   */
  private final PhpTestFrameworkType myFrameworkType;
  /**
   * Quick fix attached to several configuration errors so the user can open the framework settings
   * directly.
   */
  private final Runnable myShowSettingsRunnable;
  private final PhpTestRunnerSettingsValidator myValidator;
  private final PhpTestRunConfigurationHandler myHandler;
  /**
   * May be null; then createCommand never looks up a version and passes null to the handler.
   */
  private final PhpTestFrameworkVersionDetector myVersionDetector;
  SettingsEditor extensionSettingsEditor;

  /**
   * Delegates with a null version detector, so commands built by such configurations carry no
   * framework version.
   */
  protected PhpTestRunConfiguration(Project project, ConfigurationFactory factory, String name, @NotNull PhpTestFrameworkType frameworkType,
                                    @NotNull PhpTestRunnerSettingsValidator validator, @NotNull PhpTestRunConfigurationHandler handler) {
    this(project, factory, name, frameworkType, validator, handler, null);
  }

  protected PhpTestRunConfiguration(Project project, ConfigurationFactory factory, String name, @NotNull PhpTestFrameworkType frameworkType,
                                    @NotNull PhpTestRunnerSettingsValidator validator, @NotNull PhpTestRunConfigurationHandler handler,
                                    @Nullable PhpTestFrameworkVersionDetector versionDetector) {
    super(project, factory, name);
    myFrameworkType = frameworkType;
    myValidator = validator;
    myHandler = handler;
    myVersionDetector = versionDetector;
    // getInterpreter reads the settings already created by the super constructor, so the fix is
    // bound to the interpreter resolved at construction time, not one chosen later.
    myShowSettingsRunnable = PhpTestFrameworksConfigurable.createFix(project, myFrameworkType, getInterpreter());
  }

  @NotNull
  public String getFrameworkName() {
    return myFrameworkType.getDisplayName();
  }

  @Override
  protected @NotNull PhpTestRunConfigurationSettings createSettings() {
    return new PhpTestRunConfigurationSettings();
  }

  @Override
  public @NotNull SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    // Passes an empty scope-label map; subclasses can call the overload below with their own
    // labels.
    return getConfigurationEditor(new EnumMap<>(PhpTestRunnerSettings.Scope.class));
  }

  protected SettingsEditor<? extends RunConfiguration> addExtensionEditor(PhpTestRunConfigurationEditor testEditor) {
    // The interpreter supplier reads the editor, so extension editors see the interpreter
    // currently picked in the form rather than the saved one.
    return PhpRunConfigurationExtensionsManager.getInstance().addExtensionEditor(testEditor, this, () -> testEditor.getInterpreter());
  }

  @NotNull
  protected PhpTestRunConfigurationEditor getConfigurationEditor(@NotNull Map<PhpTestRunnerSettings.Scope, @Nls String> scopes) {
    // Creating the completion provider is deferred to the subclass hook and receives the editor
    // instance, so the provider can read the editor's other fields.
    return new PhpTestRunConfigurationEditor(getProject(), myFrameworkType, scopes, configEditor -> {
      return createMethodFieldCompletionProvider(configEditor);
    });
  }

  protected abstract @NotNull TextFieldCompletionProvider createMethodFieldCompletionProvider(@NotNull PhpTestRunnerConfigurationEditor configEditor);

  /**
   * Checks run in a fixed order and the first failure throws: command-line settings, presence of a
   * framework configuration, working directory, scope-specific checks, configuration file, and
   * finally the framework executable path.
   */
  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    final Project project = getProject();
    final PhpTestRunConfigurationSettings settings = getSettings();
    final PhpInterpreter interpreter = getInterpreter();
    PhpRunUtil.checkCommandLineSettings(project, settings.getCommandLineSettings(), settings.getCommandLineSettings().getInterpreterSettings().getInterpreterName());

    final PhpTestRunnerSettings testRunnerSettings = settings.getRunnerSettings();

    // Passing a null configuration means that, in ConfigurationFile scope, only an alternative
    // configuration file yields a base file, because getConfigurationFile returns null for a null
    // configuration unless the alternative file is used.
    final VirtualFile baseFile = getBaseFile(null, interpreter);
    final PhpTestFrameworkConfiguration configuration =PhpTestFrameworkSettingsManager.getInstance(project)
      .getOrCreateByInterpreter(myFrameworkType, interpreter, baseFile, true);

    // With no framework configuration, the Composer install fix is offered only when Composer is
    // well configured, the framework package is required in composer config and the vendor
    // directory is missing; otherwise a generic error names the target.
    if (configuration == null) {
      VirtualFile composerConfig = ComposerConfigManager.getInstance(project).getConfig(baseFile);
      final ComposerLibraryService composerService = ComposerLibraryServiceFactory.getInstance(project, composerConfig);
      ComposerDataService composerDataService = ComposerDataService.getInstance(project);
      if (composerDataService.isConfigWellConfigured() &&
          ComposerConfigUtils.findRequiresDirectiveValue(composerConfig, myFrameworkType.getComposerPackageNames(), true) != null &&
          !composerService.vendorDirExists()) {
        throw new RuntimeConfigurationError(PhpBundle.message("test.not.tests.was.executed.title",
                                                              getFrameworkName()), () -> {
          new ComposerInstallAction().act(project, composerConfig, "PhpTestRunConfiguration");
        });
      }
      // A null or local interpreter yields "local machine"; a remote interpreter named php81
      // yields "'php81' interpreter".
      final String target = interpreter == null || !interpreter.isRemote() ? "local machine" : "'" + interpreter.getName() + "' interpreter";
      throw new RuntimeConfigurationError(PhpBundle.message("php.test.framework.settings.is.not.provided.or.empty", getFrameworkName(), target), myShowSettingsRunnable);
    }

    // The working-directory string must resolve to an existing directory; for a remote interpreter
    // the path is first mapped to a local one by findDirectory.
    final VirtualFile workingDirectory = findDirectory(project, interpreter, getWorkingDirectory(project, settings, configuration));
    if (workingDirectory == null) {
      throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "Working directory"));
    }

    // Type, Directory, File and Method scopes are delegated to the validator, while
    // ConfigurationFile scope only needs some configuration file to be in use.
    switch (testRunnerSettings.getScope()) {
      case Type:
        final String errorInType = myValidator.isTypeValid(testRunnerSettings.getSelectedType());
        if (StringUtil.isNotEmpty(errorInType)) {
          throw new RuntimeConfigurationError(errorInType);
        }
        break;
      case Directory:
        final String path = testRunnerSettings.getDirectoryPath();

        // An empty directory path is accepted only when the validator allows it, for frameworks
        // that can run without a target directory.
        if (StringUtil.isEmpty(path)) {
          if (!myValidator.isEmptyDirectoryValid()) {
            throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "Directory"));
          }
        }
        else {
          final String errorMessage = myValidator.isDirectoryValid(PhpRunUtil.findDirectory(path), workingDirectory);

          if (StringUtil.isNotEmpty(errorMessage)) {
            throw new RuntimeConfigurationError(errorMessage);
          }
        }
        break;
      case File:
        final PsiFile file = PhpRunUtil.findPsiFile(project, testRunnerSettings.getFilePath());
        final String error = myValidator.isFileValid(file, workingDirectory);

        if (StringUtil.isNotEmpty(error)) {
          throw new RuntimeConfigurationError(error);
        }
        break;
      // Method scope validates the file first, so the method check receives a file that has
      // already passed the file rules.
      case Method:
        final PsiFile fileOfTheMethod = PhpRunUtil.findPsiFile(project, testRunnerSettings.getFilePath());
        final String errorInFile = myValidator.isFileValid(fileOfTheMethod, workingDirectory);

        if (StringUtil.isNotEmpty(errorInFile)) {
          throw new RuntimeConfigurationError(errorInFile);
        }

        final String errorInMethod = myValidator.isMethodValid(fileOfTheMethod, testRunnerSettings.getMethodName());

        if (StringUtil.isNotEmpty(errorInMethod)) {
          throw new RuntimeConfigurationError(errorInMethod);
        }
        break;
      case ConfigurationFile:
        // Fails when neither the per-run alternative file nor the framework-level configuration
        // file is enabled, since there would be no file for the run to use.
        if (!testRunnerSettings.isUseAlternativeConfigurationFile() && !configuration.isUseConfigurationFile()) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "Configuration file"), myShowSettingsRunnable);
        }
        break;
    }

    // An alternative configuration file is always checked; the framework-level file is checked
    // only for a local interpreter, and a null interpreter skips that check.
    if (testRunnerSettings.isUseAlternativeConfigurationFile()) {
      if (!PhpRunUtil.isValidFilePath(testRunnerSettings.getConfigurationFilePath())) {
        throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "Configuration file"));
      }
    }
    else {
      if (configuration.isUseConfigurationFile() && interpreter != null && !interpreter.isRemote()) {
        final boolean isValidSettingsFilePath = PhpRunUtil.isValidFilePath(configuration.getConfigurationFilePath());

        if (!isValidSettingsFilePath) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "Configuration file"), myShowSettingsRunnable);
        }
      }
    }
    // The executable path is checked on disk only for a local interpreter; with a null or remote
    // interpreter this check is skipped.
    if (interpreter != null && !interpreter.isRemote() && !PhpRunUtil.isValidFileOrDirectoryPath(configuration.getExecutablePath())) {
      String name = "Path to " + getFrameworkName();
      throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", name),
                                          myShowSettingsRunnable);
    }
  }

  /**
   * Resolution order: the explicit working directory from the command-line settings; else the
   * directory of the Composer config found for the base file when it is not the project's main
   * config; else the content root containing the base file; else the project base path, which may
   * itself be null.
   */
  @Nullable
  protected String getWorkingDirectory(@NotNull Project project, @NotNull PhpTestRunConfigurationSettings settings, @Nullable PhpTestFrameworkConfiguration config) {
    final PhpCommandLineSettings cli = settings.getCommandLineSettings();

    if (StringUtil.isNotEmpty(cli.getWorkingDirectory())) {
      return cli.getWorkingDirectory();
    }
    
    // Uses the current interpreter, not one passed in, so callers with another interpreter still
    // get a base file resolved for this configuration's interpreter.
    final VirtualFile baseFile = getBaseFile(config, getInterpreter());

    if (baseFile != null) {
      final ComposerConfigManager composerConfigManager = ComposerConfigManager.getInstance(project);
      final VirtualFile configFile = composerConfigManager.getConfig(baseFile);

      if (configFile != null && !configFile.equals(composerConfigManager.getMainConfig())) {
        // A base file whose Composer config is not the main one runs from that config's directory,
        // so a nested package uses its own root.
        return configFile.getParent().getPath();
      }

      final VirtualFile root = ProjectRootManager.getInstance(project).getFileIndex().getContentRootForFile(baseFile);

      if (root != null) {
        return root.getPath();
      }
    }

    return project.getBasePath();
  }

  /**
   * Returns null for Type scope, which has no case here, and whenever the scope's path is blank or
   * does not resolve; Directory must resolve to a directory and File, Method and ConfigurationFile
   * to a regular file.
   */
  @Nullable
  public VirtualFile getBaseFile(@Nullable PhpTestFrameworkConfiguration config, @Nullable PhpInterpreter interpreter) {
    final PhpTestRunConfigurationSettings settings = getSettings();
    final PhpTestRunnerSettings testRunnerSettings = settings.getRunnerSettings();
    PhpTestRunnerSettings.Scope scope = testRunnerSettings.getScope();

    switch (scope) {
      case Directory:
        String directory = testRunnerSettings.getDirectoryPath();
        if (!StringUtil.isEmptyOrSpaces(directory)) {
          return findDirectory(getProject(), interpreter, directory);
        }
        break;
      case File:
      case Method:
        String filePath = testRunnerSettings.getFilePath();
        if (!StringUtil.isEmptyOrSpaces(filePath)) {
          return findFile(getProject(), interpreter, filePath);
        }
        break;
      case ConfigurationFile:
        // The configuration may be null; then only an alternative configuration file can be
        // returned.
        String configurationFilePath = getConfigurationFile(testRunnerSettings, config);
        if (!StringUtil.isEmptyOrSpaces(configurationFilePath)) {
          return findFile(getProject(), interpreter, configurationFilePath);
        }
        break;
    }

    return null;
  }

  /**
   * For a remote interpreter the stored path is a remote path, so it is converted to a local one
   * through the interpreter's path mappings before lookup; without a manager or mappings the path
   * is looked up unchanged.
   */
  public static VirtualFile findFileOrDirectory(@NotNull Project project, @Nullable PhpInterpreter interpreter, @Nullable String path) {
    if (interpreter != null && interpreter.isRemote()) {
      final PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
      final PhpSdkAdditionalData interpreterData = interpreter.getPhpSdkAdditionalData();
      final PathMappingSettings pathMappings = manager != null ? manager.createPathMappings(project, interpreterData) : null;
      // A null path skips the mapping and is passed through as null.
      final String actualPath = pathMappings != null && path != null ? pathMappings.convertToLocal(path) : path;

      return PhpRunUtil.findFileOrDirectory(actualPath, false);
    }
    else {
      return PhpRunUtil.findFileOrDirectory(path, false);
    }
  }

  /**
   * Keeps only non-directory results, so a path naming a directory yields null.
   */
  public static VirtualFile findFile(@NotNull Project project, @Nullable PhpInterpreter interpreter, @Nullable String path) {
    final VirtualFile file = findFileOrDirectory(project, interpreter, path);

    return file != null && !file.isDirectory() ? file : null;
  }

  /**
   * Keeps only directory results, so a path naming a file yields null.
   */
  public static VirtualFile findDirectory(@NotNull Project project, @Nullable PhpInterpreter interpreter, @Nullable String path) {
    final VirtualFile file = findFileOrDirectory(project, interpreter, path);

    return file != null && file.isDirectory() ? file : null;
  }

  /**
   * The alternative file takes precedence even when its path is empty; callers test the result for
   * emptiness before using it.
   */
  @Nullable
  public static String getConfigurationFile(@NotNull PhpTestRunnerSettings testRunnerSettings, @Nullable PhpTestFrameworkConfiguration configuration) {
    if (testRunnerSettings.isUseAlternativeConfigurationFile()) {
      return testRunnerSettings.getConfigurationFilePath();
    }

    return configuration != null && configuration.isUseConfigurationFile() ? configuration.getConfigurationFilePath() : null;
  }

  /**
   * Resolves the framework configuration for the given interpreter and base file the same way
   * checkConfiguration does, then delegates to the full overload.
   */
  @NotNull
  public PhpCommandSettings createCommand(@NotNull PhpInterpreter interpreter,
                                          @NotNull Map<String, String> env,
                                          @NotNull List<String> arguments,
                                          boolean withDebugger) throws ExecutionException {
    final VirtualFile baseFile = getBaseFile(null, interpreter);
    final PhpTestFrameworkConfiguration frameworkConfig = PhpTestFrameworkSettingsManager.getInstance(myProject)
      .getOrCreateByInterpreter(myFrameworkType, interpreter, baseFile, true);
    return createCommand(interpreter, env, arguments, frameworkConfig, withDebugger);
  }

  @NotNull
  public PhpCommandSettings createCommand(@NotNull PhpInterpreter interpreter,
                                          @NotNull Map<String, String> env,
                                          @NotNull List<String> arguments,
                                          @Nullable PhpTestFrameworkConfiguration frameworkConfig,
                                          boolean withDebugger) throws ExecutionException {
    if (myHandler == null) {
      throw new ExecutionException(PhpBundle.message("can.not.execute.tests"));
    }
    final Project project = getProject();
    final PhpTestRunConfigurationSettings settings = getSettings();

    // The debugger flag is applied while building, so the command is created with or without
    // debugging from the start.
    final PhpCommandSettings command = new PhpCommandSettingsBuilder(project, interpreter)
      .loadAndStartDebug(withDebugger)
      .build();
    // A configuration with no executable path is treated like a missing configuration and ends in
    // the error naming the target below.
    if (frameworkConfig != null && !StringUtil.isEmptyOrSpaces(frameworkConfig.getExecutablePath())) {
      String version = null;
      // The version comes from the cache first; on a miss it is detected and cached, and a failed
      // detection is swallowed, so the handler may receive a null or empty version.
      if (myVersionDetector != null) {
        version = PhpTestFrameworkVersionCache.getCache(project, frameworkConfig);
        if (StringUtil.isEmpty(version)) {
          try {
            version = myVersionDetector.getVersion(project, interpreter, frameworkConfig.getExecutablePath()).toString();
            PhpTestFrameworkVersionCache.setCache(project, frameworkConfig, version);
          }
          catch (ExecutionException ignored) {

          }
        }
      }
      // The handler prepares the executable before the working directory, environment and runner
      // arguments are added, so its arguments come first on the command line.
      myHandler.prepareCommand(project, command, frameworkConfig.getExecutablePath(), version);

      String workingDirectory = getWorkingDirectory(project, settings, frameworkConfig);

      // getWorkingDirectory can return null when every fallback fails, including a null project
      // base path; that becomes an execution error here.
      if (StringUtil.isEmptyOrSpaces(workingDirectory)) {
        throw new ExecutionException(PhpBundle.message("php.interpreter.base.configuration.working.directory"));
      }
      command.importCommandLineSettings(settings.getCommandLineSettings(), workingDirectory);
      command.addEnvs(env);
      fillTestRunnerArguments(project, workingDirectory, settings.getRunnerSettings(), arguments, command, frameworkConfig,
                              myHandler);

      return command;
    }
    final String target = command.isRemote() ? "'" + interpreter.getName() + "' interpreter" : "local machine";
    throw new ExecutionException(PhpBundle.message("php.interpreter.base.configuration.is.not.provided.or.empty", getFrameworkName(), target));
  }

  /**
   * Argument order is fixed: the user's runner options, then the caller's arguments, then the
   * configuration-file option and path, then the scope target written by the handler.
   */
  public static void fillTestRunnerArguments(@NotNull Project project, @NotNull String workingDirectory,
                                             @NotNull PhpTestRunnerSettings testRunnerSettings, @NotNull List<String> arguments,
                                             @NotNull PhpCommandSettings command,
                                             @Nullable PhpTestFrameworkConfiguration configuration,
                                             @NotNull PhpTestRunConfigurationHandler handler) throws ExecutionException {
    final String testRunnerOptions = testRunnerSettings.getTestRunnerOptions();

    if (StringUtil.isNotEmpty(testRunnerOptions)) {
      // Options are split as a command line: "--colors --filter 'a b'" gives the three arguments
      // --colors, --filter and a b.
      command.addArguments(Arrays.asList(ParametersList.parse(testRunnerOptions)));
    }

    command.addArguments(arguments);

    final String configurationFilePath = getConfigurationFile(testRunnerSettings, configuration);

    if (StringUtil.isNotEmpty(configurationFilePath)) {
      // The option name is framework-specific, so the handler supplies it and the path follows as
      // a separate argument.
      command.addArgument(handler.getConfigFileOption());

      if (testRunnerSettings.isUseAlternativeConfigurationFile()) {
        // The alternative file is added with addPathArgument, while the framework configuration's
        // path is added as a plain argument.
        command.addPathArgument(configurationFilePath);
      }
      else {
        command.addArgument(configurationFilePath);
      }
    }

    final PhpTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
    // ConfigurationFile scope has no case here; such runs rely only on the configuration-file
    // option added above.
    switch (scope) {
      case Type:
        // notNullize turns a missing selection into an empty string, so the handler never receives
        // null for the type, directory or file path.
        handler.runType(project, command, StringUtil.notNullize(testRunnerSettings.getSelectedType()), workingDirectory);
        break;
      case Directory:
        handler.runDirectory(project, command, StringUtil.notNullize(testRunnerSettings.getDirectoryPath()), workingDirectory);
        break;
      case File:
        handler.runFile(project, command, StringUtil.notNullize(testRunnerSettings.getFilePath()), workingDirectory);
        break;
      case Method:
        final String filePath = StringUtil.notNullize(testRunnerSettings.getFilePath());
        // The method name is passed as stored and may be null; only the file path is notNullized.
        handler.runMethod(project, command, filePath, testRunnerSettings.getMethodName(), workingDirectory);
        break;
    }
  }

  /**
   * With no resolvable interpreter this returns null; otherwise it runs with no extra environment
   * or arguments and without the debugger.
   */
  @Nullable
  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment env) throws ExecutionException {
    final PhpInterpreter interpreter = getInterpreter();
    if (interpreter == null) return null;
    final PhpCommandSettings command = createCommand(interpreter, Collections.emptyMap(), new SmartList<>(), false);
    return getState(env, command, null);
  }

  /**
   * An interpreter named in the command-line settings is looked up by name; with no name, the
   * project's default interpreter is used.
   */
  @Override
  public PhpInterpreter getInterpreter() {
    final String interpreterName = getSettings().getCommandLineSettings().getInterpreterSettings().getInterpreterName();

    if (interpreterName != null) {
      return PhpInterpretersManagerImpl.getInstance(getProject()).findInterpreter(interpreterName);
    }
    return PhpProjectConfigurationFacade.getInstance(getProject()).getInterpreter();
  }

  /**
   * Read each time a process is started, so subclasses can override it to turn the pseudo-terminal
   * off.
   */
  protected boolean isPtyEnabled() {
    return PtyCommandLine.isEnabled();
  }

  /**
   * The path mapper is created once from the command and shared by the console filters and the
   * message filters added in execute.
   */
  @Nullable
  public RunProfileState getState(@NotNull ExecutionEnvironment env, @NotNull PhpCommandSettings command,
                                  @Nullable ProcessListener listener) throws ExecutionException {
    final Project project = getProject();
    final PhpPathMapper pathMapper = command.getPathProcessor().createPathMapper(project);

    final CommandLineState commandLineState = new CommandLineState(env) {
      @NotNull
      @Override
      protected ProcessHandler startProcess() throws ExecutionException {
        GeneralCommandLine commandLine = command.createGeneralCommandLine(isPtyEnabled());
        // Extensions patch the command line before the process handler is created, so their
        // changes are part of the started process.
        PhpRunConfigurationExtensionsManager.getInstance()
          .patchCommandLine(getRunConfiguration(), getRunnerSettings(), commandLine, getEnvironment().getRunner().getRunnerId(),
                            getEnvironment().getExecutor());

        ProcessHandler processHandler = createProcessHandler(getProject(), command, isPtyEnabled(), commandLine);
        PhpRunUtil.attachProcessOutputDebugDumper(processHandler);
        // Does nothing outside integration tests; there it copies process output to a file in the
        // project directory.
        attachIntegrationTestDumper(processHandler, project);

        // Makes the handler report the process exit when it terminates.
        ProcessTerminatedListener.attach(processHandler, project);

        // The optional caller listener is added last, after the built-in listeners.
        if (listener != null) {
          processHandler.addProcessListener(listener);
        }

        return processHandler;
      }

      @Override
      public @NotNull ExecutionResult execute(@NotNull Executor executor, @NotNull ProgramRunner<?> runner) throws ExecutionException {
        final ProcessHandler processHandler = startProcess();
        final SMTRunnerConsoleProperties properties = createTestConsoleProperties(executor);

        final Ref<ConsoleView> ref = Ref.create();
        // The console is built inside invokeAndWait, which blocks until it is created on the event
        // thread; registering it with the settings manager ties its disposal to that service.
        ApplicationManager.getApplication().invokeAndWait(() -> {
          final BaseTestsOutputConsoleView console = SMTestRunnerConnectionUtil.createConsole(myFrameworkType.getID(), properties);

          console.attachToProcess(processHandler);
          Disposer.register(PhpTestFrameworkSettingsManager.getInstance(project), console);

          ref.set(console);
        });
        // The Ref carries the console out of the lambda; invokeAndWait has returned, so it is set.
        final ConsoleView consoleView = ref.get();

        addMessageFilters(consoleView, project, pathMapper);

        final DefaultExecutionResult result = new DefaultExecutionResult(consoleView, processHandler);
        // The default hook returns null, so rerun-failed and auto-test actions appear only for
        // subclasses that supply a rerun action.
        final AbstractRerunFailedTestsAction rerun = createRerunAction(consoleView, properties);

        if (rerun != null) {
          // The model provider returns the results viewer only when the console is an
          // SMTRunnerConsoleView, and null for other console types.
          rerun.setModelProvider(() -> consoleView instanceof SMTRunnerConsoleView
                                       ? ((SMTRunnerConsoleView)consoleView).getResultsViewer()
                                       : null);
          result.setRestartActions(rerun, new ToggleAutoTestAction());
        }
        return result;
      }
    };

    // Filters are registered on the state with the same path mapper used for the console message
    // filters.
    commandLineState.addConsoleFilters(PhpExecutionUtil.getConsoleMessageFilters(project, pathMapper));

    return commandLineState;
  }

  /**
   * Active only in integration-test mode; output is written to test_dump.txt in the guessed
   * project directory, and requireNonNull throws if no project directory can be guessed.
   */
  private static void attachIntegrationTestDumper(@NotNull ProcessHandler processHandler, @NotNull Project project) {
    if (!ApplicationManagerEx.isInIntegrationTest()) return;

    var projectDir = ProjectUtil.guessProjectDir(project);
    var dumpFile = Objects.requireNonNull(projectDir).toNioPath().resolve("test_dump.txt");
    try {
      processHandler.addProcessListener(new ProcessListener() {
        // Opened when the listener is created, so an I/O failure here surfaces as the IOException
        // caught by the enclosing try and no listener is added.
        private final Writer myWriter = Files.newBufferedWriter(dumpFile);
        private boolean myIsTerminated = false;

        @Override
        public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
          // After termination the writer is closed, so the flag stops later text from being
          // appended to a closed writer.
          if (ApplicationManagerEx.isInIntegrationTest() && !myIsTerminated) {
            try {
              myWriter.append(event.getText());
            }
            catch (IOException e) {
              LOG.error("Failed to log event for integration test", e);
            }
          }
        }

        @Override
        public void processTerminated(@NotNull ProcessEvent event) {
          try {
            // Text carried by the termination event is appended before closing, so the final
            // message is kept in the dump.
            if (StringUtil.isNotEmpty(event.getText())) {
              myWriter.append(event.getText());
            }
            myWriter.close();
            myIsTerminated = true;
          }
          catch (IOException e) {
            LOG.error("Failed to close dump writer for integration test", e);
          }
        }
      });
    }
    catch (IOException e) {
      LOG.error("Failed to configure dump writer for integration test", e);
    }
  }

  /**
   * Hook returning null by default; subclasses return an action to enable reruns of failed tests.
   */
  @Nullable
  protected AbstractRerunFailedTestsAction createRerunAction(@NotNull ConsoleView consoleView, @NotNull SMTRunnerConsoleProperties properties) {
    return null;
  }

  /**
   * Subclasses can override this to add or replace the filters applied to the test console.
   */
  protected void addMessageFilters(@NotNull ConsoleView consoleView, @NotNull Project project, @NotNull PhpPathMapper pathMapper) {
    PhpExecutionUtil.addMessageFilters(project, consoleView, pathMapper);
  }

  @Override
  public @NotNull SMTRunnerConsoleProperties createTestConsoleProperties(@NotNull Executor executor) {
    // Uses the framework ID, the same one used to create the console, so properties and console
    // match.
    return new SMTRunnerConsoleProperties(this, myFrameworkType.getID(), executor);
  }

  public boolean isGeneratedName() {
    return PhpRunUtil.isGeneratedName(this);
  }

  /**
   * Names follow the scope: for Method scope with file tests/FooTest.php and method testBar the
   * result is "FooTest.php::testBar"; a missing selected type gives an empty string.
   */
  @Override
  public @Nullable String suggestedName() {
    final PhpTestRunnerSettings runner = getSettings().getRunnerSettings();

    return switch (runner.getScope()) {
      case Type -> StringUtil.notNullize(runner.getSelectedType());
      case Directory -> PathUtil.getFileName(StringUtil.notNullize(runner.getDirectoryPath()));
      case File -> PathUtil.getFileName(StringUtil.notNullize(runner.getFilePath()));
      case Method -> {
        final String file = PathUtil.getFileName(StringUtil.notNullize(runner.getFilePath()));
        yield file + "::" + runner.getMethodName();
      }
      case ConfigurationFile -> PathUtil.getFileName(StringUtil.notNullize(runner.getConfigurationFilePath()));
    };
  }

  @Override
  public @Nullable String getActionName() {
    final PhpTestRunnerSettings testRunnerSettings = getSettings().getRunnerSettings();
    final PhpTestRunnerSettings.Scope scope = testRunnerSettings.getScope();

    // Only a non-empty method name in Method scope replaces the default action name; a
    // 25-character name becomes its first 20 characters plus "...", and a name of exactly 20
    // characters also gets "..." because the test is strictly less than 20.
    if (scope == PhpTestRunnerSettings.Scope.Method && StringUtil.isNotEmpty(testRunnerSettings.getMethodName())) {
      final String methodName = testRunnerSettings.getMethodName();
      return methodName.length() < 20 ? methodName : methodName.substring(0, 20) + "...";
    }
    return super.getActionName();
  }

  @Override
  protected void fixSettingsAfterDeserialization(@NotNull PhpTestRunConfigurationSettings settings) {
    final PhpTestRunnerSettings runnerSettings = settings.getRunnerSettings();

    runnerSettings.setDirectoryPath(PhpConfigurationUtil.deserializePath(runnerSettings.getDirectoryPath()));
    runnerSettings.setFilePath(PhpConfigurationUtil.deserializePath(runnerSettings.getFilePath()));
    runnerSettings.setConfigurationFilePath(PhpConfigurationUtil.deserializePath(runnerSettings.getConfigurationFilePath()));
  }

  @Override
  protected void fixSettingsBeforeSerialization(@NotNull PhpTestRunConfigurationSettings settings) {
    final PhpTestRunnerSettings runnerSettings = settings.getRunnerSettings();

    runnerSettings.setDirectoryPath(PhpConfigurationUtil.serializePath(runnerSettings.getDirectoryPath()));
    runnerSettings.setFilePath(PhpConfigurationUtil.serializePath(runnerSettings.getFilePath()));
    runnerSettings.setConfigurationFilePath(PhpConfigurationUtil.serializePath(runnerSettings.getConfigurationFilePath()));
  }

  @Override
  protected @NotNull List<PhpRefValue<String>> getPathsToUpdate() {
    final List<PhpRefValue<String>> toUpdate = super.getPathsToUpdate();

    toUpdate.add(new PhpRefValue<>() {
      @Override
      public @Nullable String getValue() {
        return getSettings().getRunnerSettings().getDirectoryPath();
      }

      @Override
      public void setValue(@Nullable String newValue) {
        getSettings().getRunnerSettings().setDirectoryPath(newValue);
      }
    });
    toUpdate.add(new PhpRefValue<>() {
      @Override
      public @Nullable String getValue() {
        return getSettings().getRunnerSettings().getFilePath();
      }

      @Override
      public void setValue(@Nullable String newValue) {
        getSettings().getRunnerSettings().setFilePath(newValue);
      }
    });
    toUpdate.add(new PhpRefValue<>() {
      @Override
      public @Nullable String getValue() {
        return getSettings().getRunnerSettings().getConfigurationFilePath();
      }

      @Override
      public void setValue(@Nullable String newValue) {
        getSettings().getRunnerSettings().setConfigurationFilePath(newValue);
      }
    });

    return toUpdate;
  }

  /**
   * Completion reads the current text of the editor's File-scope field on each call, so proposals
   * follow whatever file the user has typed.
   */
  protected TextFieldCompletionProvider createMethodFileCompletionProvider(@NotNull Project project,
                                                                                 PhpTestRunnerConfigurationEditor editor,
                                                                                 Predicate<Method> filter) {
    return new TextFieldCompletionProvider() {
      @Override
      protected void addCompletionVariants(@NotNull String text, int offset, @NotNull String prefix, @NotNull CompletionResultSet result) {
        final PsiFile file = PhpRunUtil.findPsiFile(project, editor.getByScope(PhpTestRunnerSettings.Scope.File).getText());

        if (file instanceof PhpFile) {
          // Only the first class found in the file is used; files without a class give no
          // proposals.
          final PhpClass phpClass = ContainerUtil.getFirstItem(PhpPsiUtil.findAllClasses((PhpFile)file));

          if (phpClass != null) {
            // Methods are visited through the class hierarchy helper; each one that passes the
            // filter is offered with its icon, and returning true keeps the walk going.
            PhpClassHierarchyUtils.processMethods(phpClass, phpClass, (method, subClass, baseClass) -> {
              if (filter.test(method)) {
                result.addElement(LookupElementBuilder.create(method).withIcon(method.getIcon()));
              }
              return true;
            }, false, true);
          }
        }
      }
    };
  }

  @Override
  protected boolean showVerboseOutput() {
    return false;
  }
}
