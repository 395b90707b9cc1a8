package com.jetbrains.php;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.run.PhpExecutionUtil;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds out a test framework's version: runs its executable with the interpreter and the version options, and reads
 * the version from the output.
 */
public abstract class PhpTestFrameworkVersionDetector<T> {
  /**
   * The longest the version run may take, handed to getProcessOutput; a tool that hangs fails here
   * instead of blocking detection.
   */
  private static final int TIMEOUT = 30000;

  protected abstract @Nls @NotNull String getPresentableName();

  /** The title of the progress shown while the executable runs. */
  protected @NlsContexts.ProgressTitle @NotNull String getTitle() {
    return getPresentableName();
  }

  protected String @NotNull [] getVersionOptions() {
    return new String[]{"--version"};
  }

  public abstract @NotNull T parse(@Nullable String output) throws ExecutionException;

  public @NotNull T getVersion(@NotNull Project project, @NotNull PhpInterpreter interpreter, @NotNull String executablePath)
    throws ExecutionException {
    final PhpCommandSettings command = new PhpCommandSettingsBuilder(project, interpreter).build();
    command.setScript(executablePath);
    // The version options go after the script, so the interpreter runs the tool with them rather
    // than reading them itself.
    command.addArguments(Arrays.asList(getVersionOptions()));
    final ProcessOutput output = PhpExecutionUtil.getProcessOutput(project, command.getAdditionalData(),
                                                                   command.createGeneralCommandLine(), getTitle(), null, TIMEOUT);
    // Only a non-zero exit with nothing on stdout fails; a tool that prints its version and then
    // exits non-zero still gets parsed.
    if (output.getExitCode() != 0 && StringUtil.isEmptyOrSpaces(output.getStdout())) {
      // When stderr is null, the message is the framework's name.
      throw new ExecutionException(StringUtil.notNullize(output.getStderr(), getPresentableName()));
    }
    return parse(output.getStdout());
  }

  /**
   * The executable a configured path names: a local folder stands for the tool's script in it (the folder a
   * Composer "vendor/bin" or a tool's own folder holds it in), any other path is the executable itself.
   */
  public static @NotNull String getPathToExecutable(@NotNull String toolName, @NotNull String path, boolean isLocal) {
    // A blank or non-local path is returned trimmed and unchecked.
    final String trimmed = path.trim();
    if (isLocal && !trimmed.isEmpty()) {
      final VirtualFile file = LocalFileSystem.getInstance().findFileByPath(trimmed);
      if (file != null && file.isDirectory()) {
        // The child is looked up by the lowercased tool name, so "PHPUnit" finds "phpunit".
        final VirtualFile executable = file.findChild(StringUtil.toLowerCase(toolName));
        if (executable != null && !executable.isDirectory()) {
          return executable.getPath();
        }
      }
    }
    return trimmed;
  }

  /**
   * Compares dotted versions part by part, numerically where the parts are numbers ("9.10" is above "9.9"); a
   * version that runs out of parts first is the lower one ("9.5" is below "9.5.1").
   */
  public static int versionCompare(String version1, @NotNull String version2) {
    final List<String> parts1 = StringUtil.split(version1.trim(), ".");
    final List<String> parts2 = StringUtil.split(version2.trim(), ".");
    for (int i = 0; i < Math.min(parts1.size(), parts2.size()); i++) {
      final String part1 = parts1.get(i);
      final String part2 = parts2.get(i);
      // A part is compared numerically only when both sides are numbers; otherwise it is compared
      // as a string, so "10" is below "9a".
      final int result = isNumber(part1) && isNumber(part2)
                         ? Long.compare(Long.parseLong(part1), Long.parseLong(part2))
                         : part1.compareTo(part2);
      if (result != 0) {
        return result;
      }
    }
    // When all shared parts are equal, the version with more parts is higher, and an equal count
    // gives 0.
    return Integer.compare(parts1.size(), parts2.size());
  }

  private static boolean isNumber(@NotNull String part) {
    // At most 18 digits always fit in a long (its largest value has 19), so parseLong cannot
    // overflow; longer digit runs are compared as strings.
    return !part.isEmpty() && part.length() < 19 && part.chars().allMatch(Character::isDigit);
  }
}
