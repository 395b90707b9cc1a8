/*
 * Runs Composer as an external program named by a single stored path or command name.
 * createProcessHandler starts it with the given arguments in a working directory, and
 * cancelProcess kills the resulting process tree. isConfigured and isWellConfigured check the
 * stored path before use. The path is the only state: it is made non-null at construction and is
 * the sole basis of equals and hashCode. save writes it under an "executable" element, and load
 * builds an instance from an element with that tag and attribute name.
 */
package com.jetbrains.php.composer.execution.executable;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.OSProcessUtil;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ScriptRunnerUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.io.BaseOutputReader;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.execution.ComposerExecution;
import com.jetbrains.php.composer.statistics.ComposerExecutorStatProvider;

import java.util.List;
import java.util.Objects;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExecutableComposerExecution implements ComposerExecution, ComposerExecutorStatProvider {

  private static final String ROOT_TAG_NAME = "executable";
  private static final String EXECUTABLE_PATH_ATTRIBUTE = "path";

  /**
   * Never null: a null or missing path becomes the empty string, which isConfigured and
   * isWellConfigured both treat as unconfigured.
   */
  private final @NotNull String executablePath;

  /**
   * Starts with an empty path, so the new instance reports itself as not configured.
   */
  public ExecutableComposerExecution() {
    this(null);
  }

  public ExecutableComposerExecution(@Nullable String executablePath) {
    this.executablePath = StringUtil.notNullize(executablePath);
  }

  @Override
  public @NotNull ProcessHandler createProcessHandler(@NotNull Project project,
                                                      String workingDir,
                                                      @NotNull List<String> command,
                                                      @NotNull String commandText) throws ExecutionException {
    // The stored path is the program and the command list is its argument array. The lambda builds
    // the handler, and the final flag is false only in unit-test mode.
    final OSProcessHandler result =
      ScriptRunnerUtil.execute(executablePath, workingDir, null, ArrayUtilRt.toStringArray(command), null,
                               commandLine -> {
                                 final var processHandler = new KillableColoredProcessHandler((GeneralCommandLine)commandLine) {
                                   @Override
                                   protected BaseOutputReader.@NotNull Options readerOptions() {
                                     // Uses the reader options BaseOutputReader offers for
                                     // processes that print little output.
                                     return BaseOutputReader.Options.forMostlySilentProcess();
                                   }
                                 };
                                 // With soft killing off, destroying the process terminates it
                                 // forcibly instead of first asking it to exit.
                                 processHandler.setShouldKillProcessSoftly(false);
                                 return processHandler;
                               }, null, !ApplicationManager.getApplication().isUnitTestMode());

    return result;
  }

  @Override
  public void cancelProcess(@NotNull ProcessHandler handler) {
    // The cast requires a handler produced by createProcessHandler. Killing the whole tree also
    // stops any child processes the executable started.
    final Process process = ((OSProcessHandler)handler).getProcess();
    OSProcessUtil.killProcessTree(process);
  }

  @Override
  public boolean isWellConfigured(@NotNull Project project, boolean quick) {
    final String executable = executablePath;
    if (StringUtil.isEmptyOrSpaces(executable)) return false;
    // a plain command name without path separators is accepted as is
    if (!executable.contains("\\") && !executable.contains("/")) return true;
    // Only paths containing a separator reach this check. For example, "composer" returns true
    // above, while "/usr/bin/composer" is checked here.
    return ComposerDataService.isWellConfigured(executable);
  }

  public @NlsSafe @NotNull String getExecutablePath() {
    return executablePath;
  }

  @Override
  public boolean isConfigured() {
    return !StringUtil.isEmptyOrSpaces(executablePath);
  }

  @Override
  public boolean isDefault() {
    // Only the exact string "composer" counts as default. "composer.phar" or "/usr/bin/composer"
    // does not.
    return "composer".equals(executablePath);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing exact classes means a subclass instance never equals this class, even with the
    // same path.
    if (o == null || getClass() != o.getClass()) return false;

    final ExecutableComposerExecution that = (ExecutableComposerExecution)o;

    return getExecutablePath().equals(that.getExecutablePath());
  }

  @Override
  public int hashCode() {
    // Hashes the same single field equals compares, so equal instances hash alike.
    return Objects.hash(getExecutablePath());
  }

  @Override
  public @NotNull Element save() {
    final Element root = new Element(ROOT_TAG_NAME);
    ComposerUtils.writeAttribute(root, EXECUTABLE_PATH_ATTRIBUTE, executablePath);
    return root;
  }

  public static @Nullable ExecutableComposerExecution load(@NotNull Element element) {
    // An element with any other tag name yields null rather than an instance.
    if (!ROOT_TAG_NAME.equals(element.getName())) {
      return null;
    }
    // If the attribute is missing this is null, and the constructor turns it into an empty,
    // unconfigured path.
    final String path = element.getAttributeValue(EXECUTABLE_PATH_ATTRIBUTE);
    return new ExecutableComposerExecution(path);
  }
}
