/*
 * Builds the command line for running a PHP binary. Callers feed a script, options, arguments,
 * environment variables, an ini path and a working directory into a PhpCommandLineCommand, and
 * createGeneralCommandLine assembles them into a GeneralCommandLine in a fixed order. Path inputs
 * pass through a PhpCommandLinePathProcessor, and any path it reports it cannot process is
 * recorded. For remote interpreters, validateAndNotify turns those recorded paths into a warning
 * with a link to the mapping settings. The static factories build helper commands and give local
 * runs a default working directory.
 */
package com.jetbrains.php.config.commandLine;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.PtyCommandLine;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.util.NotNullFunction;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.PathUtil;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurable;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.xdebug.options.XdebugConfigurationOptionsManager;
import com.jetbrains.php.debug.xdebug.options.XdebugConfigurationOptionsProvider;
import com.jetbrains.php.run.PhpCommandLineSettings;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.util.List;
import java.util.Map;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see #processPathParameter(String)
 */
public class PhpCommandSettings {

  /**
   * Fallback escaper used by escape(String) when there is no SDK additional data or no remote
   * interpreter manager.
   */
  private static final NotNullFunction<String, String> ESCAPER = StringUtil.escaper(true, null);
  /**
   * Shared zero-length result for getAdditionalMappings when no mapping was set, so that case
   * allocates nothing.
   */
  private static final PathMappingSettings.PathMapping[] EMPTY_MAPPINGS = new PathMappingSettings.PathMapping[0];

  /**
   * Invalid script, directory, and PHP arguments' paths are collected here to
   * be later displayed in a notification.
   */
  private final List<String> myInvalidPathArguments;
  /**
   * Accumulates every part of the command; the mutators below delegate to it, and
   * createGeneralCommandLine reads it back.
   */
  private final PhpCommandLineCommand myCommand;
  /**
   * Paths given to the path-taking methods and the working directory are passed through this
   * processor before they reach the command line.
   */
  @NotNull private final PhpCommandLinePathProcessor myPathProcessor;
  /**
   * Null for commands built by the interpreter-based factory; isRemote() is then false, so
   * hasInvalidPathArguments can never report.
   */
  @Nullable private final PhpSdkAdditionalData myAdditionalData;
  /**
   * Holds at most one extra mapping, and a later call replaces it; null means none.
   */
  private PathMappingSettings.PathMapping myAdditionalMappings = null;

  /**
   * Only stores its inputs; unlike the static factories, it sets no working directory.
   */
  public PhpCommandSettings(@NotNull String binary,
                            @NotNull PhpCommandLinePathProcessor pathProcessor,
                            @Nullable PhpSdkAdditionalData additionalData) {
    myCommand = new PhpCommandLineCommand(binary);
    myPathProcessor = pathProcessor;
    myAdditionalData = additionalData;

    myInvalidPathArguments = new SmartList<>();
  }

  @NotNull
  public static PhpCommandSettings createHelperCommand(@NotNull Project project,
                                                       @NotNull String pathToBinary,
                                                       @NotNull PhpCommandLinePathProcessor pathProcessor,
                                                       @Nullable PhpSdkAdditionalData data) {
    // The command counts as local unless data is RemoteSdkAdditionalData, so null data gets a
    // default working directory.
    PhpCommandSettings command = PhpCommandSettingsBuilder.create(pathToBinary, pathProcessor, data);

    setDefaultWorkingDirectory(project, pathToBinary, command, data instanceof RemoteSdkAdditionalData);

    return command;
  }

  @NotNull
  public static PhpCommandSettings createHelperCommand(@NotNull Project project,
                                                       @NotNull String pathToBinary,
                                                       boolean isRemote,
                                                       @Nullable PhpInterpreter interpreter) {
    XdebugConfigurationOptionsProvider builder = XdebugConfigurationOptionsManager.getConfigurationOptionsProvider(project, interpreter);
    // A remote helper gets the IDENTICAL processor and a local one gets LOCAL; additional data is
    // null, so the result's isRemote() is false even when isRemote is true here.
    PhpCommandSettings command = new PhpCommandSettings(pathToBinary, isRemote? PhpCommandLinePathProcessor.IDENTICAL : PhpCommandLinePathProcessor.LOCAL, null);
    // Each Xdebug option from the disabled provider becomes an option, so all of them precede the
    // script on the final command line.
    List<PhpConfigurationOption> configurations = builder.disable().createXdebugConfigurations();
    configurations.forEach(configuration -> command.addOption(configuration.getText()));

    setDefaultWorkingDirectory(project, pathToBinary, command, isRemote);
    return command;
  }

  private static void setDefaultWorkingDirectory(@NotNull Project project,
                                                 @NotNull String pathToBinary,
                                                 @NotNull PhpCommandSettings command,
                                                 boolean isRemote) {
    // Remote runs keep whatever working directory the command already has.
    if (!isRemote) {
      // set working directory for non-remote mode
      VirtualFile file = ProjectUtil.guessProjectDir(project);
      // Falls back to the binary's parent when no project directory is found; e.g. "/usr/bin/php"
      // gives "/usr/bin".
      String workingDir = file != null ? file.getPath() : PathUtil.getParentPath(pathToBinary);
      // An empty parent path leaves the working directory unset instead of setting it to an empty
      // string.
      if (StringUtil.isNotEmpty(workingDir)) {
        command.setWorkingDir(PathUtil.toSystemDependentName(workingDir));
      }
    }
  }

  public void setScript(@NotNull String scriptPath) {
    setScript(scriptPath, true);
  }

  /**
   * With processPath false the script is stored verbatim, skipping both mapping and the recording
   * of unprocessable paths.
   */
  public void setScript(@NotNull String scriptPath, boolean processPath) {
    String processed = processPath ? processPathParameter(scriptPath) : scriptPath;
    myCommand.setScript(processed);
  }

  /**
   * Maps the path with the path processor; paths the processor cannot map are remembered
   * for a later validation notification.
   */
  @NotNull
  private String processPathParameter(@NotNull String path) {
    // Recording does not stop processing: the processor's result is returned even for a path it
    // reports it cannot process.
    if (!myPathProcessor.canProcess(path)) {
      myInvalidPathArguments.add(path);
    }

    return myPathProcessor.process(path);
  }

  public void addConfigurationOptions(@NotNull List<PhpConfigurationOption> options) {
    myCommand.addConfigurationOptions(options);
  }

  public void importCommandLineSettings(@NotNull PhpCommandLineSettings settings,
                                        @Nullable String defaultWorkingDir) {
    myCommand.importCommandLineSettings(settings, defaultWorkingDir);
  }

  public void setWorkingDir(@Nullable String dir) {
    myCommand.setWorkingDirectory(dir);
  }

  public void setCustomIni(@Nullable String iniPath) {
    myCommand.setCustomIniPath(iniPath);
  }

  public void setAdditionalMapping(@NotNull PathMappingSettings.PathMapping additionalMappings) {
    myAdditionalMappings = additionalMappings;
  }

  /**
   * Builds a new one-element array on each call, so callers cannot alter the stored field through
   * it.
   */
  public PathMappingSettings.PathMapping @NotNull [] getAdditionalMappings() {
    return myAdditionalMappings == null
           ? EMPTY_MAPPINGS
           : new PathMappingSettings.PathMapping[]{myAdditionalMappings};
  }

  public void addEnvs(@NotNull Map<String, String> envs) {
    myCommand.addEnvs(envs);
  }

  public void addEnv(@NotNull String name, @NotNull String value) {
    myCommand.addEnv(name, value);
  }

  public void addArguments(@NotNull List<String> arguments) {
    myCommand.addArguments(arguments);
  }

  @NotNull
  public List<String> getArguments() {
    return myCommand.getArgs();
  }

  public void addArgument(@NotNull String argument) {
    myCommand.addArgument(argument);
  }

  public void addClassFqnArgument(@NotNull String classFqn) {
    // A class name goes through escape rather than the path processor, so it is never recorded as
    // an invalid path.
    myCommand.addArgument(escape(classFqn));
  }

  public void addPathArgument(@NotNull String path) {
    myCommand.addArgument(processPathParameter(path));
  }

  public void addPathArgument(@NotNull String path, @NotNull String suffix) {
    // The suffix is appended after mapping, so it is not treated as part of the path; e.g. a path
    // mapped to "/app/a.php" with suffix ":10" gives "/app/a.php:10".
    myCommand.addArgument(processPathParameter(path) + suffix);
  }

  /**
   * This method adds a new argument with the {@code arg} path relative to {@code baseDir},
   * but only if the {@code arg} path is under the {@code baseDir}.
   */
  public void addRelativePathArgument(@NotNull String arg, @NotNull String baseDir) {
    addRelativePathArgument(arg, baseDir, "");
  }

  /**
   * This method adds a new argument with the {@code arg} path relative to {@code baseDir} with suffix,
   * but only if the {@code arg} path is under the {@code baseDir}.
   */
  public void addRelativePathArgument(@NotNull String arg, @NotNull String baseDir, @NotNull String suffix) {
    // Only arg can be recorded as invalid; baseDir is mapped without the check, and both are then
    // in mapped form for the ancestor test.
    arg = processPathParameter(arg);
    baseDir = myPathProcessor.process(baseDir);
    // If arg is not under baseDir, no argument is added at all. Strict false lets arg equal
    // baseDir.
    if (FileUtil.isAncestor(baseDir, arg, false)) {
      // A second character of ':' marks a drive path such as "C:\proj\a.php" and selects '\\' as
      // the separator; otherwise '/' is used.
      String relativePath = FileUtil.getRelativePath(baseDir, arg, arg.length() > 1 && arg.charAt(1) == ':' ? '\\' : '/');
      if (StringUtil.isNotEmpty(relativePath)) {
        myCommand.addArgument(relativePath + suffix);
      }
      else {
        // An empty relative path falls back to the full mapped arg.
        myCommand.addArgument(arg + suffix);
      }
    }
  }

  /**
   * Returns this so option calls can be chained.
   */
  public PhpCommandSettings addOption(@NotNull String option) {
    myCommand.addOption(option);
    return this;
  }

  public PhpCommandSettings addPathOption(@NotNull String option) {
    // The whole option string is treated as one path, so it is mapped and checked as a unit.
    myCommand.addOption(processPathParameter(option));
    return this;
  }

  public boolean isRemote() {
    return myAdditionalData instanceof RemoteSdkAdditionalData;
  }

  @Nullable
  public PhpSdkAdditionalData getAdditionalData() {
    return myAdditionalData;
  }

  @NotNull
  public PhpCommandLinePathProcessor getPathProcessor() {
    return myPathProcessor;
  }

  public String getWorkingDirectory() {
    return myCommand.getWorkingDirectory();
  }

  public GeneralCommandLine createGeneralCommandLine() {
    return createGeneralCommandLine(false);
  }

  public GeneralCommandLine createGeneralCommandLine(boolean useColors) {
    GeneralCommandLine commandLine;
    // Colour output on non-Windows uses a pseudo-terminal that is 2500 columns wide with console
    // mode off. On Windows, TERM=xterm is set only if TERM is not already present.
    if (useColors) {
      if (!SystemInfo.isWindows) {
        // use PtyCommandLine only for *nix OS
        commandLine = new PtyCommandLine()
          .withInitialColumns(2500)
          .withConsoleMode(false);
      }
      else {
        commandLine = new GeneralCommandLine();
        commandLine.getEnvironment().putIfAbsent("TERM", "xterm");
      }
    }
    else {
      commandLine = new GeneralCommandLine();
    }
    // Parameters follow a fixed order: ini switch, options, script, then arguments; e.g. php -c
    // my.ini -n test.php --flag.
    commandLine.setExePath(myCommand.getPhpBinary());
    String workingDirectory = myCommand.getWorkingDirectory();
    if (workingDirectory != null) {
      // The working directory is mapped here, when the command line is built, so setWorkingDir
      // receives an unmapped path.
      commandLine.withWorkDirectory(myPathProcessor.process(workingDirectory));
    }

    if (myCommand.getCustomIniPath() != null) {
      // The custom ini path is passed as given, without the path processor.
      commandLine.addParameters("-c", myCommand.getCustomIniPath());
    }
    for (String option: myCommand.getOptions()) {
      commandLine.addParameter(option);
    }
    String script = myCommand.getScriptPath();
    if (script != null) {
      commandLine.addParameter(script);
    }

    // finally inject all args
    commandLine.addParameters(myCommand.getArgs());

    // Stored variables are added after the TERM default, so a stored TERM replaces it.
    commandLine.withEnvironment(myCommand.getEnvs());
    // Parent variables are inherited (CONSOLE type) only when isPassParentEnvs is set; otherwise
    // none are inherited.
    commandLine.withParentEnvironmentType(
      myCommand.isPassParentEnvs()? GeneralCommandLine.ParentEnvironmentType.CONSOLE : GeneralCommandLine.ParentEnvironmentType.NONE
    );
    return commandLine;
  }

  protected boolean bySsh() {
    PhpSdkAdditionalData data = getAdditionalData();
    PhpRemoteInterpreterManager remoteInterpreterManager = PhpRemoteInterpreterManager.getInstance();
    // False when there is no additional data or no remote interpreter manager.
    return data != null && remoteInterpreterManager != null && remoteInterpreterManager.producesSshSdkCredentials(data);
  }

  protected String escape(@NotNull String path) {
    PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
    PhpSdkAdditionalData data = getAdditionalData();
    // Escaping is delegated to the manager only when both the manager and the data exist;
    // otherwise the local escaper is used.
    if (data != null && manager != null) {
      return manager.escape(data, path);
    }

    return ESCAPER.fun(path);
  }

  /**
   * Checks whether a command-line contains remote paths but path processors have no any mappings
   *
   * @return flag that indicates whether there are invalid remote path arguments in an arguments list
   * @see com.jetbrains.php.config.commandLine.PhpCommandLinePathProcessor
   */
  public boolean hasInvalidPathArguments() {
    // Local commands never report, even when unprocessable paths were recorded.
    return isRemote() && !myInvalidPathArguments.isEmpty();
  }

  /**
   * Displays a notification if there are invalid paths in parameters
   *
   * @see #hasInvalidPathArguments()
   */
  public void validateAndNotify(@NotNull Project project) {
    if (hasInvalidPathArguments()) {
      // Holds because hasInvalidPathArguments requires isRemote(), which needs non-null data.
      assert myAdditionalData != null;
      PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
      StringBuilder source = new StringBuilder();
      if (manager != null) {
        source.append(manager.getPathMappingsSource(myAdditionalData));
      }
      String subSectionMappings = PhpBundle.message("remote.interpreter.path.mappings.validation.php.section");
      // A non-empty source from the manager, e.g. "X", becomes "X or at " plus the section name;
      // otherwise the text is the section name alone.
      if (!source.isEmpty()) {
        source.append(" or at ").append(subSectionMappings);
      }
      else {
        source.append(subSectionMappings);
      }
      String title = PhpBundle.message("remote.interpreter.path.mappings.validation.title");
      String message = PhpBundle.message("remote.interpreter.path.mappings.validation.message", source);
      PhpDebugUtil.getNotificationGroup()
        .createNotification(title, message, NotificationType.WARNING)
        .setListener((notification, event) -> {
          // Only an activated link whose description is "php_mappings" runs the fix; other
          // hyperlink events are ignored.
          if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED && "php_mappings".equals(event.getDescription())) {
            PhpProjectConfigurable.createFix(project).run();
          }
        })
        .notify(project);
    }
  }

}
