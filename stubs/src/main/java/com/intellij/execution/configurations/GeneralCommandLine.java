// Stand-in for the platform's GeneralCommandLine: an executable, its arguments, working folder and environment; createProcess starts it with a ProcessBuilder.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.util.UserDataHolderBase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GeneralCommandLine extends UserDataHolderBase {
  public enum ParentEnvironmentType {NONE, SYSTEM, CONSOLE}

  private String myExePath;
  private File myWorkDirectory;
  private final Map<String, String> myEnvironment = new LinkedHashMap<>();
  private ParentEnvironmentType myParentEnvironmentType = ParentEnvironmentType.CONSOLE;
  private final ParametersList myParameters = new ParametersList();
  private Charset myCharset;

  public GeneralCommandLine() {
  }

  public GeneralCommandLine(String @NotNull ... command) {
    this(List.of(command));
  }

  public GeneralCommandLine(@NotNull List<String> command) {
    if (!command.isEmpty()) {
      myExePath = command.get(0);
      myParameters.addAll(command.subList(1, command.size()));
    }
  }

  public String getExePath() {
    return myExePath;
  }

  public void setExePath(@NotNull String exePath) {
    // Kept as given in this stub; the platform's GeneralCommandLine trims the path.
    myExePath = exePath;
  }

  public File getWorkDirectory() {
    return myWorkDirectory;
  }

  public void setWorkDirectory(@Nullable String path) {
    myWorkDirectory = path != null ? new File(path) : null;
  }

  public void setWorkDirectory(@Nullable File workDirectory) {
    myWorkDirectory = workDirectory;
  }

  @NotNull
  public GeneralCommandLine withWorkDirectory(@Nullable String path) {
    setWorkDirectory(path);
    return this;
  }

  @NotNull
  public GeneralCommandLine withWorkDirectory(@Nullable File workDirectory) {
    myWorkDirectory = workDirectory;
    return this;
  }

  @NotNull
  public Map<String, String> getEnvironment() {
    return myEnvironment;
  }

  @NotNull
  public GeneralCommandLine withEnvironment(@Nullable Map<String, String> environment) {
    if (environment != null) myEnvironment.putAll(environment);
    return this;
  }

  @NotNull
  public GeneralCommandLine withEnvironment(@NotNull String key, @NotNull String value) {
    myEnvironment.put(key, value);
    return this;
  }

  @NotNull
  public GeneralCommandLine withParentEnvironmentType(@NotNull ParentEnvironmentType type) {
    myParentEnvironmentType = type;
    return this;
  }

  @NotNull
  public ParametersList getParametersList() {
    return myParameters;
  }

  public void addParameter(@NotNull String parameter) {
    myParameters.add(parameter);
  }

  @NotNull
  public GeneralCommandLine withParameters(String @NotNull ... parameters) {
    myParameters.addAll(parameters);
    return this;
  }

  public void addParameters(String @NotNull ... parameters) {
    myParameters.addAll(parameters);
  }

  public void addParameters(@NotNull List<String> parameters) {
    myParameters.addAll(parameters);
  }

  /**
   * The executable followed by the arguments.
   */
  /** The charset the process's output is read in (none: the system's). */
  @Nullable
  public Charset getCharset() {
    return myCharset;
  }

  @NotNull
  public GeneralCommandLine withCharset(@NotNull Charset charset) {
    myCharset = charset;
    return this;
  }

  @NotNull
  private List<String> getCommandLineList() {
    List<String> command = new ArrayList<>();
    command.add(myExePath);
    command.addAll(myParameters.getList());
    return command;
  }

  @NotNull
  public String getCommandLineString() {
    // Joined with plain spaces here, unlike the platform, which quotes arguments that hold spaces.
    return String.join(" ", getCommandLineList());
  }

  @NotNull
  public String getPreparedCommandLine() {
    return getCommandLineString();
  }

  @NotNull
  public Process createProcess() throws ExecutionException {
    if (myExePath == null || myExePath.isEmpty()) {
      throw new ExecutionException("Executable is not specified");
    }
    if (myWorkDirectory != null && !myWorkDirectory.isDirectory()) {
      throw new ExecutionException("Cannot start process, the working directory '" + myWorkDirectory + "' does not exist");
    }
    ProcessBuilder builder = new ProcessBuilder(getCommandLineList());
    Map<String, String> environment = builder.environment();
    if (myParentEnvironmentType == ParentEnvironmentType.NONE) environment.clear();
    environment.putAll(myEnvironment);
    builder.directory(myWorkDirectory);
    try {
      return builder.start();
    }
    catch (IOException e) {
      throw new ExecutionException(e.getMessage(), e);
    }
  }

  @Override
  public String toString() {
    return getCommandLineString();
  }
}
