/*
 * Gathers the parts needed to launch a PHP process into one mutable, chainable holder: the PHP
 * binary, interpreter options, script path, script arguments, working directory, environment
 * variables, whether to inherit the parent environment, and a custom ini path. Most mutators
 * return this, so calls can be chained. Getters return the live lists and map, so callers that
 * modify them change the command. importCommandLineSettings fills the working directory,
 * environment and options from run settings, reading any env files along the way.
 */
package com.jetbrains.php.config.commandLine;

import com.intellij.execution.ExecutionBundle;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.envFile.EnvFileParserKt;
import com.intellij.execution.util.ProgramParametersConfigurator;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.run.PhpCommandLineSettings;
import com.jetbrains.php.run.PhpConfigurationOption;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCommandLineCommand {
  @NotNull private final List<String> myOptions = new ArrayList<>();
  @Nullable private String myScriptPath = null;
  @Nullable private String myWorkingDirectory = null;
  @NotNull private final List<String> myArgs = new ArrayList<>();
  @NotNull private final Map<String, String> myEnvs = new HashMap<>();
  @NotNull private final String myPhpBinary;
  /**
   * Defaults to true, so the parent environment is inherited unless settings turn it off.
   */
  private boolean myPassParentEnvs = true;
  @Nullable private String myCustomIniPath;

  /**
   * Protected, so instances come from subclasses or code in this package.
   */
  protected PhpCommandLineCommand(@NotNull String phpBinary) {
    myPhpBinary = phpBinary;
  }

  @NotNull
  public List<String> getOptions() {
    return myOptions;
  }

  @Nullable
  public String getScriptPath() {
    return myScriptPath;
  }


  @Nullable
  public String getWorkingDirectory() {
    return myWorkingDirectory;
  }

  @NotNull
  public List<String> getArgs() {
    return myArgs;
  }

  @NotNull
  public Map<String, String> getEnvs() {
    return myEnvs;
  }

  @NotNull
  public String getPhpBinary() {
    return myPhpBinary;
  }

  public boolean isPassParentEnvs() {
    return myPassParentEnvs;
  }

  /**
   * Options are kept apart from script arguments and keep the order in which they were added.
   */
  public PhpCommandLineCommand addOption(@NotNull String option) {
    myOptions.add(option);
    return this;
  }

  public PhpCommandLineCommand addConfigurationOptions(@NotNull List<PhpConfigurationOption> configurationOptions) {
    for (PhpConfigurationOption configurationOption : configurationOptions) {
      addOption(configurationOption.getText());
    }
    return this;
  }

  public PhpCommandLineCommand setScript(@Nullable String scriptPath) {
    myScriptPath = scriptPath;
    return this;
  }

  public PhpCommandLineCommand setWorkingDirectory(@Nullable String workingDirectory) {
    myWorkingDirectory = workingDirectory;
    return this;
  }

  public PhpCommandLineCommand addArguments(@NotNull List<String> args) {
    myArgs.addAll(args);
    return this;
  }

  public PhpCommandLineCommand addArgument(@NotNull String arg) {
    myArgs.add(arg);
    return this;
  }

  /**
   * The map is keyed by name, so adding a name again replaces its earlier value.
   */
  public PhpCommandLineCommand addEnv(@NotNull String name, @NotNull String value) {
    myEnvs.put(name, value);
    return this;
  }

  public PhpCommandLineCommand addEnvs(@NotNull Map<String, String> envs) {
    myEnvs.putAll(envs);
    return this;
  }

  public PhpCommandLineCommand setPassParentEnvs(boolean passParentEnvs) {
    myPassParentEnvs = passParentEnvs;
    return this;
  }

  public PhpCommandLineCommand importCommandLineSettings(@NotNull PhpCommandLineSettings commandLineSettings,
                                                         @Nullable String defaultWorkingDirectory) {
    String workingDirectory = commandLineSettings.getWorkingDirectory();
    // A blank or whitespace-only directory, such as "  ", falls back to defaultWorkingDirectory,
    // which may itself be null.
    setWorkingDirectory(!StringUtil.isEmptyOrSpaces(workingDirectory) ? workingDirectory : defaultWorkingDirectory);
    addEnvs(commandLineSettings.getEnvs());
    // Env-file values are added after the explicit envs, so a file wins on a shared name. An
    // unreadable file aborts the import here, after the working directory and explicit envs are
    // already set.
    addEnvs(configureEnvsFromFiles(commandLineSettings.getEnvFiles()));
    setPassParentEnvs(commandLineSettings.isPassParentEnvs());

    // The parameters string is split into tokens by ParametersList.parse, and each token becomes
    // an interpreter option, not a script argument. A null or empty string adds nothing.
    String parameters = commandLineSettings.getParameters();
    if (StringUtil.isNotEmpty(parameters)) {
      for (String param : ParametersList.parse(parameters)) {
        addOption(param);
      }
    }

    return this;
  }

  /**
   * Files are read in list order into one map, so a later file overrides an earlier one for the
   * same key. An empty list yields an empty map.
   */
  private static Map<String, String> configureEnvsFromFiles(List<String> envFiles) throws ProgramParametersConfigurator.ParametersConfiguratorException {
    Map<String, String> result = new HashMap<>();
    for (String path : envFiles) {
      try {
        result.putAll(EnvFileParserKt.parseEnvFile(FileUtil.loadFile(new File(path))));
      }
      catch (FileNotFoundException e) {
        throw new ProgramParametersConfigurator.ParametersConfiguratorException(ExecutionBundle.message("file.not.found.0", path), e);
      }
      catch (IOException e) {
        throw new ProgramParametersConfigurator.ParametersConfiguratorException(ExecutionBundle.message("cannot.read.file.0", path), e);
      }
    }

    return result;
  }

  @Nullable
  public String getCustomIniPath() {
    return myCustomIniPath;
  }

  /**
   * Unlike the other mutators, this setter returns void and cannot be chained.
   */
  public void setCustomIniPath(@Nullable String customIniPath) {
    myCustomIniPath = customIniPath;
  }
}
